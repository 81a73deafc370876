/*
 * Finds a directory where a Secure Flash Card answers through a native library, then opens it,
 * requests its secure element and relays command APDUs to it. Detection first tries the path saved
 * in shared preferences. It then tries paths named in /proc/mounts or in the output of the mount
 * command, then the app's external storage directories, and last fixed roots and their direct
 * subdirectories. Each candidate is tested by probePath, which does a full request and release. A
 * successful request starts a static keep-alive thread and holds a partial wake lock until
 * releaseSecureElement undoes both. transmit and the keep-alive thread share one lock, so
 * TransmitSE and KeepAlive never run at the same time.
 */
package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SfcTerminal {

    /**
     * Set true at the end of a successful requestSecureElement and false in releaseSecureElement;
     * connect, transmit and probeSecureElement all branch on it, and volatile makes changes
     * visible across threads without locking.
     */
    public volatile boolean secureElementRequested;
    private final String placeholderA = "";
    private final String placeholderB = "";
    /**
     * Upper bound in bytes for a command APDU; transmit rejects longer commands before any native
     * call.
     */
    private final int maxCommandLength = 476;
    /**
     * Directory path handed to Open; empty means no card has been found, and probePath replaces it
     * only while a test runs.
     */
    private String devicePath = "";
    /**
     * Response of the last successful request with its two status bytes removed; empty when the
     * element was granted in the locked state.
     */
    public byte[] secureElementData = null;
    private final String prefsName = "SfcDriver";
    private final String driverName = "SfcDriver";
    /**
     * Fixed roots for the last detection stage; each is scanned together with its direct
     * subdirectories.
     */
    private static final File[] searchRoots = {
        new File("/storage"),
        new File(Environment.getExternalStorageDirectory(), "usbStorage")
    };
    PowerManager powerManager = null;
    /**
     * Partial wake lock held while the secure element is requested; null when creating or
     * test-acquiring it threw.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * True when the request answered with the locked status, which restricts transmit until
     * releaseSecureElement clears it.
     */
    private boolean seLocked = false;
    /**
     * Keeps the error from loading the native library, so class initialization itself does not
     * fail.
     */
    private static Throwable loadError;
    public boolean connected = true;
    private Context context;

    public SfcTerminal(Context context) {
            this.context = context;
            try {
                    powerManager =
                            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock =
                            powerManager.newWakeLock
                                    (
                                            PowerManager.PARTIAL_WAKE_LOCK,
                                            "SmartCardService"
                                    );
                    // Acquiring and releasing at once checks that the wake lock works; any
                    // exception leaves wakeLock null so later code skips it.
                    wakeLock.acquire();
                    wakeLock.release();
            }
            catch(Exception e) {
                    wakeLock = null;
            }
            // Detection runs during construction, so creating the object touches storage and may
            // call the native library; the result is dropped and a failed search leaves devicePath
            // empty.
            detectDevice();
    }

    /**
     * Fixed value for this Java driver, unlike getVersion, which asks the native library.
     */
    public static int getDriverVersion() {
            return 358;
    }

    public static int getVersion() {
            // Native call, so it throws if the library failed to load in the static block.
            return SfcTerminal.Version();
    }

    @SuppressLint("NewApi")
    private File[] getStorageDirs() {
            // From API 19 all of the app's external storage volumes are returned, from API 8 only
            // the primary one, and below that none.
            if (Build.VERSION.SDK_INT >= 19) return context.getExternalFilesDirs(null);
            if (Build.VERSION.SDK_INT >= 8)
                    return new File[]{context.getExternalFilesDir(null)};
            return new File[]{};
    }

    /**
     * Stores the found directory under driverName so the next detectDevice tries it first; commit
     * writes synchronously.
     */
    private void savePath(File file) {
            SharedPreferences preferences =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(driverName, file.getAbsolutePath());
            editor.commit();
    }

    /**
     * Tries locations from cheapest to widest and stops at the first directory where probePath
     * succeeds, setting devicePath and, for every stage but the saved path, storing it again.
     * Returns false when every stage fails.
     */
    private boolean detectDevice() {
            // get storage directories
            getStorageDirs();

            // check last path
            SharedPreferences preferences =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String otherPath = preferences.getString(driverName, "");

            if(otherPath != "" && probePath(new File(otherPath))) {
                    // A saved path that still responds is reused without rewriting preferences.
                    this.devicePath = otherPath + placeholderA;
                    return true;
            }

            // cycle through mounts, reading the mount table file first
            try {
                    BufferedReader bufferedReader = null;
                    // /proc/mounts lists mounted filesystems one per line; findInMounts closes the
                    // reader except when reading throws.
                    File file = new File("/proc/mounts");
                    bufferedReader = new BufferedReader(new FileReader(file));

                    if(findInMounts(bufferedReader)) {
                            bufferedReader.close();
                            return true;
                    }
            }
            catch (IOException e) {
                    // no problem, we try the actual mount command instead
            }

            // Fallback when /proc/mounts could not be read or named no working path; br is null if
            // the command could not be started.
            BufferedReader br = runMountCommand();
            if(br != null) {
                    if(findInMounts(br)) return true;
            }

            // check storage directories
            File[] storageDirs = getStorageDirs();
            for(int i=0; i < storageDirs.length; i++) {
                    File storageDir = storageDirs[i];

                    // check the path
                    File file = null;
                    // Entries from getExternalFilesDirs can be null for unavailable volumes;
                    // getAbsolutePath then throws and the catch skips that entry.
                    try {
                            file = new File(storageDir.getAbsolutePath() + placeholderA);
                            file.mkdirs();
                    }
                    catch(Exception e1) {
                            continue;
                    }

                    if(probePath(file)) {
                            this.devicePath =
                                    file.getAbsolutePath() + placeholderA;
                            savePath(file);
                            return true;
                    }
            }

            // deeper search: search roots and their subdirectories
            List<File> folders = new LinkedList<File>();

            // Roots that are not directories are skipped; each root is probed before its own
            // subdirectories.
            for(File f : searchRoots) {
                    if(f.isDirectory()) {
                            folders.add(f); // add root
                            // Only one level deep: subdirectories of subdirectories are not
                            // searched.
                            File[] subdirs = f.listFiles(new FileFilter() {
                                            @Override
                                            public boolean accept(File pathname) {
                                                    return pathname.isDirectory();
                                            }
                                    });
                            // null where the root may not be listed
                            if(subdirs != null) folders.addAll(Arrays.asList(subdirs));
                    }
            }

            // cycling through
            for(File f : folders) {
                    if(probePath(f)) {
                            this.devicePath = f.getAbsolutePath() + placeholderA;
                            savePath(f);
                            return true;
                    }
            }

            // nothing more...
            return false;
    }

    /**
     * Tests every space- or tab-separated token of each line as a path, so device names and
     * options are tried as well as mount points; a line "dev /mnt/card vfat rw" gives four probes
     * in order, and the first success wins. Closes the reader on success and at end of input, but
     * an IOException returns false without closing it.
     */
    private boolean findInMounts(BufferedReader bufferedReader) {
            try {
                    String line = null;
                    while((line = bufferedReader.readLine()) != null) {
                            File file2 = null;
                            String[] line_parts = line.split("[ \t]");

                            // search for a path where the Secure Flash Card responds
                            for(String part : line_parts) {
                                    // Adjacent separators produce empty tokens, which are skipped.
                                    if(part.length() == 0)
                                            continue;
                                    File candidate = new File(part + placeholderA);
                                    if(probePath(candidate)) {
                                            file2 = candidate;
                                            break;
                                    }
                            }

                            // found a path
                            if(file2 != null) {
                                    // free resources, we know the mount path
                                    try { bufferedReader.close(); }
                                    catch (IOException e) { }

                                    // remember the path
                                    this.devicePath = file2.getAbsolutePath() + placeholderA;
                                    savePath(file2);
                                    return true;
                            }
                    }
            }
            catch(IOException e) {
                    // some unexpected problem
                    return false;
            }

            // cleanup
            try { bufferedReader.close(); } catch (IOException e) { }
            return false;
    }

    /**
     * Runs the system mount command and waits for it to finish before wrapping its standard
     * output; an interrupted wait is ignored, and a command that cannot start yields null.
     */
    private static BufferedReader runMountCommand() {
            Runtime runtime = Runtime.getRuntime();
            Process process = null;
            BufferedReader br = null;
            try        {
                    process = runtime.exec("mount");
                    try {
                            process.waitFor();
                    }
                    catch (InterruptedException ex) { }
                    br = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
            }
            catch (IOException ex) {
                    return br;
            }
            return br;
    }

    /**
     * Tests a directory by making it devicePath for one full request and release, then restores
     * the old value either way, so callers set devicePath themselves after success. A path that is
     * not a writable directory is rejected without any native call; after a failed request the
     * directory is deleted if it exists (File.delete removes only empty ones).
     */
    private boolean probePath(File file) {
            try {
                    file.mkdirs();
            }
            catch(Exception e1) {
                    // fail silently
            }

            if(file.isDirectory() && file.canWrite()) {
                    // try to see if the Secure Flash Card is present
                    String oldPath = this.devicePath;
                    this.devicePath = file.getAbsolutePath() + placeholderA;

                    // try to reserve, note: throws an exception when not
                    // successful
                    try {
                            // Both calls use the temporary devicePath; any exception from the
                            // request lands in the catch below.
                            this.requestSecureElement();
                            this.releaseSecureElement();

                            // restore old path and return
                            this.devicePath = oldPath;
                            return true;
                    }
                    catch (Exception e) {
                            this.devicePath = oldPath;
                            if(file.exists()) {
                                    file.delete();
                            }
                    }
            }
            return false;
    }

    /**
     * Native entry points from the library loaded below: Open takes the directory path, TransmitFC
     * is sent an empty command to request and to release the element, TransmitSE carries APDUs,
     * and KeepAlive is sent periodically.
     */
    private static native int Version();
    private static native boolean Open(String path) throws Exception;
    private static native void Close() throws Exception;
    private static native byte[] TransmitFC(byte[] commandApdu) throws Exception;
    private static native byte[] TransmitSE(byte[] commandApdu) throws Exception;
    private static native void KeepAlive() throws Exception;

    static {
            try {
                    // On failure the error is stored, so the class still loads but every native
                    // call throws.
                    Runtime.getRuntime().loadLibrary("secureflashcardplugin");
            }
            catch(Throwable t) {
                    SfcTerminal.loadError = t;
            }
    }

    /**
     * Does nothing if already requested and retries detection when no path is known; throws if
     * detection still found nothing or the request fails.
     */
    public final void connect() throws Exception {
            if(this.secureElementRequested) return;
            if(this.devicePath.equals("")) {
                    this.detectDevice();
            }
            this.requestSecureElement();
    }

    /**
     * Opens the device, sends an empty command as the request and checks the last two response
     * bytes, closing the device before each failure after Open. On success it keeps the bytes
     * before the status, then starts the keep-alive thread and takes the wake lock.
     */
    private void requestSecureElement() throws Exception {
            if(this.secureElementRequested) return;
            if(this.devicePath.equals("")) throw new Exception("No Secure Flash Card detected");

                    // open device
            try {
                    // A false return is thrown inside the try, so the catch rewraps it too, with
                    // its message appended.
                    if(!SfcTerminal.Open(this.devicePath)) throw new Exception("Opening communication file failed");;
            }
            catch(Exception e) {
                    throw new Exception("Opening communication file failed: " + e.getMessage());
            }

            // request the secure element
            byte[] response = null;
                    try {
                            response = SfcTerminal.TransmitFC(new byte[]{});
                    }
                    catch(Exception e) {
                            try { SfcTerminal.Close(); } catch(Exception e1) { }
                            throw new Exception("Requesting the Secure Element failed: REQUEST SE command could not be transmitted.");
                    }
                    // Fewer than two bytes cannot hold a status word.
                    if(response == null || response.length < 2) {
                            try { SfcTerminal.Close(); } catch(Exception e1) { }
                            throw new Exception("Requesting the Secure Element failed: Invalid response to REQUEST SE command.");
                    }
                    else if(response[response.length-2] == (byte)0x64 && response[response.length-1] == (byte)0x45)
                    {
                            // a locked Secure Element is still granted, with no data: only CLA 0xFF commands pass (transmit)
                            this.seLocked = true;
                            // Substituting the success status lets the check below pass and leaves
                            // secureElementData empty.
                            response = new byte[]{ (byte)0x90, (byte)0x00 };
                    }


             // check SW12
            if(response[response.length-2] != (byte)0x90 || response[response.length-1] != (byte)0x00) {
                    try { SfcTerminal.Close(); } catch(Exception e1) { }
                    String sw1 = String.format("", response[response.length-2]);
                    String sw2 = String.format("", response[response.length-1]);
                    throw new Exception("Requesting the Secure Element failed: Response to REQUEST SE command is " + sw1 + " " + sw2);
            }

            // A 10-byte response, for example, yields 8 data bytes.
            this.secureElementData = new byte[response.length - 2];
            // copy response to buffer, excluding SW12
            System.arraycopy(response, 0, this.secureElementData, 0, response.length - 2);
            this.connected = true;

            //start keep Alive
            this.secureElementRequested = true;
            // Started only after secureElementRequested is set; startKeepAlive does nothing if a
            // thread is already running.
            KeepAliveThread.startKeepAlive();
            //hold wake lock
            if(this.wakeLock != null) {
                    try {
                            // Acquired only when not already held; errors are ignored, so the
                            // request still succeeds without the wake lock.
                            if(!this.wakeLock.isHeld()) this.wakeLock.acquire();
                    }
                    catch(Exception e) {

                    }
            }
    }

    /**
     * Does nothing unless requested; otherwise undoes requestSecureElement: it stops the
     * keep-alive thread and the wake lock, sends the empty release command, closes the device and
     * clears both flags. Native errors are swallowed, so past the first check it always ends with
     * secureElementRequested false.
     */
    public final void releaseSecureElement() {
            if(!this.secureElementRequested) return;

            //kill keep Alive
            KeepAliveThread.stopKeepAlive();

            //kill wake lock
            if(this.wakeLock != null) {
                    try {
                    if(this.wakeLock.isHeld()) this.wakeLock.release();
                    }
                    catch(Exception e) {

                    }
                    }


            // release secure element and close device
            try {
                    // The release command is sent only while the device directory still exists;
                    // Close runs regardless.
                    if((new File(devicePath)).exists()) SfcTerminal.TransmitFC(new byte[]{});
            }
            catch(Exception e) {

            }

            try {
                    SfcTerminal.Close();
            }
            catch(Exception e) {

            }
            this.secureElementRequested = false;
            this.seLocked = false;
    }

    /**
     * Returns true with no native call when already requested; otherwise does a full request and
     * release, and on failure calls release again, which returns at once unless the request had
     * completed.
     */
    public final boolean probeSecureElement() {
            if(this.devicePath.equals("")) return false;
            if(this.secureElementRequested) return true;
            try {
                    this.requestSecureElement();
                    this.releaseSecureElement();
                    return true;
            }
            catch(Exception e) {
                    this.releaseSecureElement();
                    return false;
            }
    }

    /**
     * Needs a prior successful request; responses shorter than two bytes throw.
     */
    public final byte[] transmit(byte[] commandApdu) throws Exception {
            if(!this.secureElementRequested) {
                    throw new Exception("Secure Element was not requested.");
            }

            if(commandApdu.length > maxCommandLength) {
                    throw new Exception("Command too long.");
            }


            // While locked, some commands get a fixed status without reaching the card: CLA 00
            // with INS A4 gets 6A 82, CLA 00 with INS 70 gets 68 81, and any other class than FF
            // gets 6F 00.
            if(this.seLocked) {
            // Secure Element is locked: only commands with CLA 0xFF reach the card
                    if(commandApdu[0] == (byte)0x00 && commandApdu[1] == (byte)0xA4)
                            return new byte[]{(byte)0x6A, (byte)0x82};
                    if(commandApdu[0] == (byte)0x00 && commandApdu[1] == (byte)0x70)
                            return new byte[]{(byte)0x68, (byte)0x81};
                    if(commandApdu[0] != (byte)0xFF)
                            return new byte[]{(byte)0x6F, (byte)0x00};
            }

            byte[] response = null;
            // Holding commandLock keeps the keep-alive thread from calling KeepAlive during this
            // exchange; the finally releases it even when TransmitSE throws.
            KeepAliveThread.commandLock.lock();
            KeepAliveThread.idle = false;
            try {
                    try {
                            response = SfcTerminal.TransmitSE(commandApdu);
                    }
                    catch(Exception e) {
                            // The native exception is kept as the cause.
                            throw new Exception(e);
                    }

                    if(response == null || response.length < 2) {
                            throw new Exception("No response received");
                    }
            }
            finally {
                    KeepAliveThread.idle = true;
                    KeepAliveThread.commandLock.unlock();
            }

            return response;
    }

    // keep Alive thread
    static final class KeepAliveThread extends Thread {
            /**
             * Thread started by startKeepAlive, or null; a second thread is created only after
             * stopKeepAlive clears this.
             */
            private static KeepAliveThread instance = null;
            /**
             * When false, startKeepAlive does nothing.
             */
            private static boolean enabled = true;
            private static final Lock commandLock = new ReentrantLock();
            /**
             * KeepAlive is sent only while this is true, checked under commandLock.
             */
            public static boolean idle = true;
            /**
             * Pause between keep-alive attempts, in milliseconds.
             */
            public static int intervalMs = 5000;

            KeepAliveThread() {
                // Daemon, so this thread does not keep the process alive.
                setDaemon(true);
            }

            public static void startKeepAlive() {
                    if(instance == null && enabled) {
                            instance = new KeepAliveThread();
                            instance.start();
                    }
            }
            /**
             * Interrupting makes run return at its sleep or its next loop check; the field is
             * cleared at once, so a new thread may start before the old one ends.
             */
            public static void stopKeepAlive() {
                    if(instance != null) {
                            instance.interrupt();
                            instance = null;
                    }
            }

            @Override
            public final void run() {
                    // Each round sleeps, then takes commandLock so KeepAlive never overlaps a
                    // transmit; lock() is not interruptible, so a stop during that wait takes
                    // effect at the next loop check.
                    while(!this.isInterrupted()) {
                            try { Thread.sleep(intervalMs); }
                            catch (InterruptedException e) { this.interrupt(); return; }
                            commandLock.lock();
                            if(idle) { try { SfcTerminal.KeepAlive(); } catch (Exception e) { } }
                            idle = true;
                            commandLock.unlock();
                    }
            }
    }
}
