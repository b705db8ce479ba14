// Stand-in for agphoto2's LibrariesHelper, which loads the gphoto2 native libraries. The gphoto2
// stand-in is pure Java, so there is nothing to load.
package com.kos.agphoto2.api;

public class LibrariesHelper {
    public static void loadNativeLibraries() {
    }
}
