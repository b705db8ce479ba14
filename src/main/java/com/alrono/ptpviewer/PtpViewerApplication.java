/*
 * Application singleton that owns the static PTP and RTSP protocol objects and runs protocol tasks
 * one at a time on a single-thread executor fed by a bounded queue of 128. Callers add work
 * through submitTask, which drops the oldest waiting tasks when the queue is nearly full. A shared
 * list of (type, taskId) pairs marks tasks that may be purged. Protocol events arrive through the
 * EventListener callbacks and are forwarded to every registered listener. The class also holds
 * status flags, the locale chosen at startup, and device details written to shared preferences.
 * The static accessors depend on the instance that the constructor sets.
 */
package com.alrono.ptpviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alrono.config.Config;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptp.RtspProtocol;
import com.jalnedor.BaseApplication;
import com.jalnedor.ExtendedActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.vlc.BitmapCache;

public class PtpViewerApplication extends BaseApplication implements PtpProtocol.EventListener {
    /**
     * Set in the constructor and again in onCreate. getCacheSourceFile, getDcimSourceFile,
     * getAppContext and getAppResources read it, so they must not run before the application
     * object exists.
     */
    private static PtpViewerApplication instance;

    /**
     * Static, so every caller of getPtpProtocol and getRtspProtocol shares this one protocol
     * object for the whole process.
     */
    private static final PtpProtocol ptp = new PtpProtocol();
    private static final RtspProtocol rtsp = new RtspProtocol();

    private boolean isFullImage;

    private boolean isStartImageView;
    private boolean isStoppingVideo;

    private int cameraApId;

    private boolean isExiting;

    /**
     * Static list guarded by its own lock and by the instance monitor. addPurgeTask keeps each
     * (type, taskId) pair in it at most once.
     */
    private static final ArrayList<PurgeTask> purgeList = new ArrayList<>();

    private static class PurgeTask {
        int type;
        int taskId;
    }

    private final ArrayList<PtpProtocol.EventListener> listeners = new ArrayList<>();

    private boolean properStop;

    /**
     * The same queue object backs every executor that getNewPtpExecutor builds. Code that locks on
     * it stays valid across restartPtpExecutor.
     */
    private final ArrayBlockingQueue taskQueue = new ArrayBlockingQueue<Runnable>(128);
    private ThreadPoolExecutor taskExe = getNewPtpExecutor(taskQueue);

    /**
     * A core and maximum size of one means tasks run strictly one after another, in queue order.
     * The keep-alive applies only to threads above the core count. The overrides only delegate to
     * the superclass.
     */
    private static ThreadPoolExecutor getNewPtpExecutor(ArrayBlockingQueue ptpQueue) {
        return new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ptpQueue, new MyThreadFactory()) {
            @Override
            public boolean remove(Runnable task) {
                return super.remove(task);
            }

            @Override
            public void purge() {
                super.purge();
            }

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }

