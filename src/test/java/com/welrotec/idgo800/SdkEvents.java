package com.welrotec.idgo800;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.syrorex.fboapp.WebPage;
import com.syrorex.plugin.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The events the SDK reports to the app's listener, in order: {"started", reader types} and
 * {reader type, reader id, reader event}.
 */
public final class SdkEvents implements EventsListener {
    public final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
    private final WebPage page;

    public SdkEvents(WebPage page) {
        this.page = page;
    }

    /** Initializes the SDK as the app does, with this listener and its runtime permissions granted. */
    public void initialize() throws Exception {
        Application app = page.activity.getApplication();
        Utils.setPackageName(app.getPackageName());
        IDGoMainConfig config = new IDGoMainConfig.Builder(page.activity).setAppSignature(Utils.AppSignatureAsString)
                .setEventsListener(this).build();
        shadowOf(app).grantPermissions(config.getPermissionManager().getMissingRuntime());
        IDGoMain.initialize(config);
    }

    /** The next event; the main looper is idled while waiting. */
    public Object[] next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            page.idle();
            Object[] event = queue.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) return event;
        }
        throw new AssertionError("no event");
    }

    @Override
    public void onIDGoStarted(int[] types) {
        queue.add(new Object[] {"started", types});
    }

    @Override
    public void onReaderEvent(int type, byte[] id, ReaderEvent event) {
        queue.add(new Object[] {type, new String(id), event});
    }

    @Override
    public void onCardEvent(int type, byte[] id, CardEvent event) {
    }

    @Override
    public void onErrorEvent(int type, byte[] id, ErrorEvent event) {
    }
}
