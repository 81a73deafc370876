package com.dravozo.sfclibrary;

import android.content.Context;
import android.os.Environment;

import com.welrotec.idgo800.internal.exception.b;
import com.welrotec.idgo800.internal.exception.c;
import com.welrotec.idgo800.internal.exception.d;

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
    Runtime.getRuntime ().loadLibrary ("secureflashcardplugin");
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
  private SfcTerminal (Context context) throws b {
    // Only the application context is kept, so the singleton never holds on to an activity.
    this.context = context.getApplicationContext ();
    this.blocking = false;

    File extStorageDirectory = Environment.getExternalStorageDirectory ();

    // If construction throws here, getInstance leaves instance null, so a later call retries.
    if (!extStorageDirectory.isDirectory ())
      if (!extStorageDirectory.mkdirs ())
        throw new b ("Could not create lock file directory");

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
  private void acquireSession () throws c {

    if (isLockHeld ())
      return;

    lockHandle = acquireLock (lockFile.getAbsolutePath (), blocking);

    if (lockHandle < 0)
      throw new c ("Could not start a new session");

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
   * Returns the driver and library status code.
   *
   * @return The status code
   */
  public static int getStatusCode () {
    return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getStatusCode ();
  }

  /**
   * Returns the connection state of the SFC.
   *
   * @return The SFC connection state
   */
  public static int getConnectionState () {
    return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getConnectionState ();
  }

  /**
   * Creates a connection. If a failure occurs, an exception is thrown that
   * indicates the specific failure.
   */

  public final synchronized void connect ()
      throws c, d {
    acquireSession ();

    try {
      terminal.connect ();
      // Only successful connects are counted. Each one must be matched by a disconnect.
      sessionCount++;
    } catch (Exception e) {
      throw new d ("Could not connect to the DravoZo",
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
      terminal.disconnect ();
      releaseSession ();
    }
  }

  /**
   * Checks if there is a reader connected to the device.
   *
   * @return True if the reader is present, false otherwise
   * @throws c Cannot create a temporary session
   */
  @Deprecated
  public final synchronized boolean isReaderPresent () throws c {
    // Records whether a session was already open. A temporary lock taken here is released
    // afterwards, but an existing session keeps its lock.
    boolean waslocked = isLockHeld ();

    acquireSession ();
    boolean ret = terminal.isReaderPresent ();

    if (!waslocked)
      releaseSession ();

    return ret;
  }

  /**
   * Gets the SfcTerminal ATR. A connection must have been made.
   *
   * @return The value of the Reader ATR
   */
  public final synchronized byte[] getAtr () throws d {
    checkConnected ();
    return this.terminal.atr;
  }

  /**
   * Sends a command to the DravoZo.
   *
   * @param cmd The command to send.
   * @return The response to the given command.
   */
  public final synchronized byte[] transmit (byte[] cmd) throws d,
      b {
    checkConnected ();

    byte[] response;

    try {
      // Any failure from the terminal is rethrown with the original as its cause.
      response = terminal.transmit (cmd);
    } catch (Exception ex) {
      throw new b ("Transmission failed.", ex);
    }

    return response;
  }

  /**
   * Precondition: a session must have been acquired at least once, since that is where terminal is
   * created.
   */
  private void checkConnected () throws d {
    if (!this.terminal.connected)
      throw new d ("SfcTerminal is not connected");
  }

  /**
   * Returns the instance instantiated upon the first call. Subsequent calls
   * return the same instance.
   *
   * @param context Context used to create the instance.
   * @return The SfcTerminal instance.
   * @throws b When the existing instance is blocking.
   */
  public static SfcTerminal getInstance (Context context)
      throws b {
    // Only the first caller's context is used. Contexts passed in later calls are ignored.
    if (instance == null) {
      instance = new SfcTerminal (context);
    }

    if (instance.blocking == true)
      throw new b (
          "Blocking specification does not match existing instance. Requested: "
              + false + ", Existing: " + instance.blocking);

    return instance;
  }
}
