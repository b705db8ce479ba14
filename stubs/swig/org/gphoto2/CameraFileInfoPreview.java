// Stand-in for the gphoto2 SWIG binding's CameraFileInfoPreview (the "preview" part of
// CameraFileInfo): the size of what gp_camera_file_get returns for GP_FILE_TYPE_PREVIEW.
package swig.org.gphoto2;

public class CameraFileInfoPreview {
    long size;

    public long getSize() {
        return size;
    }
}
