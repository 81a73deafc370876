package com.welrotec.idgo800.pki;

import java.security.cert.Certificate;

/**
 * The PKI calls of the JCE provider, each one the MdAPI call of the same job on the same session
 * handle, so the licence and session rules of MdAPI apply unchanged. setLogger is MdAPI's.
 */
public class PkiAPI extends MdAPI {
    /**
     * Certificate chain of the key being imported: the key store puts it here before the key
     * factory call and clears it after, and the software card reads it while it imports the key.
     */
    private static Certificate[] certificateChain = null;

    public static void PKI_PutCertificateChain(Certificate[] chain) {
        certificateChain = chain;
    }

    public static Certificate[] PKI_GetCertificateChain() {
        return certificateChain;
    }

    public int PKI_GetLastError() {
        return this.MD_GetLastError();
    }

    /**
     * containerIndex 0xFF asks for the first free container. The alias is not kept: the container
     * map names its records itself.
     */
    public byte PKI_CreateContainer(int sessionHandle, String alias, byte containerIndex, boolean transportable, byte keySpec, int keySize, byte[] keyValue) {
        return this.MD_CreateContainer(sessionHandle, containerIndex, transportable, keySpec, keySize, keyValue);
    }

    public byte[] PKI_GetContainer(int sessionHandle, byte containerIndex) {
        return this.MD_GetContainer(sessionHandle, containerIndex);
    }

    public void PKI_DeleteContainer(int sessionHandle, byte containerIndex) {
        this.MD_DeleteContainer(sessionHandle, containerIndex);
    }

    public byte[] PKI_GetKeysAndCertificatesEx(int sessionHandle) {
        return this.MD_GetKeysAndCertificatesEx(sessionHandle);
    }

    public byte[] PKI_PrivateKeySign(int sessionHandle, byte containerIndex, byte keySpec, byte padding, byte hashAlgo, byte[] hash) {
        return this.MD_SignData(sessionHandle, containerIndex, keySpec, padding, hashAlgo, hash);
    }

    /**
     * keySpec 0xFF asks for random bytes from the card instead, their count in padding (high byte)
     * and hashAlgo (low byte).
     */
    public byte[] PKI_PrivateKeyDecrypt(int sessionHandle, byte containerIndex, byte keySpec, byte padding, byte hashAlgo, byte[] encryptedData) {
        if (keySpec != (byte) 0xFF) {
            return this.MD_RsaDecrypt(sessionHandle, containerIndex, keySpec, padding, hashAlgo, encryptedData);
        }
        byte[] random = new byte[((padding & 0xFF) << 8) | (hashAlgo & 0xFF)];
        for (int pos = 0; pos < random.length; ) {
            byte[] challenge = this.MD_GetChallenge(sessionHandle);
            if (challenge == null || challenge.length == 0) {
                return null;
            }
            int count = Math.min(challenge.length, random.length - pos);
            System.arraycopy(challenge, 0, random, pos, count);
            pos += count;
        }
        return random;
    }

    /**
     * Writes the certificate of a container's key into the card file MdAPI reads it from:
     * mscp\kscNN for a signature key (types 2 to 5), mscp\kxcNN for an exchange key. An older
     * certificate of that key is replaced.
     */
    public void PKI_CreateCertificate(int sessionHandle, byte containerIndex, byte keyType, byte[] certificate) {
        String name = (keyType >= 2 && keyType <= 5 ? "mscp\\ksc" : "mscp\\kxc") + String.format("%02x", containerIndex);
        this.MD_DeleteFile(sessionHandle, name);
        // admin and user read and write, everyone reads
        this.MD_CreateFileEx(sessionHandle, name, new byte[]{6, 6, 4}, certificate);
    }
}
