/*
 * Loads and plays RTSP media through LibVLC and the shared AudioServiceController, either the
 * camera's live stream or a video stored on the camera. The connect, play, restart and bindService
 * methods wrap their work in a ProtocolTask, submit it through the application's submitTask and
 * return its Future. Pause, resume, seek, stop and surface calls run directly on the calling
 * thread. Every player call here locks on the LibVLC instance, so init or setLibVlc must run
 * first. The three static flags are shared with the video activity to coordinate playback start
 * and to record whether the live stream is loaded.
 */
package com.alrono.ptp;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.alrono.config.Config;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.jalnedor.ExtendedActivity;
import com.jalnedor.utils.Logger;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.Util;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * Handle media playback using VLC
 */
public class RtspProtocol {
    /**
     * Cleared by restart and by a delayed play; the delayed wait loop in play ends once this
     * becomes true or LibVLC reports playing.
     */
    public static final AtomicBoolean isVideoActivityPlaying = new AtomicBoolean();
    /**
     * One-shot request: the next play task clears it, then blocks until playback starts and waits
     * one more second.
     */
    public static final AtomicBoolean isDelay = new AtomicBoolean();
    /**
     * Cleared by every media load, then raised once the camera's live stream has loaded.
     */
    public static final AtomicBoolean isCameraStreaming = new AtomicBoolean();
    /**
     * Also used as the lock for all player calls in this class, so it must be non-null before
     * them; only detachSurface checks for null.
     */
    LibVLC mLibVLC;

    /**
     * Load the camera's live stream
     */
    public Future connect(final Activity act, final ProtocolTask.OnPtpTimedOutListener
            timeoutListener, final OnResultListener<Object> listener) {
        return connect(act, timeoutListener, listener, getCameraMediaPath());
    }

    /**
     * Rebuilt from the application's current RTSP width, height, quality and bitrate on each call,
     * giving a query such as W=640&H=480&Q=..&BR=..; connect compares against a fresh copy, so
     * changing a setting between load and comparison leaves isCameraStreaming false.
     */
    private String getCameraMediaPath() {
        PtpViewerApplication app = PtpViewerApplication.getInstance();
        return "rtsp://192.168.1.1/MJPG?" + "W=" + app.getRtspWidth() + "&H=" +
                app.getRtspHeight() + "&Q=" + app.getRtspQuality() + "&BR=" + app.getRtspBitrate();
    }

    /**
     * Preview a video on the camera
     */
    public Future connect(final Activity act, final ProtocolTask.OnPtpTimedOutListener
            timeoutListener, final OnResultListener<Object> listener, FileRef video) {
        // Strips the leading card directory from the video's source path so it is resolved from
        // the camera's RTSP root.
        return connect(act, timeoutListener, listener, "rtsp://192.168.1.1/" + Utils.removeFirstDir(video.getSrcPath()));
    }

