// Stand-in for the gphoto2 SWIG binding's CameraFilePath struct: gp_camera_capture stores the
// folder and name of the last photo it wrote.
package swig.org.gphoto2;

public class CameraFilePath {
    String folder;
    String name;
}
