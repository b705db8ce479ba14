// Stand-in for the gphoto2 SWIG binding's CameraFileType (stock values PREVIEW = 0, NORMAL = 1).
package swig.org.gphoto2;

public enum CameraFileType {
    GP_FILE_TYPE_PREVIEW, GP_FILE_TYPE_NORMAL;

    public int swigValue() {
        return ordinal();
    }
}
