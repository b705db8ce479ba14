// Stand-in for the gphoto2 SWIG binding's _Camera (proxy of the C struct Camera): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class _Camera {
  private final long swigCPtr;

  protected _Camera(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected _Camera() {
    swigCPtr = 0;
  }

  public static long getCPtr(_Camera obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
