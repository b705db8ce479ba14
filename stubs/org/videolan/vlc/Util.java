/*
 * Stand-in for VLC's org.videolan.vlc.Util: hands out the process's one LibVLC player. The plain
 * player cannot fail to start, but the method keeps the checked exception its caller catches.
 */
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {
    private static LibVLC instance;

    public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }
}
