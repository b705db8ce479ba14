/*
 * Stand-in for VLC's player library (org.videolan.libvlc.LibVLC): a plain player that keeps the
 * loaded MRL, the play/pause/stop state, the play time (running on the Android clock while
 * playing) and the attached video surface. It decodes and renders nothing, so a stream's length
 * is unknown (0) and the rate is the normal 1.0. An rtsp:// stream comes from the camera, the folder
 * the camera stand-in simulates (system property camera.dir): it plays only while the camera is
 * there, and a file only while the camera folder holds it; otherwise play fails.
 */
package org.videolan.libvlc;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;

public class LibVLC {
    private String mrl;
    private boolean playing;
    private long time;
    private long startedAt;
    private Surface surface;
    private boolean attached;

    /**
     * Loads mrl and plays it from its start (used by AudioServiceController.load).
     */
    public synchronized void playMRL(String mrl) {
        this.mrl = mrl;
        stop();
        play();
    }

    public synchronized String getMrl() {
        return mrl;
    }

    public synchronized void play() {
        if (!playing) {
            if (mrl != null && !canOpen(mrl)) {
                throw new IllegalStateException("cannot open " + mrl);
            }
            startedAt = SystemClock.uptimeMillis() - time;
            playing = true;
        }
    }

    /**
     * The live stream (MJPG) shows the camera's sensor; another path names a file relative to the
     * camera folder.
     */
    private static boolean canOpen(String mrl) {
        if (!mrl.startsWith("rtsp://")) {
            return true;
        }
        File camera = new File(System.getProperty("camera.dir", "stubs/camera"));
        String path = mrl.substring(mrl.indexOf('/', "rtsp://".length()) + 1).replaceFirst("\\?.*", "");
        return new File(camera, path.equals("MJPG") ? "sensor.jpg" : path).isFile();
    }

    public synchronized void pause() {
        time = getTime();
        playing = false;
    }

    public synchronized void stop() {
        playing = false;
        time = 0;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void setTime(long t) {
        time = t;
        startedAt = SystemClock.uptimeMillis() - t;
    }

    public synchronized long getTime() {
        return playing ? SystemClock.uptimeMillis() - startedAt : time;
    }

    public long getLength() {
        return 0;
    }

    public float getRate() {
        return 1f;
    }

    public synchronized void attachSurface(Surface surface, Activity player, int width, int height) {
        this.surface = surface;
        attached = true;
    }

    public synchronized void detachSurface() {
        surface = null;
        attached = false;
    }

    public synchronized boolean isSurfaceAttached() {
        return attached;
    }
}
