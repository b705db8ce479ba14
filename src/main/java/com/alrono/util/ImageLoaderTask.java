/*
 * Loads a bitmap for an ImageView, or only fetches a file when there is no view. The image can
 * come from four sources: a media-store thumbnail, a local file, a URL, or a camera file read over
 * PTP. The constructor resolves global-cache hits and reusable local copies of camera files, and
 * can turn a camera load into a plain file load. A static set of view-and-file keys keeps a second
 * task for the same pair from running. doInBackground fetches and decodes the image, then
 * optionally crops, rotates, caches, notifies the listener and registers the file in the gallery.
 * A counter makes the bitmap appear only after both decoding and any pre-animation have finished,
 * and only if the view's tag still points at this task.
 */
package com.alrono.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alrono.config.Configurator;
import com.alrono.config.ConfiguratorFactory;
import com.alrono.config.GlobalConfig;
import com.alrono.download.Downloader;
import com.alrono.download.OnDownloaded;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.jalnedor.ExtendedActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Three callback roles are implemented here: the animation listener tracks the pre- and
 * post-animations, OnDownloaded receives network chunks, and OnResultListener receives the camera
 * bytes from a PTP retrieval.
 */
public final class ImageLoaderTask extends ModifiedAsyncTask<Void, Void, Void>
        implements Animation.AnimationListener, OnDownloaded, OnResultListener
{
    /**
     * Shared by every task. If nothing has been set, decodeFile fills it from ConfiguratorFactory
     * the first time it runs.
     */
    private static Configurator _config;

    public static void setConfigurator(final Configurator config)
    {
        _config = config;
    }

    /**
     * Returns a new bitmap covering the whole source, turned by the given degrees with filtering;
     * for 90 or 270 the width and height swap. The source bitmap is left as it is.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Used by getKey so that a camera thumbnail and the full image of the same file get different
     * cache keys: folder F and name N give "F_thumb_N" for the thumbnail and "F_N" for the full
     * image.
     */
    private static final String CAMER_THUMB_PREFIX = "_thumb_";

    public static interface ImageDisplayedListener
    {
        public void onImageDisplayed(ImageView v);
        public void onImageCanceled(ImageView v);
    }

    /**
     * Keys of the form "<view hash>_<source file>" for loads still in progress. Entries are
     * removed on cancellation, on an early exit from doInBackground and in showBitmap, and
     * purgeWorkingHash clears them all.
     */
    private final static Set<String> workingHash = Collections.synchronizedSet(new HashSet<String>());
    private ImageView targetView;
    private String targetHash;
    private Bitmap bitmap;
    private final Options options;
    private Animation preAni, postAni;
    private boolean completed;
    /**
     * Reaches 2 when the bitmap may be shown: onPreExecute seeds it, and onPostExecute and the end
     * of the pre-animation each add one.
     */
    private int completion;
    /**
     * Filled by onSucceeded with the bytes of a camera retrieval. doInBackground polls it while
     * waiting.
     */
    private byte[] cameraData;
    private DataOutputStream dout;
    /**
     * The pending camera retrieval. It is only read or written under this task's lock, so
     * onCancelled can cancel it.
     */
    private Future future;
    private RuntimeException failTrace;
    private IllegalStateException traceException;
    private ImageDisplayedListener listener;

    public static void purgeWorkingHash()
    {
        workingHash.clear();
    }

    /**
     * With no view the constructor forces pureDownload, so only the fetch runs.
     */
    public ImageLoaderTask(Options options, ImageDisplayedListener listener)
    {
        this(null, options, listener);
    }

    public ImageLoaderTask(ImageView targetView, Options options)
    {
        this(targetView, options, null);
    }

    public ImageLoaderTask(ImageView targetView, Options options, ImageDisplayedListener listener)
    {
        this.targetView = targetView;
        if (targetView != null)
        {
            // For example, view hash 12345 and file /x/a.jpg give "12345_/x/a.jpg". With no view
            // the key stays null.
            this.targetHash = targetView.hashCode() + "_" + options.srcFile;
        }
        this.options = options;
        this.listener = listener;

        // An animation id of 0 or below means no animation.
        options.doPreAni = options.preAniId > 0;
        options.doPostAni = options.postAniId > 0;

        if (targetView == null)
        {
            options.pureDownload = true;
        }


        // A cache hit shows the bitmap at once and notifies the listener once, dropping it
        // afterwards. The task is then marked completed so that shouldExecute returns false, and
        // the bitmap reference is released.
        if (options.cache)
        {
            final GlobalImageCache.ImageCache imgCache = GlobalImageCache.getInstance().get(getKey());
            if (imgCache != null)
            {
                bitmap = imgCache.bitmap;
                if (bitmap != null)
                {
                    if (targetView != null)
                    {
                        targetView.setImageBitmap(bitmap);
                    }
                    if (listener != null)
                    {
                        listener.onImageDisplayed(targetView);
                        listener = null;
                    }
                    bitmap = null;
                    completed = true;
                }
            }
        }

        if (options.type == Options.TYPE_NETWORK || options.type == Options.TYPE_CAMERA)
        {
            if (options.type == Options.TYPE_CAMERA)
            {
                boolean error = false;

                int sourceFileSize = -1;
                // cached thumbnail file name ends with "_<source file size>"
                if (options.cameraThumbnail)
                {
                    final String name = options.srcFile.getName();
                    final int underscore = name.lastIndexOf("_");
                    final int dot = name.lastIndexOf(".");
                    try
                    {
                        if (underscore != -1 && dot != -1 && dot > underscore)
                        {
                            sourceFileSize = Integer.parseInt(name.substring(underscore + 1, dot));
                        }
                    }
                    catch (final NumberFormatException ex)
                    {
                        ex.printStackTrace();
                    }
                    error = !options.srcFile.exists() || sourceFileSize != options.cameraImageRef.getSize();
                }
                else
                {
                    // A non-empty local copy whose length equals the camera file size is reused. A
                    // copy of another size is kept, and a new numbered name is chosen for this
                    // download. A missing or empty file is simply downloaded to srcFile.
                    if (options.srcFile.exists() && options.srcFile.length() > 0)
                    {
                        if (options.cameraImageRef.getSize() == options.srcFile.length())
                        {
                            // A cache already exists
                            error = false;
                        }
                        else
                        {
                            // Picks the first free numbered name for the new copy. For example,
                            // "/x/a.jpg" becomes "/x/a(2).jpg", then "/x/a(3).jpg", and so on; "/x/a"
                            // becomes "/x/a(2)".
                            String name = options.srcFile.getAbsolutePath();
                            int ind = name.lastIndexOf(".");
                            // A dot that sits in a directory name, as in "/x.d/a", lies before the
                            // last separator, so the extension is empty and the result is
                            // "/x.d/a(2)". A name without a dot also gets an empty extension,
                            // because -1 is below the separator index.
                            if (ind < name.lastIndexOf(File.separator)) ind = name.length();
                            String ext = name.substring(ind);
                            name = name.substring(0, ind);
                            ind = 2;

                            do
                            {
                                options.srcFile = new File(name + "(" + ind + ")" + ext);
                                ind++;
                            }
                            while(options.srcFile.exists());

                            error = true;
                        }
                    }
                    else
                    {
                        error = true;
                    }
                }

                // A reusable copy turns the task into a plain file decode. With moveCache and
                // pureDownload set there is nothing left to fetch, so the task is completed at
                // once.
                if (!error)
                {
                    // if cached portion equal to original source file size, direct use this file
                    if(options.moveCache && options.pureDownload)
                    {
                        completed = true;
                    }
                    options.type = Options.TYPE_FILE;
                }
            }
        }
        // For network or camera sources while the application reports no connection, the listener
        // is told about a cancel right away and then dropped. The task itself is not stopped here.
        if((options.type == Options.TYPE_NETWORK || options.type == Options.TYPE_CAMERA)
                && !PtpViewerApplication.getInstance().isConnected() && listener != null)
        {
            listener.onImageCanceled(targetView);
            listener = null;
        }

        // If another task is already loading the same view-and-file pair, this one reports the
        // image as displayed and marks itself completed instead of running.
        if (!completed && targetView != null)
        {
            if (workingHash.contains(targetHash))
            {
                if (listener != null)
                {
                    listener.onImageDisplayed(targetView);
                }
                completed = true;
            }
            else
            {
                workingHash.add(targetHash);
            }
        }
    }

    public boolean hasEnoughSpace()
    {
        // Non-camera types always pass. A camera file passes when its size is below the available
        // space plus 1048576.
        return options.type != Options.TYPE_CAMERA || options.cameraImageRef.getSize() < Util.getAvailableSpace() + 1048576;
    }

    public boolean hasEnoughThumbnailSpace()
    {
        return Util.getAvailableSpace() > 1048576;
    }

    /**
     * False when the constructor already resolved the load: a cache hit, a duplicate of a running
     * task, or a reusable copy with moveCache and pureDownload set.
     */
    public boolean shouldExecute()
    {
        return !completed;
    }

    //-------------------------------------------------------------------
    // Function: setListener()
    ///
    /// \brief  This method will set the listener for the ImageLoaderTask
    //-------------------------------------------------------------------
    public void setListener(final ImageDisplayedListener listener) {
        this.listener = listener;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    @Override
    protected void onPreExecute()
    {
        if (completed || isCancelled())
        {
            return;
        }
        synchronized (this)
        {
            // onPostExecute and the end of the pre-animation each add one, and showBitmap acts
            // only from 2, so with a pre-animation it waits for both.
            completion = options.doPreAni ? 0 : 1;
        }
        // A pre-animation needs a target view. Its end is reported through onAnimationEnd, which
        // counts toward completion.
        if (options.doPreAni)
        {
            preAni = AnimationUtils.loadAnimation(targetView.getContext(), options.preAniId);
            preAni.setAnimationListener(this);
            targetView.startAnimation(preAni);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Runs the worker just below the normal Java thread priority of 5.
        Thread.currentThread().setPriority(4);

        try
        {
            // A completed or cancelled task drops its working entry, and only a cancelled one
            // notifies the listener.
            if (completed || isCancelled())
            {
                workingHash.remove(targetHash);
                if (isCancelled() && listener != null)
                {
                    listener.onImageCanceled(targetView);
                    listener = null;
                }
                return null;
            }

            if (options.type == Options.TYPE_MEDIA_THUMBNAIL)
            {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(options.contentResolver, options.id,
                                                                   options.thumbnailType, null);
                // Scales so the shorter side equals minSize, which can also enlarge the image. For
                // example, 320x240 with minSize 120 gives min 240, ratio 0.5, and a result of
                // 160x120.
                if (bitmap != null && options.minSize != 0)
                {
                    int min = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
                    float ratio = (float) options.minSize / min;
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
                                                       (int) (bitmap.getHeight() * ratio), true);
                }
            }
            else if (options.type == Options.TYPE_FILE)
            {
                bitmap = decodeFile(options, targetView);
            }
            else if (options.type == Options.TYPE_NETWORK)
            {
                try
                {
                    // The download runs only when the file is missing. Downloader passes each
                    // chunk to dataDownloaded, which writes it into dout, and the stream is closed
                    // even when the download throws.
                    if (!options.srcFile.exists())
                    {
                        final Downloader d = new Downloader(this, new URL(options.srcUrl), true);
                        dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(options.srcFile)));
                        try
                        {
                            d.download();
                        }
                        finally
                        {
                            dout.close();
                        }
                    }

                    // A cancel after the download returns without decoding, and the downloaded
                    // file stays on disk.
                    if (this.checkIsCanceled())
                    {
                        return null;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (options.srcFile.exists())
                {
                    bitmap = decodeFile(options, targetView);
                }
            }
            else if (options.type == Options.TYPE_CAMERA)
            {
                if (this.checkIsCanceled())
                {
                    return null;
                }

                // Looks for a complete local copy, first srcFile and then cameraSecFile. A copy
                // counts only when its length equals the camera file size.
                File fileFound = null;
                if (options.srcFile != null && options.srcFile.exists() && options.srcFile.length() > 0 &&
                    options.srcFile.length() == options.cameraImageRef.getSize())
                {
                    fileFound = options.srcFile;
                }
                else
                {
                    if(options.cameraSecFile != null && options.cameraSecFile.exists() && options.cameraSecFile.length() > 0 &&
                       options.cameraSecFile.length() == options.cameraImageRef.getSize())
                    {
                        fileFound = options.cameraSecFile;
                    }
                }

                if(fileFound == null)
                {
                    // wait until the ptp queue has room
                    while(PtpViewerApplication.getInstance().getPtpQueueSize() > 2)
                    {
                        Log.e(this.getClass().getSimpleName(), "PtpViewerApplication.getInstance().getPtpQueueSize() > 2=" + (PtpViewerApplication.getInstance().getPtpQueueSize() > 2));
                        try
                        {
                            Thread.sleep(33);
                        }
                        catch(InterruptedException e){}
                    }

                    if (this.checkIsCanceled())
                    {
                        return null;
                    }

                    // The cancel check and the start of the retrieval hold the same lock as
                    // onCancelled, so onCancelled cannot run between them.
                    synchronized (this)
                    {
                        // about 1.25 MB/Sec, at least 60 seconds
                        int timeOut = GlobalConfig.WATCHDOG_TIMEOUT;
                        if(!options.cameraThumbnail)
                        {
                            // With a watchdog of W ms and an estimate of E ms from size and
                            // assumed speed, the timeout is 2E when 2E exceeds W and W otherwise,
                            // so it is never below W. Thumbnails use W directly.
                            timeOut = (int)(options.cameraImageRef.getSize() / GlobalConfig.ASSUMED_DOWNLOAD_SPEED * 1000L);
                            if(timeOut * 2 > GlobalConfig.WATCHDOG_TIMEOUT)
                            {
                                timeOut *= 2;
                            }
                            else
                            {
                                timeOut = GlobalConfig.WATCHDOG_TIMEOUT;
                            }
                        }

                        // operation may canceled by another thread (canceled)
                        if (completed || isCancelled())
                        {
                            return null;
                        }

                        future = options.ptp.retrieveFile(options.cameraAct, options.cameraListener, this, options.cameraImageRef, options.cameraThumbnail, false, timeOut);
                    }

                    // future.get() blocks until the retrieval ends; onSucceeded stores the bytes on
                    // the PTP thread before that. A retrieval that failed or never ran leaves none.
                    while (cameraData == null && !future.isDone())
                    {
                        try
                        {
                            future.get();
                            Thread.sleep(33);
                        }
                        catch (final InterruptedException e)
                        {
                        }
                        catch (final ExecutionException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // The handle is cleared under the lock so a later onCancelled no longer
                    // touches a retrieval that has already ended.
                    synchronized (this)
                    {
                        future = null;
                    }
                    if (cameraData == null)
                    {
                        // This exception is caught by the RuntimeException handler below and
                        // becomes failTrace; no bitmap is produced.
                        throw new IllegalStateException("Failed to retrieve " + options.cameraImageRef.getSrcPath());
                    }

                    try
                    {
                        // The bytes are written to srcFile, which may be the numbered name chosen
                        // in the constructor. A pure download stops after notifying and the
                        // gallery step. Otherwise, or if the write fails, the image is decoded
                        // from the bytes in memory.
                        final OutputStream os = new BufferedOutputStream(new FileOutputStream(options.srcFile));
                        try
                        {
                            os.write(cameraData, 0, cameraData.length);
                        }
                        finally
                        {
                            os.close();
                        }
                        Log.w("ImageLoaderTask", "Cached (" + cameraData.length + ") bytes to " + options.srcFile);

                        if(options.pureDownload)
                        {
                            if(listener != null)
                            {
                                listener.onImageDisplayed(targetView);
                                listener = null;
                            }

                            if (options.addToGallery)
                                ImageLoaderTask.addToGallery(options);
                            return null;
                        }
                    } catch (final IOException e)
                    {
                        e.printStackTrace();
                    }
                    bitmap = decodeFile(options, targetView, cameraData);
                }
                else
                {
                    // The found file is renamed to srcFile before a pure download returns, so the
                    // gallery entry points at srcFile; once renamed it is decoded from there.
                    if (options.moveCache && fileFound.renameTo(options.srcFile))
                    {
                        fileFound = options.srcFile;
                    }
                    if (options.pureDownload)
                    {
                        if (listener != null)
                        {
                            listener.onImageDisplayed(targetView);
                            listener = null;
                        }

                        if (options.addToGallery)
                            ImageLoaderTask.addToGallery(options);
                        return null;
                    }

                    // srcFile is pointed at the found copy so the decode and the EXIF read below
                    // use it, for example when only cameraSecFile matched.
                    options.srcFile = fileFound;
                    bitmap = decodeFile(options, targetView);
                }
            }

            // Crops and scales to a thumbnailSize square, then recycles the full bitmap.
            if (options.thumbnail && bitmap != null)
            {
                final Bitmap bm = ThumbnailUtils.extractThumbnail(bitmap, options.thumbnailSize,
                                                                  options.thumbnailSize);
                bitmap.recycle();
                bitmap = bm;
            }
            // correcting rotated picture (on some
            // devices)
            if (options.rotationCorrection && options.srcFile != null && options.srcFile.exists())
            {
                try
                {
                    final ExifInterface exif = new ExifInterface(options.srcFile.getAbsolutePath());
                    Log.d(this.getClass().getSimpleName(),
                          "exif orientation=" + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                    if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
                    {
                        bitmap = rotate(bitmap, 90);

                    }
                    else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
                    {
                        bitmap = rotate(bitmap, 270);

                    }
                    else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
                    {
                        bitmap = rotate(bitmap, 180);
                    }
                } catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Stored under the same kind of key the constructor looks up, and only when the task
            // was not cancelled.
            if (options.cache && bitmap != null && !isCancelled())
            {
                GlobalImageCache.getInstance().put(getKey(), new GlobalImageCache.ImageCache(bitmap));
            }

            // The listener hears about the display here, before onPostExecute actually sets the
            // bitmap on the view.
            if (listener != null)
            {
                listener.onImageDisplayed(targetView);
                listener = null;
            }

            if(options.addToGallery)
            {
                addToGallery(options);
            }
        }
        catch (final RuntimeException re)
        {
            failTrace = re;
            re.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers cameraSecFile when it exists, otherwise srcFile. The media-store row always gets the
     * MIME type image/jpeg.
     */
    private static void addToGallery(Options options)
    {
        File path = options.srcFile;
        final File secPath = options.cameraSecFile;

        if(secPath != null && secPath.exists())
        {
            path = secPath;
        }

        if(path != null && path.exists())
        {
            // Save it to media db
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path.getAbsolutePath()); // file path to image

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            options.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Checks if the current task has been canceled.
     *
     * @return True if the task has been canceled, false otherwise.
     */
    private boolean checkIsCanceled()
    {
        // Besides reporting, a cancel also removes the working entry and notifies the listener
        // once.
        boolean isCanceled = false;
        if (this.isCancelled())
        {
            workingHash.remove(targetHash);
            if (listener != null)
            {
                listener.onImageCanceled(targetView);
                listener = null;
            }
            isCanceled = true;
        }
        return isCanceled;
    }

    /**
     * Media thumbnails are keyed by their integer id, camera files by folder plus separator plus
     * name, and all other types by the srcFile object.
     */
    private Object getKey()
    {
        return options.type == Options.TYPE_MEDIA_THUMBNAIL ? options.id
                : options.type == Options.TYPE_CAMERA ? options.cameraImageRef.getSrcFolder()
                        + (options.cameraThumbnail ? CAMER_THUMB_PREFIX : "_") + options.cameraImageRef.getSrcFileName()
                            : options.srcFile;
    }

    /**
     * Removes the working entry, cancels any pending retrieval without interrupting it, and drops
     * the view reference.
     */
    @Override
    public void onCancelled(Void result)
    {
        workingHash.remove(targetHash);
        synchronized (this)
        {
            if (future != null)
            {
                future.cancel(false);
            }
        }
        targetView = null;
    }

    /**
     * Valid only while the network download has dout open.
     */
    @Override
    public void dataDownloaded(byte[] data, int len) throws IOException
    {
        dout.write(data, 0, len);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Pure downloads and loads resolved in the constructor have nothing to show.
        if (completed || options.pureDownload)
        {
            return;
        }
        if (isCancelled())
        {
            workingHash.remove(targetHash);
            bitmap = null;
        }
        else
        {
            synchronized (this)
            {
                completion++;
            }
            showBitmap();
        }
    }

    /**
     * Acts only on the second arrival. If the view's tag no longer points at this task, for
     * example because the view was reused, the bitmap is not shown, but the working entry is still
     * removed.
     */
    private void showBitmap()
    {
        synchronized (this)
        {
            if (completion < 2)
            {
                return;
            }
        }

        if (!isCancelled() && targetView.getTag() == this)
        {
            targetView.setImageBitmap(bitmap);
            if (options.doPostAni)
            {
                targetView.clearAnimation();
                postAni = AnimationUtils.loadAnimation(targetView.getContext(), options.postAniId);
                postAni.setAnimationListener(this);
                targetView.startAnimation(postAni);
            }
            bitmap = null;
            workingHash.remove(targetHash);
        }
        else
        {
            workingHash.remove(targetHash);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // The end of the pre-animation is one of the two arrivals counted for showBitmap. The end
        // of the post-animation clears it and makes the view visible.
        if (preAni == animation)
        {
            synchronized (this)
            {
                completion++;
            }
            showBitmap();
            preAni = null;
            targetView.clearAnimation();
        }
        else if (postAni == animation)
        {
            postAni = null;
            targetView.clearAnimation();
            targetView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    private static Bitmap decodeFile(Options options, ImageView targetView)
    {
        return decodeFile(options, targetView, null);
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. For example, 4000x3000 with maxSize 1000 halves to 2000x1500 and
     * then 1000x750, where halving stops, so the scale is 4. With maxSize 0 the scale stays 1.
     */
    private static Bitmap decodeFile(Options options, ImageView targetView, byte[] buf)
    {
        Bitmap bitmap = null;
        try
        {
            boolean isHardwareAccelerated = false;

            if(_config == null)
            {
                _config = ConfiguratorFactory.getConfigurator();
            }

            if (targetView != null)
            {
                isHardwareAccelerated = _config.isHardwareAccelerated(targetView);
            }

            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            if (buf == null)
                try (FileInputStream in = new FileInputStream(options.srcFile))
                {
                    BitmapFactory.decodeStream(in, null, boundsOptions);
                }
            else
                BitmapFactory.decodeByteArray(buf, 0, buf.length, boundsOptions);

            int width_tmp = boundsOptions.outWidth;
            int height_tmp = boundsOptions.outHeight;

            int scale = 1;
            // The 2048 cap applies only to hardware-accelerated views, and only when maxSize is
            // above 0.
            while (options.maxSize > 0 && ((width_tmp / 2 >= options.maxSize) || (height_tmp / 2 >= options.maxSize) ||
                    (isHardwareAccelerated && (width_tmp > 2048 || height_tmp > 2048))))
            {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            if (options.nativeAlloc)
            {
                decodeOptions.inPurgeable = true;
                decodeOptions.inInputShareable = true;
                // inNativeAlloc is set through reflection; if the field is absent or not
                // accessible, the decode goes on without it.
                try
                {
                    Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
                    f.setBoolean(decodeOptions, true);
                }
                catch (IllegalArgumentException e)
                {
                }
                catch (SecurityException e)
                {
                }
                catch (IllegalAccessException e)
                {
                }
                catch (NoSuchFieldException e)
                {
                }
            }

            if (buf == null)
                try (FileInputStream in = new FileInputStream(options.srcFile))
                {
                    bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
                }
            else
                bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, decodeOptions);

            // An empty file is deleted so that a later network load finds it missing and downloads
            // it again. The exception then reaches doInBackground's handler, while an IOException
            // only returns null.
            if (bitmap == null)
            {
                if (options.srcFile != null && options.srcFile.exists() && options.srcFile.length() == 0)
                {
                    options.srcFile.delete();
                }
                throw new IllegalStateException("Bitmap failed to be created for " + options.srcFile);
            }
        } catch (final IOException e)
        {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * The runtime exception caught in doInBackground, or null if none was caught.
     */
    public RuntimeException getException()
    {
        return failTrace;
    }

    @Override
    public void onSucceeded(int type, int id, Object result)
    {
        // Read by the polling loop in doInBackground, which stops once this is non-null.
        cameraData = (byte[]) result;
    }

    @Override
    public void onFailed(final int type, final int id, final String failure)
    {
    }

    public Options getOptions()
    {
        return options;
    }

    /**
     * Caller-filled settings for one load. The ImageLoaderTask constructor and doInBackground also
     * change them: the animation flags, pureDownload, type and srcFile.
     */
    public static class Options
    {
        public static final int TYPE_MEDIA_THUMBNAIL = 0, TYPE_FILE = 1, TYPE_NETWORK = 2, TYPE_CAMERA = 3;
        public static final int THUMBNAIL_MINI = MediaStore.Images.Thumbnails.MINI_KIND, THUMBNAIL_MICRO = MediaStore.Images.Thumbnails.MICRO_KIND;
        public boolean rotationCorrection;
        public int minSize;
        public int id;
        public int type;
        public int maxSize;
        public int thumbnailType;
        public File srcFile;
        public int thumbnailSize;
        public String srcUrl;
        public ContentResolver contentResolver;
        public int preAniId, postAniId;
        private boolean doPreAni, doPostAni;
        public boolean thumbnail, cache, pureDownload, moveCache, nativeAlloc;
        public File cameraSecFile;
        public FileRef cameraImageRef;
        public ProtocolTask.OnPtpTimedOutListener cameraListener;
        public ExtendedActivity cameraAct;
        public PtpProtocol ptp;
        public boolean cameraThumbnail;
        public boolean addToGallery;

        public Options(int type)
        {
            this.type = type;
            thumbnailType = THUMBNAIL_MINI;
        }
    }

    public static final int FAIL_GENGERIC = 2;
    public static final int FAIL_CANCELED = 3;
    public static final int FAIL_ = 4;
    public static final int FAIL_SPACE = 1;
}
