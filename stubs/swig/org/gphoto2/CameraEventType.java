// Stand-in for the gphoto2 SWIG binding's CameraEventType. swigValue() is the declaration order:
// the first five are the stock libgphoto2 numbers, the other six are this stand-in's own numbers
// for the camera's extension events (5 to 10).
package swig.org.gphoto2;

public enum CameraEventType {
    GP_EVENT_UNKNOWN, GP_EVENT_TIMEOUT, GP_EVENT_FILE_ADDED, GP_EVENT_FOLDER_ADDED, GP_EVENT_CAPTURE_COMPLETE,
    GP_EVENT_STORAGE_FULL, GP_EVENT_STORAGE_INFO_CHANGED, GP_EVENT_CARD_INFO, GP_EVENT_TIMELAPSE_TERMINATED,
    GP_EVENT_TIMELAPSE_CAPTURING_START, GP_EVENT_CONT_CAPTURE_STORE_COMPLETE;

    public int swigValue() {
        return ordinal();
    }
}
