// Stand-in for the gphoto2 SWIG binding's _GPPortInfoList (proxy of the C struct GPPortInfoList): holds an address in the
// stand-in's object memory (gphoto2JNI), like SWIGTYPE_p_time_t.
package swig.org.gphoto2;

public class _GPPortInfoList {
  private final long swigCPtr;

  protected _GPPortInfoList(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected _GPPortInfoList() {
    swigCPtr = 0;
  }

  public static long getCPtr(_GPPortInfoList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
