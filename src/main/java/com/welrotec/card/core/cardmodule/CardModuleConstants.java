/*
 * Holds the byte and int values that the card module code passes around: access-control indices,
 * role bit flags, PIN operation selectors, right bits, and three-byte access-right arrays built
 * from those bits. Several arrays have a second name that points to the same array object.
 */
package com.welrotec.card.core.cardmodule;

/**
 * Contains various constants used throughout the card module implementation.
 */
@SuppressWarnings("unused")
public class CardModuleConstants {
  // Access control values
  
  public static final int AC_ADMIN = 0;
  public static final int AC_USER = 1;
  public static final int AC_EVERYONE = 2;

  // Card admin ID
  public static final byte CARD_ADMIN = (byte) 0x80;

  // Roles
  public static final byte ALL_ROLES = (byte) 0xff;
  /**
   * Roles are single bits from 0x01 to 0x40, so they can be OR-ed together; EVERYONE has no bit
   * set and ALL_ROLES has all eight.
   */
  public static final byte ROLE3 = (byte) 0x04;
  public static final byte ROLE4 = (byte) 0x08;
  public static final byte ROLE5 = (byte) 0x10;
  public static final byte ROLE6 = (byte) 0x20;
  public static final byte ROLE7 = (byte) 0x40;
  public static final byte USER = (byte) 0x01;
  public static final byte ADMIN = (byte) 0x02;
  public static final byte EVERYONE = (byte) 0x00;

  public static final byte AUTH_PIN = (byte) 0x00;

  public static final byte UNBLOCK_PIN = (byte) 0x01;

  /**
   * CHANGE_PIN shares 0x00 with AUTH_PIN, and GET_SESSION_PIN shares 0x01 with UNBLOCK_PIN, so the
   * value alone does not tell them apart.
   */
  public static final byte CHANGE_PIN = (byte) 0x00;

  public static final byte GET_SESSION_PIN = (byte) 0x01;

  public static final byte AUTH_SESSION_PIN = (byte) 0x02;

  /**
   * The RIGHT_ constants are declared further down. Naming them through the class avoids an
   * illegal forward reference, and as compile-time constants their values are inlined, so this
   * array is {0x02, 0x03, 0x00}.
   */
  public static final byte[] AW_UWE_ENA = new byte[] {(
      CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_NO_ACCESS), 0x03, 0x00};

  /**
   * An alias of the same mutable array, so writing an element through either name changes both.
   */
  public static final byte[] UserWriteExecuteAc = AW_UWE_ENA;
  /**
   * RIGHT_READ | RIGHT_WRITE | RIGHT_WRITE is 0x04 | 0x02 | 0x02 = 0x06, so the first two bytes
   * carry read and write but not execute.
   */
  public static final byte[] ARW_URW_ER = new byte[] {(
      CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      (CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      CardModuleConstants.RIGHT_READ};
  public static final byte[] EveryoneReadUserWriteAc = ARW_URW_ER;
  public static final byte[] UserCreateDeleteDirAc = EveryoneReadUserWriteAc;
  public static final byte[] ARW_UR_ER = new byte[] {(
      CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      CardModuleConstants.RIGHT_READ, CardModuleConstants.RIGHT_READ};
  public static final byte[] EveryoneReadAdminWriteAc = ARW_UR_ER;
  public static final byte[] AdminCreateDeleteDirAc = EveryoneReadAdminWriteAc;
  public static final byte[] ARW_URW_ENA = new byte[] {(
      CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      (CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      CardModuleConstants.RIGHT_NO_ACCESS};
  public static final byte[] UserReadWriteAc = ARW_URW_ENA;
  public static final byte[] ARW_UNA_ENA = new byte[] {(
      CardModuleConstants.RIGHT_READ | CardModuleConstants.RIGHT_WRITE | CardModuleConstants.RIGHT_WRITE),
      CardModuleConstants.RIGHT_NO_ACCESS, CardModuleConstants.RIGHT_NO_ACCESS};
  public static final byte[] AdminReadWriteAc = ARW_UNA_ENA;

  // Rights
  public static final byte RIGHT_NO_ACCESS = (byte) 0x00;
  public static final byte RIGHT_READ = (byte) 0x04;
  public static final byte RIGHT_WRITE = (byte) 0x02;
  public static final byte RIGHT_EXECUTE = (byte) 0x01;

  // Pin's change policy
  public static final byte PIN_CHANGE_UNBLOCK = (byte) 0x01;
  public static final byte PIN_CHANGE_CHANGE = (byte) 0x02;

  // Puk's change policy
  public static final byte PIN_UNBLOCK_PUK = (byte) 0x02;

}
