/*
 * Robolectric tests of what the app does on BOOT_COMPLETED against a local DeviceInfoServer. Each
 * test starts the server on a free port, points the endpoint URL property at it, and clears app
 * state left by earlier tests in the same JVM. boot() delivers the broadcast and then joins the
 * receiver's background threads, so assertions after it see finished work. The second test boots
 * three times: with the server unreachable, then reachable, then again, and checks the record and
 * the sent flag after each boot.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alrono.activations.CloudEndpointUtils;
import com.alrono.endpointserver.DeviceInfoServer;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceInfoServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHarness.setWifi(true);
        AppHarness.newProcess();
        // Port 0 lets the OS choose a free port; getRootUrl then reports the real address.
        server = new DeviceInfoServer(0);
        server.start();
        // This is set after start() so the actual port is known; every endpoint call the app makes
        // during the test goes here.
        System.setProperty(CloudEndpointUtils.ENDPOINT_URL, server.getRootUrl());
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
        server.stop();
        // Clearing the property keeps it from reaching later test classes that run in the same
        // JVM.
        System.clearProperty(CloudEndpointUtils.ENDPOINT_URL);
    }

    @Test
    public void bootWithoutRegistrationIdRegistersWithGcm() {
        boot();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), i.getComponent().getClassName());
        // The service runs synchronously here (create, handle, destroy), and that run is what
        // should write "reg".
        Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent().destroy();

        assertNotNull(app.getSharedPreferences("registration", 0).getString("reg", null));
    }

    @Test
    public void bootReportsTheGalleryVisitUntilTheServerHasIt() throws Exception {
        visitGallery();
        app.getSharedPreferences("registration", 0).edit().putString("reg", "reg-7").commit();
        String vendor = usage().getString(BootReceiver.DEVICE_VENDOR, null);
        // The server-side id is the registration id, three underscores, then the vendor recorded
        // by the gallery visit, e.g. "reg-7___" plus that vendor.
        String id = "reg-7___" + vendor;

        // server down: the record cannot be looked up or stored, nothing is marked sent
        String up = server.getRootUrl();
        // This port was bound and then released, so connections to it are refused while the first
        // boot runs.
        System.setProperty(CloudEndpointUtils.ENDPOINT_URL, closedPortUrl());
        boot();
        assertFalse(usage().getBoolean(BootReceiver.SENT_APPENGINE, false));

        System.setProperty(CloudEndpointUtils.ENDPOINT_URL, up);
        boot();
        GenericJson record = fetch(id);
        assertEquals(vendor, record.get("deviceVendor"));
        assertEquals(usage().getString(BootReceiver.TARGET_VENDOR, null), record.get("targetVendor"));
        assertEquals(usage().getString(BootReceiver.CONFIG, null), record.get("config"));
        // The record is on the server after this boot, but the test expects the sent flag only
        // after the following boot.
        assertFalse(usage().getBoolean(BootReceiver.SENT_APPENGINE, false));

        boot();
        assertTrue(usage().getBoolean(BootReceiver.SENT_APPENGINE, false));

        // Over all three boots, exactly one EasyTracker message may carry an "&ec=" entry equal to
        // the vendor followed by a comma.
        int vendorEvents = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            if (item.msg.contains("&ec=" + vendor + ",")) {
                vendorEvents++;
            }
        }
        assertEquals(1, vendorEvents);
    }

    /**
     * Connects the camera through the logo screen, then opens the gallery from the camera screen,
     * which pauses (and so leaves the shared player's surface) as on a device.
     */
    private void visitGallery() throws Exception {
        AppHarness.useSampleCamera(tmp.getRoot());
        Robolectric.buildActivity(StarterActivity.class).setup();
        AppHarness.settle();
        // Real time passes here for the app's own threads; settle() only sleeps 30 ms per round.
        AppHarness.sleep(1200);
        AppHarness.settle();
        ActivityController<VideoPlayerActivity> video =
                Robolectric.buildActivity(VideoPlayerActivity.class, AppHarness.nextStarted()).setup();
        AppHarness.settle();
        video.get().findViewById(com.alrono.ptpviewer.R.id.camera_gallery).performClick();
        video.pause();
        AppHarness.startNext(GalleryActivity.class);
        assertNotNull(usage().getString(BootReceiver.DEVICE_VENDOR, null));
    }

    /** Delivers BOOT_COMPLETED to the manifest's receiver and waits for its background work. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver's onReceive, which starts its background work.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in BootReceiver are awaited. Each gets up to 60
            // s, and one still alive after that fails the test.
            if (t.getClass().getEnclosingClass() == com.alrono.ptpviewer.BootReceiver.class) {
                try {
                    t.join(60000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                assertFalse(t.isAlive());
            }
        }
    }

    private SharedPreferences usage() {
        return app.getSharedPreferences(BootReceiver.USAGE, 0);
    }

    private GenericJson fetch(String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getRootUrl()
                + "deviceinfoendpoint/v1/deviceinfo/" + id).openConnection();
        // A 404 from the server makes getInputStream throw FileNotFoundException, which becomes
        // the assertion below.
        try (InputStream in = c.getInputStream()) {
            return new JacksonFactory().createJsonParser(in, StandardCharsets.UTF_8)
                    .parseAndClose(GenericJson.class);
        } catch (FileNotFoundException e) {
            throw new AssertionError("no record " + id + " on the server");
        }
    }

    private static String closedPortUrl() throws Exception {
        // The socket is bound to loopback with a backlog of 1 and closed when the try ends.
        // Nothing then listens on the returned port unless another socket takes it in the
        // meantime.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }
}
