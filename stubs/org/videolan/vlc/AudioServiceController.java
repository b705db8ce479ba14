/*
 * Stand-in for VLC's AudioServiceController (org.videolan.vlc), the app's handle on VLC's playback
 * service. bindAudioService keeps the application context; load plays the MRL on the shared
 * LibVLC and, as the service does for a video, opens VideoPlayerActivity (new task, the MRL as
 * the intent's data) while no video surface is attached. A video loaded before the service is
 * bound opens when it is bound.
 */
package org.videolan.vlc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class AudioServiceController {
    private static final AudioServiceController instance = new AudioServiceController();

    private Context context;
    private String pending;

    public static AudioServiceController getInstance() {
        return instance;
    }

    public synchronized void bindAudioService(Context c) {
        context = c.getApplicationContext();
        if (pending != null) {
            showVideo(pending);
        }
    }

    /**
     * audioOnly true never opens the video screen.
     */
    public void load(String mrl, boolean audioOnly) {
        LibVLC vlc;
        try {
            vlc = Util.getLibVlcInstance();
        } catch (LibVlcException e) {
            throw new IllegalStateException(e);
        }
        vlc.playMRL(mrl);
        if (!audioOnly && !vlc.isSurfaceAttached()) {
            showVideo(mrl);
        }
    }

    private synchronized void showVideo(String mrl) {
        pending = mrl;
        if (context != null) {
            Intent i = new Intent().setClassName(context, "org.videolan.vlc.gui.video.VideoPlayerActivity");
            i.setData(Uri.parse(mrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            pending = null;
        }
    }
}
