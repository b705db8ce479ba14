/*
 * Opens the full-screen image viewer from a gallery tap and checks paging, showing and hiding the
 * controls, downloading the current page and deleting pages. Each test opens the sample camera in
 * a fresh app process, and openImage waits on the harness clock so the tapped page can load. shown
 * reports which file the pager's current page holds and whether its full image is loaded, which is
 * what most assertions compare.
 */
package com.alrono.hellatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.util.ImageLoaderTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File camera;

    @Before
    public void setUp() throws Exception {
        camera = AppHarness.useSampleCamera(tmp.getRoot());
        AppHarness.setWifi(true);
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        AppHarness.stopApp();
    }

    /** Opens the gallery and taps its thumbnail at pos. */
    private static ImageViewActivity openImage(int pos) {
        AbsListView grid = AppHarness.awaitThumbnails(AppHarness.openGallery());
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        // Takes the activity the gallery tap started, then advances 400 ms so the first page can
        // load before the test looks at it.
        ImageViewActivity v = AppHarness.startNext(ImageViewActivity.class);
        AppHarness.advance(400);
        return v;
    }

    /**
     * The page the pager shows: its file name, and whether its full image is loaded (shown, with
     * the page's loading spinner gone).
     */
    private static String shown(ImageViewActivity v) {
        ViewPager pager = (ViewPager) v.findViewById(R.id.image_pager);
        // ViewPager keeps neighbouring pages as children too, so the current page is found by
        // matching each loader's option id to the current item, not by child index. If no child
        // matches, null is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView iv = (ImageView) pager.getChildAt(i).findViewById(R.id.full_image);
            ImageLoaderTask.Options o = ((ImageLoaderTask) iv.getTag()).getOptions();
            if (o.id == pager.getCurrentItem()) {
                boolean loaded = iv.getDrawable() instanceof BitmapDrawable
                        && iv.getVisibility() == View.VISIBLE
                        && pager.getChildAt(i).findViewById(R.id.full_loading).getVisibility() == View.GONE;
                return o.cameraImageRef.getFileName() + (loaded ? "" : " (not loaded)");
            }
        }
        return null;
    }

    @Test
    public void opensOnTheTappedImageAndPages() {
        ImageViewActivity v = openImage(1);
        assertEquals("IMG_0002.JPG", shown(v));

        // From IMG_0002 the next button moves to IMG_0003; a second press stays there because it
        // is the last image. Two prev presses then reach IMG_0001.
        v.findViewById(R.id.image_next).performClick();
        AppHarness.advance(400);
        assertEquals("IMG_0003.JPG", shown(v));
        v.findViewById(R.id.image_next).performClick();
        AppHarness.advance(400);
        assertEquals("IMG_0003.JPG", shown(v));
        v.findViewById(R.id.image_prev).performClick();
        v.findViewById(R.id.image_prev).performClick();
        AppHarness.advance(400);
        assertEquals("IMG_0001.JPG", shown(v));
    }

    @Test
    public void aTapHidesAndShowsTheControls() {
        ImageViewActivity v = openImage(0);
        ViewPager pager = (ViewPager) v.findViewById(R.id.image_pager);
        View ctrls = v.findViewById(R.id.ctrls);

        View bar = v.findViewById(R.id.actionbar);

        // Each tap on the page toggles both the controls and the action bar, and 300 ms is given
        // for the change to finish.
        pager.getChildAt(0).performClick();
        AppHarness.advance(300);
        assertEquals(View.INVISIBLE, ctrls.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        pager.getChildAt(0).performClick();
        AppHarness.advance(300);
        assertEquals(View.VISIBLE, ctrls.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void downloadSavesThePage() throws Exception {
        ImageViewActivity v = openImage(2);

        v.findViewById(R.id.gal_download).performClick();
        AppHarness.settle();

        File dcim = PtpViewerApplication.getInstance().getDcimDir();
        assertEquals("Image downloaded to " + dcim.getAbsolutePath(), AppHarness.dialogMessage());
        assertArrayEquals(Files.readAllBytes(new File(camera, "DCIM/100MEDIA/IMG_0003.JPG").toPath()),
                Files.readAllBytes(new File(dcim, "IMG_0003.JPG").toPath()));
    }

    @Test
    public void deleteRemovesThePageAndTheLastOneClosesTheView() {
        // Removing IMG_0003 first leaves two images, so deleting twice empties the viewer.
        assertTrue(new File(camera, "DCIM/100MEDIA/IMG_0003.JPG").delete());
        ImageViewActivity v = openImage(0);

        v.findViewById(R.id.gal_mutisel).performClick();
        assertEquals("Delete this image?", AppHarness.dialogMessage());
        AppHarness.clickDialog(R.id.dialog_confirm);
        AppHarness.advance(400);
        assertFalse(new File(camera, "DCIM/100MEDIA/IMG_0001.JPG").exists());
        // After IMG_0001 is deleted, the pager shows the next image and stays open.
        assertEquals("IMG_0002.JPG", shown(v));
        assertFalse(v.isFinishing());

        v.findViewById(R.id.gal_mutisel).performClick();
        AppHarness.clickDialog(R.id.dialog_confirm);
        AppHarness.advance(400);
        assertFalse(new File(camera, "DCIM/100MEDIA/IMG_0002.JPG").exists());
        // Deleting the only remaining image shows a toast and closes the viewer.
        assertEquals("No more images", ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());
    }
}
