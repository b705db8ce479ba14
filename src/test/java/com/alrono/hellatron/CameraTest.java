/*
 * Calls PtpProtocol directly against a copy of the sample camera and checks results, values read
 * from the camera, files on the card and events. Host, a StarterActivity subclass, is both the
 * context and the result listener for every call. Each test calls connect(), which builds Host so
 * the logo screen's own connect runs, then takes the application's PtpProtocol and attaches the
 * Events listener. Results are recorded as "<id> ok" or "<id> <failure>" and filtered by id, and
 * listener callbacks go into events as strings. Each PTP call is followed by AppHarness.settle()
 * so queued work finishes before asserting.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrono.ptp.FileRef;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptp.Utils;
import com.alrono.ptpviewer.CameraImageAdapter;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.util.ImageLoaderTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera jobs as the app runs them: the logo screen connects, and PtpProtocol / FileWalker
 * work the simulated camera on the app's PTP queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * media is the card folder inside the copy, where captures and recordings land.
     */
    private File camera, media;
    private Host host;
    private PtpProtocol ptp;
    /**
     * A CopyOnWriteArrayList because callbacks can add entries from other threads while the test
     * reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final Events listener = new Events();

    /**
     * The logo screen, noting each PTP result it is handed (and a failure handed to it off the UI
     * thread) before handling it as usual.
     */
    public static class Host extends StarterActivity {
        /**
         * Thread-safe for the same reason: onFailed can run off the UI thread, as its suffix
         * records.
         */
        final List<String> results = new CopyOnWriteArrayList<String>();

        @Override
        public void onSucceeded(int type, int id, Object result) {
            // The "<id> " prefix is what results(int) filters on.
            results.add(id + " ok");
            super.onSucceeded(type, id, result);
        }

        @Override
        public void onFailed(int type, int id, String failure) {
            // The failure text may be null, which shows as "0 null". The suffix makes an
            // exact-string check fail when a failure arrives off the UI thread.
            results.add(id + " " + failure + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (worker thread)"));
            super.onFailed(type, id, failure);
        }
    }

    @Before
    public void setUp() throws Exception {
        camera = AppHarness.useSampleCamera(tmp.newFolder("camera"));
        media = new File(camera, "DCIM/100MEDIA");
        AppHarness.setWifi(true);
        // Each test starts in a new process with wifi on. Connecting is left to connect(), so a
        // test can first edit config.txt or set properties.
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
        System.clearProperty("camera.capacity");
        System.clearProperty("camera.ftp.rate");
    }

    private void connect() {
        // setup() runs the logo screen's lifecycle, which connects, and settle lets that queued
        // PTP work finish.
        host = Robolectric.buildActivity(Host.class).setup().get();
        AppHarness.settle();
        ptp = PtpViewerApplication.getInstance().getPtpProtocol();
        // The listener is set after connecting; events that are still pending, such as the startup
        // battery report, reach it on a later poll.
        ptp.setEventListener(listener);
    }

    /** The gallery's start: share mode, then the walk of the card into the adapter. */
    private List<FileRef> traverse() {
        // Share mode is set before the walk. The static adapter list is copied so a later
        // traversal cannot change what the test holds.
        ptp.setSwitchMode(host, host, PtpProtocol.MODE_SHARE);
        ptp.traverseFolders(host, host, false, true);
        AppHarness.settle();
        return new ArrayList<FileRef>(CameraImageAdapter.getImageList());
    }

    private void checkEvents() {
        // Events are polled: checkEvent asks the camera once, and the listener callbacks arrive
        // during the settle.
        ptp.checkEvent(host, host);
        AppHarness.settle();
    }

    /** The results the host was handed for one kind of task. */
    private List<String> results(int id) {
        List<String> out = new ArrayList<String>();
        for (String r : host.results) {
            // The prefix includes the trailing space, so results(1) does not pick up "10 ok".
            if (r.startsWith(id + " ")) {
                out.add(r);
            }
        }
        return out;
    }

    private static void waitFor(List<String> calls, String call) {
        // Waits up to 100 × 50 ms without asserting; callers assert afterwards, so a timeout shows
        // up as a failed assertion.
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            AppHarness.sleep(50);
        }
    }

    /** Replaces the camera's config.txt line of the widget label by line, or drops it (null). */
    private void setConfig(String label, String line) throws IOException {
        Path config = new File(camera, "config.txt").toPath();
        List<String> lines = new ArrayList<String>();
        for (String l : Files.readAllLines(config)) {
            // Matches the label only between "| " and " |". A null line drops that widget from the
            // camera entirely.
            if (!l.contains("| " + label + " |")) {
                lines.add(l);
            } else if (line != null) {
                lines.add(line);
            }
        }
        Files.write(config, lines);
    }

    private List<String> names(File dir) {
        String[] names = dir.list();
        // Sorted because File.list gives no order, which lets the test compare against the
        // traversal's order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void connectGivesTheCamerasNameFirmwareAndSettings() {
        connect();
        assertTrue(ptp.isConnected());
        // Exactly one connect result, task id 0, and it succeeded.
        assertEquals(Arrays.asList("0 ok"), results(0));
        assertEquals("SimCam S1", ptp.getProductName());
        assertEquals("1.0.4", ptp.getFwVersion());
        assertEquals(0xFF, ptp.getCustomerId());
        assertEquals(1, ptp.getCustomerIdDetail());
        assertEquals(PtpProtocol.SUPPORT_BOTH, ptp.getSupportedMode());
        assertEquals(PtpProtocol.MODE_CAMERA, ptp.getDefaultMode());

        assertTrue(ptp.supportFlashAuto() && ptp.supportFlashOff() && ptp.supportFlashOn() && ptp.supportFlashRedEye());
        assertEquals(PtpProtocol.FLASH_OFF, ptp.getCurrentFlashMode());
        assertArrayEquals(new String[] {"Off", "2s", "5s", "10s"}, ptp.getTimerModesStr());
        assertArrayEquals(new String[] {"10M", "5M", "2M", "VGA"}, ptp.getImageSizeStr());
        assertEquals("5M", ptp.getCurrentImageSizeNoDetail());
        assertEquals(4, ptp.getVideoSize().length);
        assertEquals("FHD", ptp.getCurrentVideoSizeNoFps());
        assertEquals(10, ptp.getZoom());
        assertEquals(30, ptp.getMaxZoom());
        assertTrue(ptp.supportCarMode() && ptp.supportSlowMotion());

        // every choice the camera offers is one of the app's listed values, current values included
        Resources res = host.getResources();
        // Each camera choice list must equal the app's resource array element for element.
        assertArrayEquals(res.getStringArray(R.array.setting_power_supply_list), ptp.getPowerStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_awb_list), ptp.getAwbStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_cap_timescape_interval_list),
                ptp.getCaptureTimelapseIntervalStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_cap_timescape_duration_list),
                ptp.getCaptureTimelapseDurationStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_burst_list), ptp.getBurstStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_burst_interval_list), ptp.getBurstIntervalStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_vid_timescape_interval_list),
                ptp.getVideoTimelapseIntervalStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_vid_timescape_duration_list),
                ptp.getVideoTimelapseDurationStrArray());
        assertArrayEquals(res.getStringArray(R.array.setting_datestamp_list), ptp.getDateStampStrArray());
        // Current values in this order: power, white balance, photo time-lapse interval, burst,
        // burst interval, video time-lapse interval, video time-lapse duration, date stamp.
        assertEquals(Arrays.asList("Off", "Auto", "Off", "Off", "0.1 s", "Off", "Unlimited", "Off"),
                Arrays.asList(ptp.getPowerStr(), ptp.getAwbStr(), ptp.getCaptureTimelapseIntervalStr(),
                        ptp.getBurstStr(), ptp.getBurstIntervalStr(), ptp.getVideoTimelapseIntervalStr(),
                        ptp.getVideoTimelapseDurationStr(), ptp.getDateStampStr()));
    }

    @Test
    public void traverseListsTheCardsFilesWithSizesAndKinds() {
        connect();
        List<FileRef> refs = traverse();
        assertEquals(names(media).size(), ptp.getImageAdapter().getCount());
        List<String> listed = new ArrayList<String>();
        for (FileRef ref : refs) {
            // Dropping the first component of the source path leaves a path that resolves inside
            // the camera folder.
            File f = new File(camera, Utils.removeFirstDir(ref.getSrcPath()));
            listed.add(f.getName());
            assertEquals(media, f.getParentFile());
            assertEquals(f.length(), ref.getSize());
            // Times are kept to whole seconds: 1234567 ms is expected as 1234000.
            assertEquals(f.lastModified() / 1000 * 1000, ref.getModifiedTime());
            boolean photo = f.getName().endsWith(".JPG");
            assertEquals(photo, ref.isImage());
            // a photo is its own preview, a video's preview is its first frame
            assertTrue(photo ? ref.getPreviewSize() == f.length() : ref.getPreviewSize() > 0 && ref.getPreviewSize() < f.length());
        }
        // The traversal lists the card in sorted name order.
        assertEquals(names(media), listed);
    }

    @Test
    public void aFileWithoutAnExtensionIsListedToo() throws IOException {
        // A two-byte file named NOTES must be listed by name like the rest.
        Files.write(new File(media, "NOTES").toPath(), new byte[] {1, 2});
        connect();
        List<String> listed = new ArrayList<String>();
        for (FileRef ref : traverse()) {
            listed.add(ref.getFileName());
        }
        assertEquals(names(media), listed);
    }

    @Test
    public void theTimelapseNumberPositionCountsOnlyTheOfferedChoices() throws IOException {
        // the camera offers 10, then 200 to Unlimited photos; its value 5 is 200, the second offered
        setConfig("Timelapse Number", "menu | Timelapse Number | 5 | 1;5;6;7;8");
        connect();
        assertEquals("200", ptp.getCaptureTimelapseDurationStr());
        // The position is counted among the offered choices only, not taken from the raw value 5.
        assertEquals(1, ptp.getCaptureTimelapseDuration());
    }

    @Test
    public void captureAddsAPhotoAndReportsCaptureComplete() throws IOException {
        connect();
        // Capture results carry id 6; the added-file and completed events come only through the
        // poll in checkEvents.
        ptp.captureImage(host, host);
        AppHarness.settle();
        checkEvents();
        assertEquals(Arrays.asList("6 ok"), results(6));
        File photo = new File(media, "IMG_0005.JPG");
        // The new photo is a byte copy of sensor.jpg. Its number 5 follows the sample card's last
        // file, VID_0004.AVI.
        assertArrayEquals(Files.readAllBytes(new File(camera, "sensor.jpg").toPath()), Files.readAllBytes(photo.toPath()));
        // the battery level the camera reported when it started, then the capture's events
        List<String> reported = new ArrayList<String>();
        for (String e : events) {
            // Storage updates are filtered out here, but the last event must be one that carries
            // the current free-image count.
            if (!e.startsWith("storage ")) {
                reported.add(e);
            }
        }
        assertEquals(Arrays.asList("card " + PtpProtocol.PARAM_BATTERY + " 3", "fileAdded", "captureCompleted"), reported);
        assertEquals("storage " + ptp.getFreeImages(), events.get(events.size() - 1));
    }

    @Test
    public void captureWorksOnACameraWithoutASelfTimer() throws IOException {
        setConfig("Capture Delay", null);
        // Without the Capture Delay line the camera offers no timer, and capture must still
        // succeed.
        connect();
        assertFalse(ptp.supportTimer());
        ptp.captureImage(host, host);
        AppHarness.settle();
        assertEquals(Arrays.asList("6 ok"), results(6));
    }

    @Test
    public void deleteRemovesTheFile() {
        connect();
        // Index 1 of the sorted listing of four files is IMG_0002.JPG; three remain after the
        // delete.
        FileRef ref = traverse().get(1);
        ptp.deleteFiles(host, host, new FileRef[] {ref});
        AppHarness.settle();
        assertEquals(Arrays.asList("8 ok"), results(8));
        assertFalse(new File(media, ref.getFileName()).exists());
        assertEquals(3, traverse().size());
    }

    @Test
    public void missingCameraFolderFailsTheConnect() {
        // This folder does not exist, so the connect fails with null failure text and the timeout
        // dialog shows.
        System.setProperty("camera.dir", new File(tmp.getRoot(), "absent").getPath());
        connect();
        assertFalse(ptp.isConnected());
        assertEquals(Arrays.asList("0 null"), results(0));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(host.getString(R.string.dialog_timeout),
                ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString());
        // the live stream it asks for next fails too, and the failure reaches it on the UI thread
        assertEquals(Arrays.asList("100 cannot open rtsp://192.168.1.1/MJPG?W=640&H=360&Q=50&BR=3000000"),
                results(100));
    }

    @Test
    public void burstCaptureMakesThatManyPhotos() {
        connect();
        // Burst index 1 gives "3 photos", so one capture adds IMG_0005 to IMG_0007. Photo and
        // video numbers share one counter, following VID_0004.
        ptp.configBurst(host, 1);
        AppHarness.settle();
        assertEquals("3 photos", ptp.getBurstStr());
        ptp.captureImage(host, host);
        AppHarness.settle();
        assertEquals(Arrays.asList("IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "IMG_0005.JPG", "IMG_0006.JPG",
                "IMG_0007.JPG", "VID_0004.AVI"), names(media));
    }

    @Test
    public void storageFollowsTheCapacityAndAFullCardStopsCapture() throws IOException {
        long used = 0;
        for (File f : media.listFiles()) {
            used += f.length();
        }
        long photo = new File(camera, "sensor.jpg").length();
        // Free space is one photo plus 4096 bytes. That gives 1 free image and (photo + 4096) /
        // 1024 KB, for example 104096 bytes gives 101 KB.
        System.setProperty("camera.capacity", String.valueOf(used + photo + 4096));
        connect();
        ptp.updateStorage(host, host);
        AppHarness.settle();
        assertEquals(1, ptp.getFreeImages());
        assertEquals((photo + 4096) / 1024, ptp.getFreeKb());

        ptp.captureImage(host, host);
        AppHarness.settle();
        ptp.captureImage(host, host);
        AppHarness.settle();
        // The first capture fits and the second is refused, leaving the four sample files plus
        // one.
        assertEquals(Arrays.asList("6 ok", "6 " + PtpProtocol.FAILED_NOT_ENOUGH_SPACE), results(6));
        assertEquals(5, names(media).size());

        // formatting empties the card and reports it once the camera says its storage changed
        ptp.formatSd(host, host, listener, new AtomicBoolean(), new AtomicBoolean());
        AppHarness.settle();
        // The formatted event arrives only through the poll. Afterwards the card folder is gone
        // and free KB equals the whole capacity / 1024.
        checkEvents();
        assertTrue(events.contains("formatted"));
        assertFalse(media.exists());
        assertEquals((used + photo + 4096) / 1024, ptp.getFreeKb());
    }

    @Test
    public void recordingThroughTheSwitchModeWritesAVideo() throws IOException {
        connect();
        // as the camera screen does before its stream plays
        PtpViewerApplication.getInstance().getRtspProtocol().init(host);
        SurfaceView surface = new SurfaceView(host);
        // true starts recording and false stops it; each returns result id 12, and the new
        // VID_0005.AVI must start with the RIFF header.
        ptp.setVideoMode(host, host, surface, true);
        AppHarness.settle();
        ptp.setVideoMode(host, host, surface, false);
        AppHarness.settle();
        assertEquals(Arrays.asList("12 ok", "12 ok"), results(12));
        byte[] video = Files.readAllBytes(new File(media, "VID_0005.AVI").toPath());
        assertEquals("RIFF", new String(video, 0, 4, "US-ASCII"));
        assertTrue(events.contains("fileAdded"));
    }

    @Test
    public void ftpDownloadCopiesTheVideoAndAnAbortStopsIt() throws Exception {
        connect();
        // Index 3 of the sorted listing is VID_0004.AVI. Loaded hears "displayed" once the copy is
        // complete.
        FileRef sample = traverse().get(3);
        File local = tmp.newFile("local.avi");
        Loaded loaded = new Loaded();
        ptp.retrieveVideo(host, host, host, loaded, sample, local, true, 60000);
        AppHarness.settle();
        waitFor(loaded.calls, "displayed");
        assertEquals(Arrays.asList("displayed"), loaded.calls);
        assertArrayEquals(Files.readAllBytes(new File(media, sample.getFileName()).toPath()),
                Files.readAllBytes(local.toPath()));

        // a long video over a slow link, aborted midway
        Files.write(new File(media, "VID_0005.AVI").toPath(), new byte[1 << 20]);
        // The property slows the transfer so that a 1 MiB file is still downloading after 500 ms.
        System.setProperty("camera.ftp.rate", "128");
        // Index 4 is the VID_0005.AVI just written.
        FileRef video = traverse().get(4);
        File target = tmp.newFile("big.avi");
        Loaded aborted = new Loaded();
        ptp.retrieveVideo(host, host, host, aborted, video, target, true, 60000);
        AppHarness.settle();
        AppHarness.sleep(500);
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        // The reported progress must lie strictly between 0 and the file size, showing that the
        // download was caught midway.
        ptp.updateDownloadProgress(host, host, new OnResultListener<Object>() {
            @Override
            public void onSucceeded(int type, int id, Object result) {
                progress.add((Long) result);
            }

            @Override
            public void onFailed(int type, int id, String failure) {
            }
        });
        // The abort must call back "canceled" and delete the partial target file.
        ptp.abortVideo(host, host, aborted, host, video, target);
        AppHarness.settle();
        waitFor(aborted.calls, "canceled");
        assertTrue(progress.get(0) > 0 && progress.get(0) < video.getSize());
        assertTrue(aborted.calls.contains("canceled"));
        assertFalse(target.exists());
    }

    /**
     * Records display and cancel callbacks, which waitFor polls from the test thread.
     */
    private static class Loaded implements ImageLoaderTask.ImageDisplayedListener {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        @Override
        public void onImageDisplayed(ImageView v) {
            calls.add("displayed");
        }

        @Override
        public void onImageCanceled(ImageView v) {
            calls.add("canceled");
        }
    }

    /**
     * Turns listener callbacks into strings in events; the empty methods record nothing and no
     * test here checks them.
     */
    private class Events implements PtpProtocol.EventListener {
        public void onRecordingStopped() {
            events.add("recordingStopped");
        }

        public void onFormatted() {
            events.add("formatted");
        }

        public void updateStorage(long freeImages, long freeKb, int freeMin) {
            // Only the free-image count is kept; the capture test compares the last entry to
            // getFreeImages().
            events.add("storage " + freeImages);
        }

        public void updateStorageStatus(boolean hasSpaceLeft) {
        }

        public void updateCardInfo(long para1, int para2) {
            // The capture test expects "card", PARAM_BATTERY and level 3 from the camera's startup
            // report.
            events.add("card " + para1 + " " + para2);
        }

        public void onTimedOut() {
        }

        public void onTimelapseStarted() {
        }

        public void onTimelapseStopped() {
        }

        public void onTimelapseTerminated() {
        }

        public void onContinuousCaptureStopped() {
        }

        public void onCaptureCompleted() {
            events.add("captureCompleted");
        }

        public void onFolderAdded() {
        }

        public void onFileAdded() {
            events.add("fileAdded");
        }

        public void onUnknown() {
        }
    }
}
