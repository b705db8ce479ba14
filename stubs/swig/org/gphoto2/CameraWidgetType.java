// Stand-in for the gphoto2 SWIG binding's CameraWidgetType: swigValue() is the declaration order,
// which gives the stock libgphoto2 numbers (WINDOW 0 ... DATE 8).
package swig.org.gphoto2;

public enum CameraWidgetType {
    GP_WIDGET_WINDOW, GP_WIDGET_SECTION, GP_WIDGET_TEXT, GP_WIDGET_RANGE, GP_WIDGET_TOGGLE,
    GP_WIDGET_RADIO, GP_WIDGET_MENU, GP_WIDGET_BUTTON, GP_WIDGET_DATE;

    public int swigValue() {
        return ordinal();
    }
}
