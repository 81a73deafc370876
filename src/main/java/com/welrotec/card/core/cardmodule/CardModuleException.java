package com.welrotec.card.core.cardmodule;

import com.welrotec.card.core.CardException;
import com.welrotec.gmm.core.GMMException;

import java.io.IOException;

/**
 * <p>
 * The card module exception class. Extends the regular <code>java.lang.Exception</code>, adding an error code that
 * represents the context that caused the error to occur.
 * <p>
 * A Card Module exception can be caused by:
 * <ul>
 * <li>Communication issues with the card
 * <li>Other components issues
 * <li>Card internal issues
 * <li>Card status words (i.e., operation failed response codes from the card)
 * <li>User canceled operations (e.g., by pressing the "Cancel" button of a user interface)
 * </ul>
 */
@SuppressWarnings("unused")
public final class CardModuleException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * <p>Error codes values and descriptions</p>
   */
  public enum ErrorCode {
    
    /**
     * Callers must use the code field, not ordinal(); constants are not declared in code order.
     */
    DeviceError(14, "DeviceError"),
    BadArgument(2, "BadArgument"),
    NullArgument(3, "NullArgument"),
    InvalidContainerIndex(4, "InvalidContainerIndex"),
    ArgumentOutOfRange(5, "ArgumentOutOfRange"),
    DirectoryNotFound(6, "DirectoryNotFound"),
    FileNotFound(7, "FileNotFound"),
    DirectoryExists(8, "DirectoryExists"),
    FileExists(9, "FileExists"),
    NotSupported(10, "NotSupported"),
    UnauthorizedAccess(11, "UnauthorizedAccess"),
    BufferTooSmall(12, "BufferTooSmall"),
    PinPolicy1(20, "PinPolicy1Violation"),
    PinPolicy2(21, "PinPolicy2Violation"),
    PinPolicy3(22, "PinPolicy3Violation"),
    PinPolicy4(23, "PinPolicy4Violation"),
    PinPolicy5(24, "PinPolicy5Violation"),
    PinPolicy6(25, "PinPolicy6Violation"),
    PinPolicy7(26, "PinPolicy7Violation"),
    PinPolicy8(27, "PinPolicy8Violation"),
    PinPolicy9(28, "PinPolicy9Violation"),
    PinPolicy10(29, "PinPolicy10Violation"),
    CanceledByUser(100, "CanceledByUser"),
    Timeout(102, "Timeout"),
    CardError(13, "CardError"),
    NotConnected(16, "NotConnected"),
    RuntimeError(15, "RuntimeError"),
    /**
     * Descriptions are not always the constant name: PinPolicy1 reads "PinPolicy1Violation" and
     * Unknown reads "UnknownError".
     */
    Unknown(1000, "UnknownError");

    /** The error code number */
    public final int code;

    /** The description */
    final String description;

    /** Private class constructor */
    ErrorCode(final int code, final String description) {
      this.code = code;
      this.description = description;
    }
  }

  /**
   * The caught exception error code
   */
  public final ErrorCode errorCode;

  /** The exception message */
  private final String message;

  /**
   * Returns an error description for the specified error code, concatenated with a suffix (used whenever
   * nested exceptions must be handled).
   * <p>
   * If the given suffix is null, then only the error description is returned.
   *
   * @param errorCode
   *          the card module error code
   * @param suffix
   *          the nested exception message (if exists)
   * @return the full exception message, consisting of the error code descriptor and the nested exception message (if
   *         suffix is not null)
   */
  private static String composeMessage(final ErrorCode errorCode, final String suffix) {
    // BadArgument with suffix "timeout" gives "BadArgument: timeout".
    if (suffix == null) {
      return errorCode.description;
    } else {
      return errorCode.description + ": " + suffix;
    }

  }

  /**
   * Class constructor.
   *
   * @param errorCode
   *          the error code
   */
  public CardModuleException(final ErrorCode errorCode) {
    super(errorCode.description); // the parent class also reflects the error
                                  // code descriptor (to make debugging easier)
    this.errorCode = errorCode;
    this.message = composeMessage(errorCode, null); // the full error message,
                                                    // provided with a nested
                                                    // exception message, if any
  }

  /**
   * Class constructor.
   *
   * @param errorCode
   *          the error code
   * @param cause
   *          the caught internal exception
   */
  public CardModuleException(final ErrorCode errorCode, final Throwable cause) {
    // A cause whose message is null yields just the description, as with the single-argument
    // constructor.
    super(composeMessage(errorCode, cause == null ? null : cause.getMessage()), cause); // the parent
                                                                                        // class
                                                                                        // also reflects
                                                                                        // the error code
                                                                                        // descriptor (to
                                                                                        // make
                                                                                        // debugging
                                                                                        // easier)
    this.errorCode = errorCode;
    this.message = composeMessage(errorCode, cause != null ? cause.getMessage() : null); // the full error message,
                                                                                         // provided with a nested
                                                                                         // exception message, if any
  }

  /**
   * Returns the card module exception error message, which consists of the error code descriptor and the nested
   * exception message (if exists).
   */
  @Override
  public final String getMessage() {
    // Always equals the message passed to super, so getMessage and the stored message agree.
    return this.message;
  }

  /**
   * <p>
   * Returns either the given exception, if it is an instance of <code>CardModuleException</code>, or a wrapper instance
   * holding a <code>CardModuleException</code> with the given exception and associated message, if it is not.
   *
   * @param e
   *          the exception to be converted
   * @return the converted exception, or <code>e</code> itself if it is already a <code>CardModuleException</code>
   *         instance
   */
  public static CardModuleException wrap(Exception e) {

    new StringBuilder().append ("Converting exception: ").append(e);

    // Returns the same instance, not a copy. wrap(null) yields an Unknown exception with no cause.
    if (e instanceof CardModuleException) {
      return (CardModuleException) e;
    } else {
      return new CardModuleException(toErrorCode(e), e);
    }

  }

  /**
   * <p>
   * Converts an <code>Exception</code> to the matching error code, according to predefined rules.
   *
   * @param e
   *          the exception to convert
   * @return the exception that best fits the given exception
   */
  public static ErrorCode toErrorCode(final Exception e) {
    // Order matters: each test decides before the broader ones below it.
    if (e == null) {
      return ErrorCode.Unknown;
    }
    if (e instanceof CardModuleException) {
      return ((CardModuleException) e).errorCode;
    }
    // GMMException and CardException are tested before RuntimeException and IOException, so their
    // own mapping wins even if they subclass either.
    if (e instanceof GMMException) {
      switch (((GMMException) e).errorCode) {
      case 2:
	return ErrorCode.Timeout;
      case 1:
      case 3:
      case 4:
      case 5:
      case 4001:
	return ErrorCode.NotConnected;
      case 3003:
	return ErrorCode.CardError;
      }
      // Any GMM code not listed above maps to DeviceError.
      return ErrorCode.DeviceError;
    }
    if (e instanceof CardException) {
      return ErrorCode.CardError;
    }
    if (e instanceof RuntimeException) {
      return ErrorCode.RuntimeError;
    }
    if (e instanceof IOException) {
      return ErrorCode.DeviceError;
    }
    // Catches exceptions built around an IOException: new Exception(ioException) takes
    // cause.toString(), so its message starts with "java.io.IOException".
    String m = e.getMessage();
    if ((m != null) && m.startsWith("java.io.IOException")) {
      return ErrorCode.DeviceError;
    }
    return ErrorCode.Unknown;
  }

  /**
   * <p>
   * Converts an <code>Exception</code> to the error code associated with it.
   *
   * @see #toErrorCode(Exception)
   * @param e
   *          the exception to convert
   * @return the matching exception that best fits the given exception
   */
  public static int getErrorCode(final Exception e) {
    // For example a null exception gives 1000.
    return toErrorCode(e).code;
  }

}
