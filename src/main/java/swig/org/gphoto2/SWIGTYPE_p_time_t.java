/*
 * Wraps an immutable long handle, set once at construction and read back through getCPtr.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_time_t {
  private final long swigCPtr;

  protected SWIGTYPE_p_time_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_time_t() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p_time_t obj) {
    // A null wrapper yields 0, the same handle the no-argument constructor stores.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
