// Stand-in for the gphoto2 SWIG binding's _GPContext (proxy of the C struct GPContext): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class _GPContext {
  private final long swigCPtr;

  protected _GPContext(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected _GPContext() {
    swigCPtr = 0;
  }

  public static long getCPtr(_GPContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
