/*
 * Grid adapter that shows camera files held in one process-wide synchronized list, locking that
 * list for every read and change. getView inflates a layout chosen by the LD or I3 customization
 * and keeps per-cell state in a ThumbnailData tag. It reuses recycled cells when they already show
 * the same file and otherwise starts an ImageLoaderTask for the thumbnail. setup must run before
 * the first getView, since it supplies the activity, inflater and cell size.
 */
package com.alrono.ptpviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrono.config.GlobalConfig;
import com.alrono.ptp.FileRef;
import com.alrono.util.ImageLoaderTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter for loading camera images
 */
public class CameraImageAdapter extends BaseAdapter {

    /**
     * Static, so all adapter instances and the static helpers share one list; compound operations
     * also lock it explicitly.
     */
    private static final List<FileRef> imgList = Collections
            .synchronizedList(new LinkedList<FileRef>());
    /**
     * 12-hour clock with an AM/PM marker; SimpleDateFormat is not thread-safe, so one instance per
     * adapter is used only from getView.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mma");
    /**
     * Reused by getDownloadTime and reset at the start of each call.
     */
    private final StringBuilder sb = new StringBuilder();
    private LayoutInflater inflater;
    private GalleryActivity act;
    private File cacheDir;
    private int height;
    private int width;

    /**
     * Returns the shared list itself, so callers that iterate it must lock imgList as well.
     */
    public static List<FileRef> getImageList() {
        synchronized (imgList) {
            return imgList;
        }
    }

    public static void clear() {
        synchronized (imgList) {
            imgList.clear();
        }
    }

    public static void delete(final FileRef ir) {
        synchronized (imgList) {
            imgList.remove(ir);
        }
    }

