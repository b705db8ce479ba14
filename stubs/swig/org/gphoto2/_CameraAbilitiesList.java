// Stand-in for the gphoto2 SWIG binding's _CameraAbilitiesList (proxy of the C struct CameraAbilitiesList): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class _CameraAbilitiesList {
  private final long swigCPtr;

  protected _CameraAbilitiesList(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected _CameraAbilitiesList() {
    swigCPtr = 0;
  }

  public static long getCPtr(_CameraAbilitiesList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
