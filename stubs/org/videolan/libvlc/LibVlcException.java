/*
 * Stand-in for VLC's LibVlcException (org.videolan.libvlc): the checked exception that
 * org.videolan.vlc.Util.getLibVlcInstance declares when the player cannot be created.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
