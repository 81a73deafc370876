package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The card's side of the driver's native calls, for tests: a Secure Flash Card answering at one path. */
@Implements(SfcTerminal.class)
public class SfcCard {
    public static String path;
    public static byte[] requestAnswer;
    public static byte[] lastToCard;
    public static int requests;
    public static boolean open;

    /** Puts the card in the app's external files directory, where the driver last found it. */
    public static void insert(Context context, byte[] answerToRequest) {
        path = context.getExternalFilesDir(null).getAbsolutePath();
        context.getSharedPreferences("SfcDriver", Context.MODE_PRIVATE).edit()
                .putString("SfcDriver", path).commit();
        requestAnswer = answerToRequest;
    }

    @Implementation
    protected static boolean Open(String devicePath) {
        open = devicePath.equals(path);
        return open;
    }

    @Implementation
    protected static void Close() {
        open = false;
    }

    @Implementation
    protected static byte[] TransmitFC(byte[] command) {
        requests++;
        return requestAnswer;
    }

    @Implementation
    protected static byte[] TransmitSE(byte[] command) {
        lastToCard = command;
        return new byte[]{(byte) 0x90, 0x00};
    }

    @Implementation
    protected static void KeepAlive() {
    }
}
