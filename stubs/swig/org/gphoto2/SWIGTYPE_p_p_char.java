// Stand-in for the gphoto2 SWIG binding's SWIGTYPE_p_p_char (opaque pointer type): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class SWIGTYPE_p_p_char {
  private final long swigCPtr;

  protected SWIGTYPE_p_p_char(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_char() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p_p_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
