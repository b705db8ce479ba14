// Stand-in for the gphoto2 SWIG binding's SWIGTYPE_p__CameraFile (opaque pointer type): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class SWIGTYPE_p__CameraFile {
  private final long swigCPtr;

  protected SWIGTYPE_p__CameraFile(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p__CameraFile() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p__CameraFile obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
