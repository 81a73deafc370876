package com.syrorex.fboapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The web page's part of the app, for runs under Robolectric, which has no JavaScript engine:
 * it starts MainActivity, takes the bridge secret through the WebView's prompt handler as
 * cordova.js does, calls _cordovaNative.exec(service, action, args) and reads the replies that
 * Cordova queues for the page. Everything else is the app's and Cordova's own code.
 */
public class WebPage {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    private final Object nativeApi;
    private final int secret;
    private int nextId = 1;
    private final List<String[]> pending = new ArrayList<>();

    public WebPage() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) f.get(activity);
        webView = (WebView) appView.getView();
        String url = webView.getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        nativeApi = shadowOf(webView).getJavascriptInterface("_cordovaNative");
        idle();
    }

    /** cordova.exec(service, action, args): returns the first reply, as "OK payload" or "ERROR:n payload". */
    public String exec(String service, String action, String argsJson, long timeoutMs) throws Exception {
        String callbackId = service + (nextId++);
        Method exec = nativeApi.getClass().getMethod("exec", int.class, String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        collect((String) exec.invoke(nativeApi, secret, service, action, callbackId, argsJson));
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String[] m : pending) {
                if (m[0].equals(callbackId)) {
                    pending.remove(m);
                    return m[1];
                }
            }
            if (System.currentTimeMillis() > end) return null;
            idle();
            Method retrieve = nativeApi.getClass().getMethod("retrieveJsMessages", int.class, boolean.class);
            retrieve.setAccessible(true);
            collect((String) retrieve.invoke(nativeApi, secret, false));
            Thread.sleep(10);
        }
    }

    /** What the system does for bindService: a created service of the app hands out its binder. */
    public static void serveBinds(Application app, Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    /**
     * What the system's permission screen does for each request the app made: the activity pauses
     * under it, gets the permissions' grant states (the user's answer) and resumes.
     */
    public void answerPermissionRequests() {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
            controller.pause();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            controller.resume();
            idle();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Splits Cordova's packed messages ("<len> <message>"...) into callback id and reply. */
    private void collect(String packed) {
        int i = 0;
        while (packed != null && i < packed.length()) {
            int sp = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, sp));
            String msg = packed.substring(sp + 1, sp + 1 + len);
            i = sp + 1 + len;
            if (msg.charAt(0) != 'S' && msg.charAt(0) != 'F') continue;
            String[] parts = msg.split(" ", 3);
            int status = Integer.parseInt(parts[0].substring(2));
            String payload = parts.length > 2 ? parts[2] : "";
            if (payload.startsWith("s")) payload = payload.substring(1);
            pending.add(new String[] {parts[1], (status == 1 ? "OK " : "ERROR:" + status + " ") + payload});
        }
    }

    /** The README's runner: -Dcalls='service action [json args]; ...' prints each reply. */
    @org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
    public static class Run {
        @org.junit.Test
        public void run() throws Exception {
            // a later launch: the system serves binds of the app's services and the permissions
            // the app asks for are already allowed
            System.setProperty("robolectric.bindRealServices", "true");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            // on a device with Bluetooth on, whose clock runs
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            Thread clock = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
                }
            });
            clock.setDaemon(true);
            clock.start();
            WebPage page = new WebPage();
            page.answerPermissionRequests();
            for (String call : System.getProperty("calls", "").split(";")) {
                String[] p = call.trim().split(" ", 3);
                if (p.length < 2) continue;
                String reply = page.exec(p[0], p[1], p.length > 2 ? p[2] : "[]", 60000);
                System.out.println(p[0] + "." + p[1] + " -> " + reply);
            }
        }
    }
}