    public Future connect(final Activity act, final ProtocolTask.OnPtpTimedOutListener
            timeoutListener, final OnResultListener<Object> listener, final String mediaPath) {
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_RTSP_CONNECT, true) {
            @Override
            public void onRun() {
                // loadMediaPath clears isCameraStreaming, so the flag is raised afterwards, and
                // only when the path equals the live-stream path; previews of stored videos leave
                // it false. The media is loaded but play is not called here.
                loadMediaPath(mediaPath);
                isCameraStreaming.set(mediaPath.equals(getCameraMediaPath()));
                onSucceed(null);
            }
        };
        task.setOnResultListener(listener);
        return PtpViewerApplication.getInstance().submitTask(task);
    }

    /**
     * Loads the path into the shared AudioServiceController and clears the streaming flag, leaving
     * each caller to set it afterwards.
     */
    private void loadMediaPath(final String mediaPath) {
        AudioServiceController c = AudioServiceController.getInstance();
        Log.w("RtspProtocol", "loadMediaPath: " + mediaPath);
        c.load(mediaPath, false);
        isCameraStreaming.set(false);
    }

    public void setTime(long t) {
        // Holds the player lock so a seek cannot interleave with a play task that holds it across
        // its sleeps.
        synchronized (mLibVLC) {
            mLibVLC.setTime(t);
        }
    }

    /**
     * Unlike the control methods, the getters read without taking the lock.
     */
    public long getTime() {
        return mLibVLC.getTime();
    }

    public long getLength() {
        return mLibVLC.getLength();
    }

    public void setLibVlc(LibVLC l) {
        mLibVLC = l;
    }

    /**
     * @see LibVLC#pause()
     */
    public void pause() {
        synchronized (mLibVLC) {
            mLibVLC.pause();
        }
    }

    /**
     * @see LibVLC#play()
     */
    public void resume() {
        synchronized (mLibVLC) {
            mLibVLC.play();
        }
    }

    private void stop() {
        /* Stop video without any task queues */
        synchronized (mLibVLC) {
            mLibVLC.stop();
        }
    }

    /**
     * Stops at once on the calling thread instead of queuing a task, so it is not delayed behind
     * pending tasks.
     */
    public void stop(ExtendedActivity act) {
        /* Stops synchronously rather than as an asynchronous task */
        stop();
    }

    public Future<?> play(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, SurfaceView surface) {
        return play(act, timeoutListener, surface, false);
    }

    public Future<?> play(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, SurfaceView surface, boolean delay) {
        // Plays the live stream, so cameraStreaming is true and the path is rebuilt from current
        // settings.
        return play(act, timeoutListener, surface, delay, true, getCameraMediaPath());
    }

    /**
     * Load the media path and start playback, optionally waiting before playback starts.
     */
    public Future<?> play(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final SurfaceView surface, final boolean delay, final boolean cameraStreaming, final String mediaPath) {
        // View methods must run on the UI thread; this is posted before the task is queued so the
        // screen stays on while the stream loads.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surface.setKeepScreenOn(true);
            }
        });
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_RTSP_PLAY, true) {
            @Override
            public void onRun() {
                loadMediaPath(mediaPath);
                isCameraStreaming.set(cameraStreaming);
                // The lock is held across the whole start sequence, sleeps included, so pause,
                // seek or isPlaying on other threads block until it finishes.
                synchronized (mLibVLC) {
                    // The one-second pre-play wait happens only when both the CUSTOM_FUNCTIONS
                    // config and the delay argument are true.
                    if (Config.CUSTOM_FUNCTIONS && delay) {
                        SystemClock.sleep(1000);
                    }
                    mLibVLC.play();
                    // The flag is cleared before waiting so the extra wait applies to a single
                    // play; the loop polls every 16 ms, then one more second passes before the
                    // lock is released.
                    if (isDelay.get()) {
                        // Allow activity to load first
                        isVideoActivityPlaying.set(false);
                        isDelay.set(false);
                        while (!mLibVLC.isPlaying() && !isVideoActivityPlaying.get()) {
                            SystemClock.sleep(16);
                        }
                        SystemClock.sleep(1000);
                    }
                }
            }
        };
        return PtpViewerApplication.getInstance().submitTask(task);
    }

    public Future<?> restart(final VideoPlayerActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener, final OnResultListener<Object> listener) {
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_RTSP_PLAY, true) {
            @Override
            public void onRun() {
                final PtpProtocol ptp = PtpViewerApplication.getInstance().getPtpProtocol();
                // Tears down and reinitializes the SDK session before reconnecting; the stream is
                // only reloaded after connectToCamera succeeds.
                ptp.deinitSdk();
                ptp.initSdk();

                if (!ptp.connectToCamera()) {
                    // Aborts the task before any media is loaded or the watchdog is started.
                    throw new RuntimeException("Failed after reinitializing SDK");
                }
                ptp.resetSocketForAndroid();

                isVideoActivityPlaying.set(false);
                synchronized (mLibVLC) {
                    // Loads directly instead of through loadMediaPath, so isCameraStreaming keeps
                    // its previous value.
                    AudioServiceController c = AudioServiceController.getInstance();
                    String mediaPath = getCameraMediaPath();
                    Log.w("RtspProtocol", "restart media path: " + mediaPath);
                    c.load(mediaPath, false);
                    mLibVLC.play();
                }
                // The watchdog runs on its own thread, outside the task queue, after playback has
                // been started.
                new ReconnectThread(act, timeoutListener).start();
            }

            /**
             * Reconnects the stream if it is not playing or has failed after 15 seconds.
             */
            class ReconnectThread extends Thread {
                private final VideoPlayerActivity act;
                private final ProtocolTask.OnPtpTimedOutListener timeoutListener;

                ReconnectThread(final VideoPlayerActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {

                    this.act = act;
                    this.timeoutListener = timeoutListener;
                }

                /**
                 * Makes a single check after 15 s; if LibVLC is not playing or the activity
                 * reports a failed stream, it queues connect with the restart's listener, which
                 * reloads the live path but does not call play.
                 */
                public void run() {
                    SystemClock.sleep(15 * 1000);
                    final boolean isPlaying;
                    final boolean streamHealthy;
                    // Both values are read under the player lock so the snapshot does not overlap
                    // other player calls.
                    synchronized (mLibVLC) {
                        isPlaying = mLibVLC.isPlaying();
                        streamHealthy = !act.streamFailed.get();
                    }
                    if (!isPlaying || !streamHealthy) {
                        Log.i("RtspProtocol", "fail-safe RTP reconnect initiated");
                        Logger.log("RtspProtocol", "fail-safe RTP reconnect initiated");
                        RtspProtocol.this.connect(act, timeoutListener, listener);
                    }
                }
            }
        };
        return PtpViewerApplication.getInstance().submitTask(task);
    }

    public Future<?> bindService(final VideoPlayerActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener) {
        // Binding is queued through the same submitTask as the other player tasks instead of
        // running on the caller's thread.
        final ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_RTSP_BIND, true) {
            @Override
            public void onRun() {
                AudioServiceController.getInstance().bindAudioService(act);
            }
        };
        return PtpViewerApplication.getInstance().submitTask(task);
    }

    public boolean isPlaying() {
        synchronized (mLibVLC) {
            return mLibVLC.isPlaying();
        }
    }

    public void attachSurface(final Surface surface, final VideoPlayerActivity videoPlayerActivity, final int width, final int height) {
        synchronized (mLibVLC) {
            mLibVLC.attachSurface(surface, videoPlayerActivity, width, height);
        }
    }

    public void detachSurface() {
        // Guards the case where init failed or neither init nor setLibVlc has run yet.
        if (mLibVLC != null) {
            synchronized (mLibVLC) {
                mLibVLC.detachSurface();
            }
        }
    }

    public void init(Context context) {
        // On failure the exception is only printed and mLibVLC keeps its previous value.
        try {
            mLibVLC = Util.getLibVlcInstance();
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
    }

    public float getRate() {
        synchronized (mLibVLC) {
            return mLibVLC.getRate();
        }
    }
}
