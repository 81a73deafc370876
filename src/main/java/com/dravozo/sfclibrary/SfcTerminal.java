package com.dravozo.sfclibrary;

import android.content.Context;
import android.os.Environment;

import com.welrotec.idgo800.internal.exception.ConnectionException;
import com.welrotec.idgo800.internal.exception.DeviceException;
import com.welrotec.idgo800.internal.exception.ProtocolException;

import java.io.File;

/**
 * Class representing the smart card reader.
 *
 * Only one instance of SfcTerminal exists; obtain it with getInstance. If a
 * connection to the SFC is to be made, call connect.
 */
public class SfcTerminal {

  // JNI native interface
  private static native boolean releaseLock (int fdLock);

  /**
   * A negative result means the lock was not obtained.
   */
  private static native int acquireLock (String pathLock, boolean blocking);

  static {
    // Loading the library statically binds the native lock methods before any instance exists.
    try {
      Runtime.getRuntime ().loadLibrary ("secureflashcardplugin");
    } catch (UnsatisfiedLinkError e) {
      // Without it the lock cannot be taken, so acquireSession reports that no session starts.
    }
  }

  private Context context;
  private com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal terminal = null;
  private boolean blocking = false;
  private int lockHandle = -1;
  private int sessionCount = 0;
  private File lockFile;

  private static SfcTerminal instance;

  /*
   * Default Ctor
   */
  @Deprecated
  private SfcTerminal (Context context) throws DeviceException {
    // Only the application context is kept, so the singleton never holds on to an activity.
    this.context = context.getApplicationContext ();
    this.blocking = false;

    File extStorageDirectory = Environment.getExternalStorageDirectory ();

    // If construction throws here, getInstance leaves instance null, so a later call retries.
    if (!extStorageDirectory.isDirectory ())
      if (!extStorageDirectory.mkdirs ())
        throw new DeviceException ("Could not create lock file directory");

    // The lock file path is fixed, so every SfcTerminal uses the same lock file.
    this.lockFile = new File (extStorageDirectory, "dravozo.lock");
  }

  private synchronized boolean isLockHeld () {
    // Only positive handles count as held. acquireSession sets -1 when it releases the lock.
    return (lockHandle > 0);
  }

  /**
   * Does nothing if the lock is already held, so nested connects share one lock. The terminal is
   * created on the first successful lock and is then kept.
   */
  private void acquireSession () throws ConnectionException {

    if (isLockHeld ())
      return;

    try {
      lockHandle = acquireLock (lockFile.getAbsolutePath (), blocking);
    } catch (UnsatisfiedLinkError e) {
      lockHandle = -1;
    }

    if (lockHandle < 0)
      throw new ConnectionException ("Could not start a new session");

    if (this.terminal == null) {
      this.terminal = new com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal (context);
      // The context is dropped once the terminal exists. It is not needed again because terminal
      // is never reset to null.
      this.context = null;
    }
  }

  private void releaseSession () {
    if (!isLockHeld ())
      return;

    releaseLock (lockHandle);
    // -1 marks the lock as free for isLockHeld.
    lockHandle = -1;
  }

  /**
   * Returns the terminal (driver) version.
   *
   * @return The driver version, e.g. 358 for 3.5.8
   */
  public static int getTerminalVersion () {
    return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getDriverVersion ();
  }

  /**
   * Returns the version of the native SFC library.
   *
   * @return The library version
   */
  public static int getLibVersion () {
    return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getVersion ();
  }

  /**
   * Creates a connection. If a failure occurs, an exception is thrown that
   * indicates the specific failure.
   */

  public final synchronized void connect ()
      throws ConnectionException, ProtocolException {
    acquireSession ();

    try {
      terminal.connect ();
      // Only successful connects are counted. Each one must be matched by a disconnect.
      sessionCount++;
    } catch (Exception e) {
      if (sessionCount == 0)
        releaseSession ();
      throw new ProtocolException ("Could not connect to the DravoZo",
          e);
    }
  }

  /**
   * Disconnects from the DravoZo.
   */
  public final synchronized void disconnect () {
    // If no lock is held, the count is left untouched.
    if (!isLockHeld ())
      return;

    --sessionCount;

    // The terminal disconnects and the lock is released only when the last matching disconnect
    // arrives. For example, two connects need two disconnects.
    if (this.sessionCount == 0) {
      terminal.releaseSecureElement ();
      releaseSession ();
    }
  }

  /**
   * Checks if there is a reader connected to the device.
   *
   * @return True if the reader is present, false otherwise
   * @throws ConnectionException Cannot create a temporary session
   */
  @Deprecated
  public final synchronized boolean isReaderPresent () throws ConnectionException {
    // Records whether a session was already open. A temporary lock taken here is released
    // afterwards, but an existing session keeps its lock.
    boolean waslocked = isLockHeld ();

    acquireSession ();
    boolean ret = terminal.probeSecureElement ();

    if (!waslocked)
      releaseSession ();

    return ret;
  }

  /**
   * Gets the SfcTerminal ATR. A connection must have been made.
   *
   * @return The value of the Reader ATR
   */
  public final synchronized byte[] getAtr () throws ProtocolException {
    checkConnected ();
    return this.terminal.secureElementData;
  }

  /**
   * Sends a command to the DravoZo.
   *
   * @param cmd The command to send.
   * @return The response to the given command.
   */
  public final synchronized byte[] transmit (byte[] cmd) throws ProtocolException,
      DeviceException {
    checkConnected ();

    byte[] response;

    try {
      // Any failure from the terminal is rethrown with the original as its cause.
      response = terminal.transmit (cmd);
    } catch (Exception ex) {
      throw new DeviceException ("Transmission failed.", ex);
    }

    return response;
  }

  /**
   * Also reports not connected if no session has been acquired yet, since that is where terminal is
   * created.
   */
  private void checkConnected () throws ProtocolException {
    if (this.terminal == null || !this.terminal.connected)
      throw new ProtocolException ("SfcTerminal is not connected");
  }

  /**
   * Returns the instance instantiated upon the first call. Subsequent calls
   * return the same instance.
   *
   * @param context Context used to create the instance.
   * @return The SfcTerminal instance.
   * @throws DeviceException When the existing instance is blocking.
   */
  public static SfcTerminal getInstance (Context context)
      throws DeviceException {
    // Only the first caller's context is used. Contexts passed in later calls are ignored.
    if (instance == null) {
      instance = new SfcTerminal (context);
    }

    if (instance.blocking == true)
      throw new DeviceException (
          "Blocking specification does not match existing instance. Requested: "
              + false + ", Existing: " + instance.blocking);

    return instance;
  }
}
