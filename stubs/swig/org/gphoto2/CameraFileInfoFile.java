// Stand-in for the gphoto2 SWIG binding's CameraFileInfoFile (the "file" part of CameraFileInfo).
// The mtime (seconds) sits in a time_t cell of the stand-in's object memory, read back through
// gphoto2JNI.dereference_p__unsigned_long.
package swig.org.gphoto2;

public class CameraFileInfoFile {
    long size;
    String type = "";
    final SWIGTYPE_p_time_t mtime = new SWIGTYPE_p_time_t(gphoto2JNI.alloc(0L), false);

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public SWIGTYPE_p_time_t getMtime() {
        return mtime;
    }
}
