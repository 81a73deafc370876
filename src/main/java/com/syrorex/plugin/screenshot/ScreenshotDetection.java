/*
 * Registers a ContentObserver on external images when started and removes it when stopped. The
 * observer field doubles as the started flag, so repeated starts or stops do nothing. Each change
 * event checks the read permission at that moment and queries the most recently added image. The
 * image is reported only if its path contains "screenshot", ignoring case.
 */
package com.syrorex.plugin.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

/**
 * Watches the media store for new images while started and hands the path of each new
 * screenshot to its listener; without the storage permission it calls the denied callback.
 */
public class ScreenshotDetection {

    public interface ScreenshotDetectionListener {
        void onScreenCaptured(String path);

        void onScreenCapturedWithDeniedPermission();
    }

    private final Activity activity;
    private final ScreenshotDetectionListener listener;
    private ContentObserver contentObserver;

    public ScreenshotDetection(Activity activity, ScreenshotDetectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startScreenshotDetection() {
        if (contentObserver != null) {
            return;
        }
        // A handler on the main looper makes onChange, the media query and the listener calls run
        // on the UI thread.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Checked on every event, so permission can be granted or revoked while detection
                // runs.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    listener.onScreenCapturedWithDeniedPermission();
                    return;
                }
                String path = newestImagePath();
                // Each change notification reads the newest image again, so one screenshot can be
                // reported again by later changes.
                if (path != null && path.toLowerCase().contains("screenshot")) {
                    listener.onScreenCaptured(path);
                }
            }
        };
        // Passing true also delivers changes to URIs beneath the images collection.
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    public void stopScreenshotDetection() {
        if (contentObserver != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    private String newestImagePath() {
        // Sorting by DATE_ADDED descending puts the newest image in the first row. DATA is its
        // file path column.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The resolver can return null, which is treated as no image.
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
