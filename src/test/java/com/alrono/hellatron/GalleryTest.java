/*
 * Drives the gallery screen through the app harness against a sample camera folder that has three
 * images and one video, and checks thumbnails, multi-select, delete and download. Each test starts
 * from a fresh app process with Wi-Fi on and stops the app afterwards, so no selection, cache or
 * dialog carries over between tests. The private helpers imitate gestures on the grid's cells and
 * call AppHarness.settle after each one, so the next assertion sees the gesture's effects. Cell
 * positions map to the camera files in order: 0 to 2 are IMG_0001 to IMG_0003, 3 is VID_0004.AVI.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrono.ptp.PtpProtocol;
import com.alrono.ptpviewer.CameraImageAdapter;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.util.ImageLoaderTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File camera;

    @Before
    public void setUp() throws Exception {
        // Keep the camera root so tests can check which files remain on the camera or compare
        // downloaded bytes against it.
        camera = AppHarness.useSampleCamera(tmp.getRoot());
        AppHarness.setWifi(true);
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    /**
     * Calls the grid's long-click listener directly, because that is what switches the gallery
     * into multi-select.
     */
    private static void longPress(AbsListView grid, int pos) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        AppHarness.settle();
    }

    private static void tap(AbsListView grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        AppHarness.settle();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHarness.settle();
    }

    /**
     * A cell counts as selected when its gallery_selected overlay is visible; this reads the view
     * only, not any selection state in the adapter.
     */
    private static boolean selected(AbsListView grid, int pos) {
        return grid.getChildAt(pos).findViewById(R.id.gallery_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithTheCamerasFilesAsThumbnailsAndMarksVideos() {
        AbsListView grid = AppHarness.awaitThumbnails(AppHarness.openGallery());

        // The sample camera has four files, and only position 3, the AVI, shows the video marker.
        assertEquals(4, grid.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            int video = grid.getChildAt(i).findViewById(R.id.gallery_video).getVisibility();
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, video);
        }
    }

    @Test
    public void aCellFirstBoundPastTheEndShowsAFileWhenReused() {
        AbsListView grid = AppHarness.awaitThumbnails(AppHarness.openGallery());
        Adapter adapter = grid.getAdapter();

        // Binding position getCount() is one past the last file; reusing that cell for position 0
        // must replace its loader tag with the one for IMG_0001.JPG.
        View cell = adapter.getView(adapter.getCount(), null, grid);
        adapter.getView(0, cell, grid);

        ImageLoaderTask loader = (ImageLoaderTask) cell.findViewById(R.id.gallery_image).getTag();
        assertEquals("IMG_0001.JPG", loader.getOptions().cameraImageRef.getFileName());
    }

    @Test
    public void aLoadWhoseCameraRetrievalIsDroppedEnds() {
        GalleryActivity g = AppHarness.openGallery();
        AppHarness.awaitThumbnails(g);
        // back on the camera screen the gallery's retrievals are dropped from the PTP queue
        PtpProtocol ptp = PtpViewerApplication.getInstance().getPtpProtocol();
        // Switching the protocol to camera mode drops the gallery's queued retrievals, so a loader
        // started after this cannot get its file.
        ptp.setSwitchMode(g, g, PtpProtocol.MODE_CAMERA);
        AppHarness.settle();

        ImageLoaderTask.Options o = new ImageLoaderTask.Options(ImageLoaderTask.Options.TYPE_CAMERA);
        o.cameraImageRef = CameraImageAdapter.getImageList().get(0);
        o.cameraAct = g;
        o.cameraListener = g;
        o.ptp = ptp;
        o.srcFile = PtpViewerApplication.getCacheSourceFile(o.cameraImageRef, false);
        ImageLoaderTask loader = new ImageLoaderTask(new ImageView(g), o);
        loader.execute();
        // Settle at most 20 times, stopping early once the loader reports an exception; the test
        // fails if it never ends with one.
        for (int i = 0; i < 20 && loader.getException() == null; i++) {
            AppHarness.settle();
        }
        assertNotNull(loader.getException());
    }

    @Test
    public void tapOnAVideoSaysNotSupported() {
        AbsListView grid = AppHarness.awaitThumbnails(AppHarness.openGallery());

        // Position 3 is the video, which opens no viewer and only shows a toast.
        tap(grid, 3);

        assertEquals("Viewing videos is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressStartsMultiSelectAndBackLeavesIt() {
        GalleryActivity g = AppHarness.openGallery();
        AbsListView grid = AppHarness.awaitThumbnails(g);

        longPress(grid, 1);
        assertTrue(selected(grid, 1));
        tap(grid, 2);
        assertTrue(selected(grid, 2));

        // The first back only leaves multi-select and clears both marks, and a later plain tap
        // does not select. The second back, with no selection mode, finishes the activity.
        back(g);
        assertFalse(g.isFinishing());
        assertFalse(selected(grid, 1) || selected(grid, 2));
        tap(grid, 1);
        assertFalse(selected(grid, 1));
        back(g);
        assertTrue(g.isFinishing());
    }

    @Test
    public void withNothingSelectedDeleteAndDownloadSayNoFileSelected() {
        GalleryActivity g = AppHarness.openGallery();
        AbsListView grid = AppHarness.awaitThumbnails(g);
        // Selecting and then deselecting cell 0 leaves multi-select active with an empty
        // selection.
        longPress(grid, 0);
        tap(grid, 0);

        g.findViewById(R.id.gal_download).performClick();
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // gal_mutisel is the delete button, as the confirmation dialog in the next test shows.
        g.findViewById(R.id.gal_mutisel).performClick();
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOfTheSelectionRemovesTheFilesFromCameraAndGrid() {
        GalleryActivity g = AppHarness.openGallery();
        AbsListView grid = AppHarness.awaitThumbnails(g);
        longPress(grid, 0);
        // Selects positions 0 and 3, that is IMG_0001.JPG and VID_0004.AVI, so the count in the
        // prompt is 2.
        tap(grid, 3);

        g.findViewById(R.id.gal_mutisel).performClick();
        assertEquals("Delete 2 selected file(s)?", AppHarness.dialogMessage());
        AppHarness.clickDialog(R.id.dialog_confirm);

        File dir = new File(camera, "DCIM/100MEDIA");
        assertFalse(new File(dir, "IMG_0001.JPG").exists() || new File(dir, "VID_0004.AVI").exists());
        assertTrue(new File(dir, "IMG_0002.JPG").exists());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void downloadOfAllCopiesImagesAndFetchesTheVideoByFtpWithProgress() throws Exception {
        GalleryActivity g = AppHarness.openGallery();
        AppHarness.awaitThumbnails(g);

        // Outside multi-select, download acts on every file, so the prompt counts all four.
        g.findViewById(R.id.gal_download).performClick();
        assertEquals("Download 4 file(s)? This takes about 1 minute(s).", AppHarness.dialogMessage());
        AppHarness.clickDialog(R.id.dialog_confirm);
        AppHarness.settle();

        File dcim = PtpViewerApplication.getInstance().getDcimDir();
        assertEquals("4 file(s) downloaded to " + dcim.getAbsolutePath(), AppHarness.dialogMessage());
        for (String name : new String[] {"IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "VID_0004.AVI"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(camera, "DCIM/100MEDIA/" + name).toPath()),
                    Files.readAllBytes(new File(dcim, name).toPath()));
        }
        List<String> stored = new ArrayList<String>();
        ShadowContentResolver media = shadowOf(g.getContentResolver());
        for (ShadowContentResolver.InsertStatement s : media.getInsertStatements()) {
            String path = s.getContentValues().getAsString(MediaStore.MediaColumns.DATA);
            stored.add(s.getUri() + " " + new File(path).getName());
        }
        String images = "content://media/external/images/media ";
        // Images are registered under the images media URI and the video under the video URI, in
        // camera order.
        assertEquals(Arrays.asList(images + "IMG_0001.JPG", images + "IMG_0002.JPG", images + "IMG_0003.JPG",
                "content://media/external/video/media VID_0004.AVI"), stored);
        // the progress dialog counted the files and showed the video's transfer in KiB
        Dialog progress = null;
        // Keeps the last shown dialog that holds the second progress bar.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d.findViewById(R.id.dialog_progress_2) != null ? d : progress;
        }
        TextView text = (TextView) progress.findViewById(R.id.dialog_msg);
        assertEquals("Downloading 4 of 4\u2026", text.getText().toString());
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.dialog_progress_2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Integer division gives 6452 / 1024 = 6, so the bar's maximum is 6.
        assertEquals(6452 / 1024, bar.getMax());
    }

    @Test
    public void downloadOfTheSelectionCopiesOnlyIt() throws Exception {
        GalleryActivity g = AppHarness.openGallery();
        AbsListView grid = AppHarness.awaitThumbnails(g);
        // The long press selects only position 1, IMG_0002.JPG, so the DCIM folder ends with that
        // single file.
        longPress(grid, 1);

        g.findViewById(R.id.gal_download).performClick();
        AppHarness.clickDialog(R.id.dialog_confirm);
        AppHarness.settle();

        File dcim = PtpViewerApplication.getInstance().getDcimDir();
        assertEquals("1 file(s) downloaded to " + dcim.getAbsolutePath(), AppHarness.dialogMessage());
        assertEquals(Arrays.asList("IMG_0002.JPG"), Arrays.asList(dcim.list()));
    }
}