    public void setup(final GalleryActivity act,final File cacheDir,final int width, final int height
    ) {
        synchronized (imgList) {
            this.act = act;
            this.cacheDir = cacheDir;
            this.width = width;
            this.height = height;
            inflater = (LayoutInflater) this.act
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public int getCount() {
        synchronized (imgList) {
            return imgList.size();
        }
    }

    /**
     * Returns null past the end instead of throwing, since the list may shrink between getCount
     * and this call.
     */
    public Object getItem(int pos) {
        synchronized (imgList) {
            return pos >= imgList.size() ? null : imgList.get(pos);
        }
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        final ViewGroup cell;
        synchronized (imgList) {
            final FileRef ir;
            final String key;
            final boolean outOfRange;
            if (imgList.size() <= pos) {
                ir = null;
                key = null;
                outOfRange = true;
            } else {
                ir = imgList.get(pos);
                key = ir.getFileName();
                outOfRange = false;
            }
            // Video icon is not shown for I3 unless LD is also customized
            final GalleryActivity.ThumbnailData data;
            // The video icon is handled unless only I3 is customized: I3 alone gives false; LD,
            // with or without I3, gives true; neither gives true.
            final boolean enabled = !GlobalConfig.isCustomizeI3() || GlobalConfig.isCustomizeLD();
            if (convertView == null) {
                // Layout priority is LD, then I3, then the default.
                int res = R.layout.item_gallery;
                if (GlobalConfig.isCustomizeLD()) {
                    res = R.layout.ld_item_gallery;
                } else if (GlobalConfig.isCustomizeI3()) {
                    res = R.layout.i3_item_gallery;
                }
                cell = (ViewGroup) inflater.inflate(res, null);
                data = new GalleryActivity.ThumbnailData();
                data.img = (ImageView) cell.findViewById(R.id.gallery_image);
                data.selected = (ImageView) cell.findViewById(R.id.gallery_selected);
                // data.video stays null when the icon is disabled, so each use below is guarded by
                // enabled.
                if (enabled) {
                    data.video = (ImageView) cell.findViewById(R.id.gallery_video);
                }

                cell.setTag(data);
            } else {
                cell = (ViewGroup) convertView;
                final GalleryActivity.ThumbnailData o = (GalleryActivity.ThumbnailData) cell.getTag();
                // A recycled cell with nothing to show has its video icon hidden and is returned
                // without loading.
                if (outOfRange || o == null || key == null) {
                    if (enabled) {
                        o.video.setVisibility(View.GONE);
                    }
                    return cell;
                } else if (key.equals(o.key)) {
                    act.updateSelectionStatus(cell, pos, o);
                    return cell; // Reduce I/O if the same cell position changed
                } else if (o.loader != null) {
                    o.loader.cancel(true);
                    o.loader = null;
                }
                data = o;
            }

            data.key = key;
            data.ir = ir;
            // Out-of-range fresh cells keep a null key and file and get no content or load.
            if (!outOfRange) {
                act.updateSelectionStatus(cell, pos, data);
                if (enabled) {
                    data.video.setVisibility(ir.isImage() ? View.GONE : View.VISIBLE);
                }

                // LD cells show timestamp, size and download estimate and keep their layout size;
                // the other layouts get the fixed width and height from setup.
                if (GlobalConfig.isCustomizeLD()) {
                    data.timestamp = (TextView) cell.findViewById(R.id.gallery_timestamp);
                    final long modifiedTime = ir.getModifiedTime();
                    data.timestamp.setText(dateFormat.format(modifiedTime));

                    data.filesize = (TextView) cell.findViewById(R.id.gallery_filesize);
                    // Size in MiB with one decimal, e.g. 3145728 bytes gives "3.0", which replaces
                    // "$1" in the string; the default locale may use a comma.
                    data.filesize.setText(act
                            .getString(R.string.ld_filesize)
                            .replace("$1",
                                    String.format("%.1f",
                                            (ir.getSize() / 1024.0f / 1024.0f))));
                    data.downloadTime = (TextView) cell.findViewById(R.id.gallery_download_time);
                    data.downloadTime.setText(getDownloadTime(ir));
                } else {
                    cell.setLayoutParams(new AbsListView.LayoutParams(width, height));
                }
                // Clears any previous thumbnail before the asynchronous load fills it in.
                data.img.setImageResource(R.drawable.transparent);

                data.idx = pos;
                loadImage(act, pos, data);
            }
        }
        return cell;
    }

    /**
     * Size divided by ASSUMED_DOWNLOAD_SPEED gives seconds, counted as half-minutes and rounded to
     * whole minutes: 100 s gives 3 half-minutes and (1+3)/2 = 2 min; 45 s gives 1; 20 s gives 0,
     * shown as " < 1".
     */
    private String getDownloadTime(FileRef ir) {
        // Estimate the download time in minutes from the file size
        final long downloadSeconds = ir.getSize() / GlobalConfig.ASSUMED_DOWNLOAD_SPEED;
        final long halfMinutes = downloadSeconds / 30;
        final long downloadMinutes = (1 + halfMinutes) / 2; // Ignore seconds, good enough
        String str;
        if (downloadMinutes == 0) {
            str = " < 1";
        } else {
            str = Long.toString(downloadMinutes);
        }
        sb.setLength(0);
        sb.append(act.getString(R.string.ld_download_time));
        sb.append(" ");
        sb.append(str);
        sb.append(" ");
        sb.append(act.getString(R.string.ld_download_time_min));
        return sb.toString();
    }

    /**
     * Cancels any earlier loader, then configures an uncached camera thumbnail of at most 256 px
     * for this index. The loader is tagged on the image view and stored in the cell data. It runs
     * only when shouldExecute allows it and there is thumbnail space; otherwise the activity shows
     * a space warning. srcFile is recorded either way.
     */
    static void loadImage(GalleryActivity act, int idx, GalleryActivity.ThumbnailData data) {
        if (data.loader != null) {
            data.loader.cancel(true);
            data.loader = null;
        }
        // No need to cache during camera preview
        final ImageLoaderTask.Options options = new ImageLoaderTask.Options(ImageLoaderTask.Options.TYPE_CAMERA);
        options.id = idx;
        options.cache = false;
        options.cameraImageRef = data.ir;
        options.cameraThumbnail = true;
        options.maxSize = 256;
        options.cameraAct = act;
        options.cameraListener = act;
        options.ptp = act.ptp;
        options.srcFile = PtpViewerApplication.getCacheSourceFile(data.ir, true);
        final ImageLoaderTask loader = new ImageLoaderTask(data.img, options, data);
        data.img.setTag(loader);
        data.loader = loader;
        if (loader.shouldExecute()) {
            if (loader.hasEnoughThumbnailSpace()) {
                loader.execute();
            } else {
                act.showInfoButton(R.string.dialog_not_enough_space);
            }
        }
        data.srcFile = options.srcFile;
    }

    public void add(FileRef ir) {
        synchronized (imgList) {
            // I3 inserts at the front, so the newest added file is shown first; others append.
            if (GlobalConfig.isCustomizeI3()) {
                imgList.add(0, ir);
            } else {
                imgList.add(ir);
            }
        }
    }

    public void remove(FileRef ir) {
        synchronized (imgList) {
            imgList.remove(ir);
        }
    }

    /**
     * Only delegates to BaseAdapter, which tells attached views to refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
