/*
 * Declares what a card module offers the minidriver layer: PIN verification, change and retry
 * counts, role log-out and authentication state, key container creation, lookup and deletion,
 * private-key signing, decryption and DH agreement, file and directory handling, card and
 * container properties, and size, memory and capability queries. init takes the Android Context,
 * and release takes no argument. Values cross the interface as bytes, byte arrays, ints and
 * strings, and failures are reported as CardModuleException.
 */
package com.welrotec.card.core.cardmodule;

import android.content.Context;

/**
 * A card as the minidriver layer sees it: PINs and roles, key containers, private-key operations,
 * files and properties. Implemented by the reader card modules and the software PKI card.
 */
public interface CardModule {
  void init(Context ctx) throws CardModuleException;
  int getTriesRemaining(byte pinId) throws CardModuleException;
  /**
   * Takes a roles byte, while the PIN methods below identify a PIN by its pinId byte.
   */
  void logOut(byte roles) throws CardModuleException;
  void verifyPin(byte pinId, byte[] pin) throws CardModuleException;
  /**
   * Takes the PIN id, a type byte for the old PIN, the old and new PIN bytes, and an int puk;
   * changeAuthenticatorEx adds a role and separate ids for the new and old PIN.
   */
  void changeReferenceData(byte pinId, byte oldPinType, byte[] oldPin, byte[] newPin, int puk) throws CardModuleException;
  byte getMaxPinRetryCounter() throws CardModuleException;
  int[] queryKeySizes() throws CardModuleException;
  /**
   * Takes a keyType byte, which queryKeySizes does not; both return the sizes as an int array.
   */
  int[] queryKeySizesEx(byte keyType) throws CardModuleException;
  /**
   * Takes a container index, a key index within it, algorithm and mode bytes, and a parameter
   * array, and returns the result as bytes.
   */
  byte[] privateKeySign(byte containerIndex, byte keyIndexToUse, byte algorithm, byte mode, byte[] params) throws CardModuleException;
  boolean isECC() throws CardModuleException;
  byte[] getSerialNumber() throws CardModuleException;
  void deleteCAPIContainer(byte index) throws CardModuleException;
  void createCAPIContainer(byte containerIndex, boolean useSharedFlags, byte encodingFlags, int keySize, byte[] adminKey) throws CardModuleException;
  byte[] getCAPIContainer(byte containerIndex) throws CardModuleException;
  void createDirectory(String directory, byte[] accessFlags) throws CardModuleException;
  void deleteDirectory(String directory) throws CardModuleException;
  /**
   * createFile takes an int length, while createFileEx takes an encodingFlags byte array in its
   * place; both take the same access flags array.
   */
  void createFile(String fileName, byte[] accessFlags, int length) throws CardModuleException;
  void createFileEx(String fileName, byte[] accessFlags, byte[] encodingFlags) throws CardModuleException;
  void deleteFile(String fileName) throws CardModuleException;
  /**
   * The int limit is passed with the file name, and the file's content comes back as a byte array.
   */
  byte[] readFile(String fileName, int limit) throws CardModuleException;
  void writeFile(String fileName, byte[] data) throws CardModuleException;
  String[] getFiles(String directory) throws CardModuleException;
  byte[] getFileProperties(String fileName) throws CardModuleException;
  void changeAuthenticatorEx(byte newPinId, byte role, byte[] oldPin, byte oldPinId, byte[] newPin, int puk) throws CardModuleException;
  /**
   * authenticateEx and deauthenticateEx both identify the PIN by pinId; authenticateEx also takes
   * a method byte and returns bytes.
   */
  byte[] authenticateEx(byte pinId, byte authMethod, byte[] data) throws CardModuleException;
  byte[] constructDHAgreement(byte containerIndex, byte[] challenge, byte[] param) throws CardModuleException;
  byte[] queryCapabilities() throws CardModuleException;
  void deauthenticateEx(byte pinId) throws CardModuleException;
  /**
   * Container properties are addressed by container index, property id and flags bytes. Card
   * properties below use the same id and flags without an index, and values pass as raw byte
   * arrays.
   */
  byte[] getContainerProperty(byte containerIndex, byte propertyId, byte flags) throws CardModuleException;
  void setContainerProperty(byte containerIndex, byte propertyId, byte[] propertyValue, byte flags) throws CardModuleException;
  byte[] getCardProperty(byte propertyId, byte flags) throws CardModuleException;
  void setCardProperty(byte propertyId, byte[] propertyValue, byte flags) throws CardModuleException;
  void externalAuthenticate(byte[] blobId) throws CardModuleException;
  /**
   * The caller gives the number of bytes wanted, which getChallenge does not take.
   */
  byte[] getChallengeEx(byte nbrBytesWanted) throws CardModuleException;
  boolean getUserPersonalized() throws CardModuleException;
  boolean getAdminPersonalized() throws CardModuleException;
  boolean isAuthenticated(byte role) throws CardModuleException;
  /**
   * This is the only method here declared without CardModuleException.
   */
  void setHostVersion(int hostVersion);
  void forceGarbageCollector() throws CardModuleException;
  String getVersion() throws CardModuleException;
  int getMemory() throws CardModuleException;
  int[] queryFreeSpace() throws CardModuleException;
  /**
   * The object is chosen by its obj_id byte, with max_retries, mgf and hash bytes passed before
   * the data.
   */
  byte[] privateKeyDecrypt(byte obj_id, byte max_retries, byte mgf, byte hash, byte[] data) throws CardModuleException;
  void release() throws CardModuleException;
  byte[] getChallenge() throws CardModuleException;
  boolean isSystemAuth() throws CardModuleException;
  boolean isProprietaryAuth() throws CardModuleException;
}
