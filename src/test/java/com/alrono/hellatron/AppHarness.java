package com.alrono.hellatron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrono.config.VersionManager;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.Util;

/**
 * Plays the device around the app under test: the camera folder, the Wi-Fi state, the main
 * looper and the app's PTP task queue, and the activities the app starts.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Copies the sample camera (stubs/camera) to dir and points the camera stand-in at it. */
    public static File useSampleCamera(File dir) throws IOException {
        final Path src = Paths.get("stubs", "camera");
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = dir.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.setProperty("camera.dir", dir.getPath());
        return dir;
    }

    /** Sets the phone's Wi-Fi connected or not; returns its new state. */
    public static NetworkInfo setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        return wifi;
    }

    /** Runs the main looper and the PTP task queue until neither has work left. */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean queued = PtpViewerApplication.getInstance().getPtpQueueSize() > 0;
            drainPtp();
            sleep(30);
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            quiet = (!queued && idle) ? quiet + 1 : 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every PTP task queued so far has run. */
    public static void drainPtp() {
        try {
            PtpViewerApplication.getInstance().submitTask(new ProtocolTask<Object>(null, null,
                    ProtocolTask.ID_CODE, false) {
                @Override
                public void onRun() {
                }
            }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next activity the app asked Android to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next activity the app asked for, as Android would, and checks its class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent i = nextStarted();
        if (i == null || !expected.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + expected.getName() + ", got " + i);
        }
        T act = Robolectric.buildActivity(expected, i).setup().get();
        settle();
        return act;
    }

    /** Stops event polling and the pending exit checks of the app under test. */
    public static void stopApp() {
        PtpViewerApplication app = PtpViewerApplication.getInstance();
        if (app != null) {
            app.setProperStop(false);
            app.setExiting(true);
        }
    }

    /**
     * Clears what an earlier test left in this JVM, as a new app process starts clean: the player
     * has no surface, the player service is bound to this test's application, and the event
     * polling of an earlier app has ended (a poll goes on while the app is not exiting, and the
     * next one comes 1.5 s after the last), and the protocol object, which outlives a test, holds
     * no open session and nothing learnt from an earlier camera.
     */
    public static void newProcess() throws Exception {
        Util.getLibVlcInstance().detachSurface();
        AudioServiceController.getInstance().bindAudioService(RuntimeEnvironment.getApplication());
        PtpViewerApplication.getInstance().setExiting(true);
        sleep(1600);
        drainPtp();
        PtpProtocol ptp = PtpViewerApplication.getInstance().getPtpProtocol();
        ptp.deinitSdk();
        PtpProtocol fresh = new PtpProtocol();
        for (Field f : PtpProtocol.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(ptp, f.get(fresh));
            }
        }
    }

    /**
     * Launches the app (StarterActivity connects to the camera), then opens the gallery as the
     * camera screen does.
     */
    public static GalleryActivity openGallery() {
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        Intent i = new Intent(starter, VersionManager.getGallery());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
        settle();
        return gallery;
    }

    /** Runs the app until every visible thumbnail shows a loaded bitmap; fails if they do not come. */
    public static AbsListView awaitThumbnails(Activity gallery) {
        AbsListView grid = (AbsListView) gallery.findViewById(R.id.gallery);
        for (int n = 0; !thumbnailsLoaded(grid); n++) {
            if (n == 40) {
                throw new AssertionError("the thumbnails did not load");
            }
            settle();
        }
        return grid;
    }

    private static boolean thumbnailsLoaded(AbsListView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.gallery_image)).getDrawable();
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() < 2) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }

    /** The text of the latest dialog's message view. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        return ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString();
    }

    /** The text of a button of the latest dialog. */
    public static String dialogButton(int buttonId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(buttonId)).getText().toString();
    }

    /** Clicks a button of the latest dialog. */
    public static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        settle();
    }

    /**
     * 100 ms of the phone's time, kept to the real clock as on a phone: the main looper runs, 100
     * ms pass for the app's threads, then for the main looper's clock. Nothing waits on the PTP
     * queue.
     */
    public static void tick() {
        shadowOf(Looper.getMainLooper()).idle();
        sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets ms of time pass on the main looper's clock (delayed messages, animations), then settles. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }
}
