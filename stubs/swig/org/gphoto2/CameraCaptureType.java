// Stand-in for the gphoto2 SWIG binding's CameraCaptureType (stock value GP_CAPTURE_IMAGE = 0).
package swig.org.gphoto2;

public enum CameraCaptureType {
    GP_CAPTURE_IMAGE;

    public int swigValue() {
        return ordinal();
    }
}