            @Override
            public void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
            }
        };
    }

    public final AtomicBoolean storageAvailable = new AtomicBoolean(true);
    public final AtomicBoolean cardOut = new AtomicBoolean();
    public final AtomicBoolean cardError = new AtomicBoolean();
    /**
     * Holds -1 until something sets a value.
     */
    public final AtomicInteger battery = new AtomicInteger(-1);

    private final int rtspWidth;
    private final int rtspHeight;
    private final int rtspQuality;
    private final int rtspBitrate;

    /**
     * The thumbnail flag picks the preview file name instead of the full file name. The directory
     * comes from the overridden getCacheDir, so external cache is preferred.
     */
    public static File getCacheSourceFile(final FileRef fileRef, final boolean thumbnail) {
        return new File(instance.getCacheDir(), thumbnail ? fileRef.getPreviewFileName() : fileRef.getFileName());
    }

    public static File getDcimSourceFile(final FileRef fileRef, final boolean thumbnail) {
        return new File(instance.getDcimDir(), thumbnail ? fileRef.getPreviewFileName() : fileRef.getFileName());
    }

    public PtpViewerApplication() {
        instance = this;

        // Fixed stream settings: 640x360 frames, quality 50 and bitrate 3000000, read back through
        // the getters below.
        rtspWidth = 640;
        rtspHeight = 360;
        rtspQuality = 50;
        rtspBitrate = 3000000;
    }

    public static PtpViewerApplication getInstance() {
        return instance;
    }

    public int getRtspWidth() {
        return rtspWidth;
    }

    public int getRtspHeight() {
        return rtspHeight;
    }

    public int getRtspQuality() {
        return rtspQuality;
    }

    public int getRtspBitrate() {
        return rtspBitrate;
    }

    public boolean isConnected() {
        // Only the Wi-Fi network type is checked, and a link that is still connecting counts as
        // connected.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void setCameraApId(int cameraApId) {
        this.cameraApId = cameraApId;
    }

    public int getCameraApId() {
        return cameraApId;
    }

    public synchronized Future<?> submitTask(ProtocolTask task) {
        // Removes cancelled tasks from the queue first, so they do not use up capacity before the
        // space check.
        taskExe.purge();
        Future future;
        synchronized (taskQueue) {
            // Drop the two oldest queued tasks when the queue is nearly full
            if (taskQueue.remainingCapacity() < 2) {
                // For example, with 127 tasks waiting, remainingCapacity is 1, so two head tasks
                // are dropped: 125 remain and the submit makes 126. The queue cannot be empty
                // here, so remove() finds an element.
                taskQueue.remove();
                taskQueue.remove();
            }
            // Submitting while holding the queue lock keeps this call from reaching an executor
            // that restartPtpExecutor is replacing.
            future = taskExe.submit(task);
        }
        return future;
    }

    public synchronized void restartPtpExecutor() {
        Log.e(getClass().getSimpleName(), "restartPtpExecutor");
        // shutdownNow interrupts the running task. The tasks it returns from the queue are
        // discarded.
        taskExe.shutdownNow();
        synchronized (taskQueue) {
            // The clear and the new executor are done under the queue lock, so submitTask sees
            // either the old state or the fresh executor, never a mix.
            taskQueue.clear();
            taskExe = getNewPtpExecutor(taskQueue);
        }
    }

    public PtpProtocol getPtpProtocol() {
        return ptp;
    }

    public int getPtpQueueSize() {
        synchronized (taskQueue) {
            // Counts only waiting tasks; a task already running is not included.
            return taskQueue.size();
        }
    }

    public synchronized void addPurgeTask(int type, int taskId) {
        synchronized (purgeList) {
            // Linear scan; a pair already present makes the call a no-op.
            for (int i = 0; i < purgeList.size(); i++) {
                PurgeTask pt = purgeList.get(i);
                if (pt.type == type && pt.taskId == taskId) {
                    return;
                }
            }
            PurgeTask pt = new PurgeTask();
            pt.type = type;
            pt.taskId = taskId;
            purgeList.add(pt);
        }
    }

    /**
     * Returns true only for a pair added by addPurgeTask and not yet removed by removePurgeTask.
     */
    public synchronized boolean shouldPurge(int type, int taskId) {
        synchronized (purgeList) {
            for (int i = 0; i < purgeList.size(); i++) {
                PurgeTask pt = purgeList.get(i);
                if (pt.type == type && pt.taskId == taskId) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void removePurgeTask(int type, int taskId) {
        synchronized (purgeList) {
            // Removes the first match only; since addPurgeTask keeps pairs unique, that is the
            // only one.
            for (int i = 0; i < purgeList.size(); i++) {
                PurgeTask pt = purgeList.get(i);
                if (pt.type == type && pt.taskId == taskId) {
                    purgeList.remove(i);
                    return;
                }
            }
        }
    }

    public synchronized void purgeAllTasks() {
        synchronized (taskQueue) {
            // Drops waiting tasks only. The task in progress keeps running and purgeList is left
            // unchanged.
            taskQueue.clear();
        }
    }

    public RtspProtocol getRtspProtocol() {
        return rtsp;
    }

    /**
     * Redirects the cache directory to external storage, so getCacheSourceFile writes there.
     * While shared storage is unavailable (getExternalCacheDir gives null) the app's own cache
     * directory is used.
     */
    @Override
    public File getCacheDir() {
        File dir = getExternalCacheDir();
        return dir != null ? dir : super.getCacheDir();
    }

    public File getDcimDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Called when the application is starting, after other apps and
     * application services are created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // An empty set_locale preference keeps the system locale.
        String defaultLang = PreferenceManager.getDefaultSharedPreferences(this).
                getString("set_locale", "");
        if (defaultLang != null && !defaultLang.equals("")) {
            Locale locale = null;
            // Any value starting with "zh" becomes Locale.CHINA, so "zh_TW" also maps to it. Other
            // values are used as a language code, for example "de" gives new Locale("de").
            if (defaultLang.startsWith("zh")) {
                locale = Locale.CHINA;
            } else {
                locale = new Locale(defaultLang);
            }
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(
                    config,
                    getBaseContext().getResources().getDisplayMetrics()
            );
        }
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(getClass().getSimpleName(), "System is running low on memory");
        // Frees the shared bitmap cache when the system reports memory pressure.
        BitmapCache.getInstance().clear();
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public void setFullImage(Boolean isFullImage) {
        this.isFullImage = isFullImage;
    }

    /**
     * Returns the inverse of the value last passed to setFullImage; it is true until that is
     * called with true.
     */
    public boolean hasNoFullImage() {
        return !isFullImage;
    }

    public void addEventListener(PtpProtocol.EventListener listener) {
        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(PtpProtocol.EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void updateStorage(long freeImgs, long freeKb, int freeRecordingTime) {
        // Each event callback below loops by index and forwards the event to every listener in
        // registration order.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).updateStorage(freeImgs, freeKb, freeRecordingTime);
        }
    }

    @Override
    public void onTimedOut() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTimedOut();
        }
    }

    @Override
    public void onCaptureCompleted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCaptureCompleted();
        }
    }

    @Override
    public void onFolderAdded() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFolderAdded();
        }
    }

    @Override
    public void onFileAdded() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFileAdded();
        }
    }

    @Override
    public void onUnknown() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onUnknown();
        }
    }

    @Override
    public void updateStorageStatus(boolean storageAvailable) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).updateStorageStatus(storageAvailable);
        }
    }

    @Override
    public void onFormatted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFormatted();
        }
    }

    @Override
    public void updateCardInfo(long type, int data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).updateCardInfo(type, data);
        }
    }

    @Override
    public void onTimelapseTerminated() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTimelapseTerminated();
        }
    }

    @Override
    public void onTimelapseStarted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTimelapseStarted();
        }
    }

    @Override
    public void onTimelapseStopped() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTimelapseStopped();
        }
    }

    @Override
    public void onContinuousCaptureStopped() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContinuousCaptureStopped();
        }
    }

    @Override
    public void onRecordingStopped() {
        // Not forwarded to listeners. It only clears the flag that setRecordingStop sets.
        isStoppingVideo = false;
    }

    public boolean isStoppingVideo() {
        return isStoppingVideo;
    }

    public void setRecordingStop() {
        isStoppingVideo = true;
    }

    public int getVersion() {
        return Config.VERSION;
    }

    public void setExiting(boolean isExiting) {
        this.isExiting = isExiting;
        // Each call with true also calls ExtendedActivity._incId once.
        if (isExiting) {
            ExtendedActivity._incId();
        }
    }

    public boolean isExiting() {
        return isExiting;
    }

    public synchronized void setProperStop(boolean properStop) {
        this.properStop = properStop;
    }

    public synchronized boolean isProperStop() {
        return properStop;
    }

    public boolean isCustom() {
        return Config.CUSTOM_FUNCTIONS;
    }

    public void registerDevice(SharedPreferences pref, String source) {
        try {
            SharedPreferences.Editor edit = pref.edit();

            // The integer resource is looked up by name. A missing resource throws
            // Resources.NotFoundException, which the catch below does not handle.
            int id = getResources().getInteger(getResources().getIdentifier("customer_name_prefix", "integer", getPackageName()));
            Log.e("GalleryActivity", "onResume: supportedId=" + id + ", getCustomerId=" + ptp.getCustomerId());
            edit.putString("source", getVenderName(id));
            // The vendor value is the name for the camera's customer id, "_", and the detail id.
            edit.putString("vendor", getVenderName(ptp.getCustomerId()) + "_" + ptp.getCustomerIdDetail());
            // A JSON-shaped string built by plain concatenation from the source argument, the sub
            // id, product name, firmware version and the package version name.
            edit.putString("config", "{\"source\":\"" + source +
                    "\", \"vendor_id_sub\":\"" + ptp.getCustomerIdDetail() +
                    "\", \"product_name\":\"" + ptp.getProductName() +
                    "\", \"fw_version\":\"" + ptp.getFwVersion() +
                    "\", \"app_version\":\"" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\"}");
            // commit writes synchronously, so the log line below reads back the values just
            // stored.
            edit.commit();

            Log.i("VideoPlayerActivity", "onResume: " + pref.getString("source", null) + "   " + pref.getString("vendor", null) + "   " + pref.getString("config", null));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a numeric id to a fixed name. 0xFF and -1 share one entry; any other id gives "unknown,
     * id=" plus the number, for example 3 gives "unknown, id=3".
     */
    private String getVenderName(int id) {
        String vendorName;
        switch (id) {
            case 0x01:
                vendorName = "Symagix";
                break;
            case 0x02:
                vendorName = "Rollie";
                break;
            case 0x04:
                vendorName = "TE_Group";
                break;
            case 0x05:
                vendorName = "Cansonic";
                break;
            case 0x07:
                vendorName = "OMG";
                break;
            case 0x09:
                vendorName = "Samoon";
                break;
            case 0x0A:
                vendorName = "iSPO";
                break;
            case 0x0D:
                vendorName = "Polaroid";
                break;
            case 0xFF:
            case -1:
                vendorName = "iCatch";
                break;
            default:
                vendorName = "unknown, id=" + id;
                break;
        }
        return vendorName;
    }
}
