// Stand-in for the gphoto2 SWIG binding's CameraFileInfo struct, filled by gp_camera_file_get_info.
package swig.org.gphoto2;

public class CameraFileInfo {
    private final CameraFileInfoFile file = new CameraFileInfoFile();
    private final CameraFileInfoPreview preview = new CameraFileInfoPreview();

    public CameraFileInfoFile getFile() {
        return file;
    }

    public CameraFileInfoPreview getPreview() {
        return preview;
    }
}
