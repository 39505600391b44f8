/*
 * Supplies, under Robolectric, the parts of the Android system the app needs. The shadows let
 * implicit service Intents bind below SDK 21 and give every SurfaceView a holder that draws into
 * one shared bitmap. prepare() resets that bitmap and the holder list, gives media a short fixed
 * length and registers a live ConnectionService binder for the service action, so it must run
 * before any activity is built. start() launches Proximity, then fires the surface callbacks that
 * Robolectric never sends. run and runUntil advance the main looper's clock in 10 ms steps
 * alongside real sleeps, so posted messages and background threads both make progress. The
 * remaining helpers read the latest alert dialog, its list rows and its message, and save the
 * bitmap as a PNG.
 */
package com.sellevo.Proximity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevo.Proximity.net.ConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Android host's part that Robolectric does not do, used by the start and by the tests alike:
 * implicit service Intents below SDK 21, the service's real binder, a screen to draw on, sounds
 * that load, and a main looper that keeps running.
 */
public class Host {
    /**
     * The size of the fake surface and of its bitmap. Both surfaceChanged and getSurfaceFrame
     * report this size.
     */
    public static final int SCREEN_WIDTH = 480;
    public static final int SCREEN_HEIGHT = 800;
    /**
     * The action of the implicit Intent the activities bind with. prepare() maps an Intent with
     * this action to the service's binder.
     */
    public static final String SERVICE_ACTION = "com.sellevo.Proximity.net.IConnectionServiceInterface";

    /** Lets implicit service Intents through while the app targets an SDK below 21, as Android does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ImplicitServiceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
            // From target SDK 21 up, the shadow's usual check still runs. Below that, implicit
            // Intents pass.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }

    /** A SurfaceView whose holder hands out a Canvas over the screen bitmap. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Shared by every holder and replaced by each prepare(), so every canvas draws into the
         * current test's screen.
         */
        public static Bitmap bitmap;
        /**
         * Static, so showScreen can reach the holders of every SurfaceView created since the last
         * prepare().
         */
        private static final List<ScreenHolder> holders = new ArrayList<>();
        private ScreenHolder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Created lazily, one per view, so the callbacks registered on a holder stay with it
            // and each view is listed only once.
            if (holder == null) {
                holder = new ScreenHolder();
                holders.add(holder);
            }
            return holder;
        }
    }

    static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            // Each lock returns a new Canvas over the same bitmap, so successive draws build up in
            // it.
            return new Canvas(Screen.bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored, and the whole bitmap is handed out.
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Set by prepare(). The tests reach the binder and the service's fields through it.
     */
    public static ConnectionService service;

    /**
     * Points the stats host that the code names (stats.example) at this machine: the JVM's HTTP
     * proxy settings send java.net.URL's requests to a free port on 127.0.0.1, returned.
     */
    public static int pointStatsHere() throws java.io.IOException {
        int port;
        // Port 0 lets the system pick a free port. The socket closes again before returning, which
        // leaves the port free for the caller's own server.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // These properties apply to every plain-http URL opened in this JVM afterwards, not only
        // to the stats requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    /** Creates the manifest's service and registers its binder for the activities' Intent. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh bitmap on each prepare, so one test's drawing never shows in the next.
        Screen.bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
        Screen.holders.clear();
        // Every media source reports a 200 ms length and no preparation delay, so sounds load and
        // finish quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // setupService creates the service. The binder its onBind returns is what the activities
        // receive when they bind.
        service = Robolectric.setupService(ConnectionService.class);
        Intent intent = new Intent(SERVICE_ACTION);
        // A bindService with an Intent that has this action gets the service's component and
        // binder without a manifest lookup.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ConnectionService.class), service.onBind(intent));
        // With false, unbinding does not call onServiceDisconnected. On Android that callback
        // reports only a lost connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Launches the launcher activity as Android would and shows its surface. */
    public static ActivityController<Proximity> start() {
        prepare();
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        ActivityController<Proximity> controller = Robolectric.buildActivity(Proximity.class).setup();
        // The holders exist only after the views are set up, so the surface callbacks can only be
        // fired after setup().
        showScreen();
        run(500);
        return controller;
    }

    /** Emits surfaceCreated and surfaceChanged for every surface, as Android does. */
    public static void showScreen() {
        // Iterates over copies, so a callback that adds holders or callbacks does not disturb the
        // loop.
        for (ScreenHolder h : new ArrayList<>(Screen.holders)) {
            for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) {
                c.surfaceCreated(h);
                c.surfaceChanged(h, PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
        }
    }

    /** Runs the main looper, with its clock, along with real time. */
    public static void run(long millis) {
        // At least one 10 ms step always runs, even for 0. For example, run(500) makes about 50
        // steps, or fewer when the steps themselves take time.
        long end = System.nanoTime() + millis * 1000000L;
        do {
            // Moves the looper clock 10 ms and runs what falls due, so posted delays advance at
            // the same pace as the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the run early.
                return;
            }
        } while (System.nanoTime() < end);
    }

    /** Runs the main looper until the condition holds, or fails after the time given. */
    public static void runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + millis * 1000000L;
        // The condition is checked before each 20 ms run, so a condition that already holds
        // returns without running the looper. The deadline is checked only after a false result.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out after " + millis + " ms");
            run(20);
        }
    }

    public static AlertDialog dialog() {
        // The latest dialog Robolectric recorded, which may already be dismissed. Callers check
        // isShowing when that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert dialog; "" when there is none or it shows progress. */
    public static String message() {
        AlertDialog d = dialog();
        // ProgressDialog is an AlertDialog subclass, so it is excluded here to report an empty
        // message.
        return d == null || d instanceof android.app.ProgressDialog ? ""
                : String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage());
    }

    /** The list inside a dialog's own view, such as the new-game settings. */
    public static ListView list(Dialog dialog) {
        // Works only for dialogs whose custom view contains ListView01.
        return (ListView) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getView()
                .findViewById(R.id.ListView01);
    }

    /** The text of every row, each row's text views joined by " / ". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is a new view from the adapter, so the text reflects the adapter's current
            // data rather than what was last drawn.
            android.view.ViewGroup row = (android.view.ViewGroup) a.getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            // Only direct TextView children count. For example, a label view and a value view give
            // "Landmass / Some".
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    if (sb.length() > 0)
                        sb.append(" / ");
                    sb.append(((TextView) row.getChildAt(j)).getText());
                }
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    public static void saveScreen(String name) throws Exception {
        // The path is relative to the working directory, so the target folder must already exist.
        File f = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 does not affect the output.
            Screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
