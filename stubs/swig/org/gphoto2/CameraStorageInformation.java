// Stand-in for the gphoto2 SWIG binding's CameraStorageInformation struct, filled by
// gp_camera_get_storageinfo.
package swig.org.gphoto2;

public class CameraStorageInformation {
    long freekbytes;
    long freeimages;

    public long getFreekbytes() {
        return freekbytes;
    }

    public long getFreeimages() {
        return freeimages;
    }
}
