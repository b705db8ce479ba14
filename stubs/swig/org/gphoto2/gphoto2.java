// Stand-in for the gphoto2 SWIG binding's module class (libgphoto2 plus the camera maker's
// extensions: ftp_*, sd_format, set_zoom, get_event_status, stop_continuous_capture, a 3-pointer
// wait_for_event). Only the members the app calls. There is no native code: pointers are addresses
// in gphoto2JNI's object memory, and the camera is the simulated one in SimCamera. Port and model
// lookups follow libgphoto2's PTP/IP case; the IP address is never contacted.
package swig.org.gphoto2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the app's libgphoto2 calls with no native code: every pointer is a cell address in
 * gphoto2JNI's object memory, gp_*_new store a new object through point into a pointer-to-pointer
 * cell, dereference_* read it back, and camera calls go to the SimCamera held in the _Camera cell.
 */
public class gphoto2 {
    private static final int GP_ERROR_UNKNOWN_PORT = -5, GP_ERROR_MODEL_NOT_FOUND = -105;
    private static final String MODEL = "PTP/IP Camera", PORT_TYPE = "ptpip:";

    private static Object at(long address) {
        return gphoto2JNI.peek(address);
    }

    /** Stores value in a new cell and points the pointer-to-pointer cell pp at it. */
    private static long point(long pp, Object value) {
        long address = gphoto2JNI.alloc(value);
        gphoto2JNI.poke(pp, address);
        return address;
    }

    private static long target(long pp) {
        return (Long) at(pp);
    }

    private static SimCamera cam(_Camera camera) {
        return (SimCamera) at(_Camera.getCPtr(camera));
    }

    private static SimCamera.Widget widget(SWIGTYPE_p__CameraWidget widget) {
        return (SimCamera.Widget) at(SWIGTYPE_p__CameraWidget.getCPtr(widget));
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(long address) {
        return (List<String>) at(address);
    }

    public static SWIGTYPE_p_CameraEventType create_null_p__CameraEventType() {
        return new SWIGTYPE_p_CameraEventType(gphoto2JNI.alloc(0), false);
    }

    public static SWIGTYPE_p_CameraWidgetType create_null_p__CameraWidgetType() {
        return new SWIGTYPE_p_CameraWidgetType(gphoto2JNI.alloc(0), false);
    }

    public static SWIGTYPE_p_int create_null_p__int() {
        return new SWIGTYPE_p_int(gphoto2JNI.alloc(0), false);
    }

    public static SWIGTYPE_p_unsigned_long create_null_p__unsigned_long() {
        return new SWIGTYPE_p_unsigned_long(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_void create_null_p__void() {
        return new SWIGTYPE_p_void(gphoto2JNI.alloc(null), false);
    }

    public static SWIGTYPE_p_p__Camera create_null_p_p__Camera() {
        return new SWIGTYPE_p_p__Camera(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__CameraAbilitiesList create_null_p_p__CameraAbilitiesList() {
        return new SWIGTYPE_p_p__CameraAbilitiesList(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__CameraFile create_null_p_p__CameraFile() {
        return new SWIGTYPE_p_p__CameraFile(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__CameraList create_null_p_p__CameraList() {
        return new SWIGTYPE_p_p__CameraList(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__CameraStorageInformation create_null_p_p__CameraStorageInformation() {
        return new SWIGTYPE_p_p__CameraStorageInformation(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__CameraWidget create_null_p_p__CameraWidget() {
        return new SWIGTYPE_p_p__CameraWidget(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p__GPPortInfoList create_null_p_p__GPPortInfoList() {
        return new SWIGTYPE_p_p__GPPortInfoList(gphoto2JNI.alloc(0L), false);
    }

    public static SWIGTYPE_p_p_char create_null_p_p__char() {
        return new SWIGTYPE_p_p_char(gphoto2JNI.alloc(null), false);
    }

    public static SWIGTYPE_p_p_void create_null_p_p__void() {
        return new SWIGTYPE_p_p_void(gphoto2JNI.alloc(0L), false);
    }

    public static void delete_p__unsigned_long(SWIGTYPE_p_unsigned_long p) {
        gphoto2JNI.free(SWIGTYPE_p_unsigned_long.getCPtr(p));
    }

    public static void delete_p__void(SWIGTYPE_p_void p) {
        gphoto2JNI.free(SWIGTYPE_p_void.getCPtr(p));
    }

    public static void delete_p_p__CameraFile(SWIGTYPE_p_p__CameraFile pp) {
        gphoto2JNI.free(SWIGTYPE_p_p__CameraFile.getCPtr(pp));
    }

    public static void delete_p_p__CameraStorageInformation(SWIGTYPE_p_p__CameraStorageInformation pp) {
        long p = SWIGTYPE_p_p__CameraStorageInformation.getCPtr(pp);
        // the storage information array belongs to the holder
        gphoto2JNI.free(target(p));
        gphoto2JNI.free(p);
    }

    public static void delete_p_p__CameraWidget(SWIGTYPE_p_p__CameraWidget pp) {
        gphoto2JNI.free(SWIGTYPE_p_p__CameraWidget.getCPtr(pp));
    }

    public static void delete_p_p__GPPortInfoList(SWIGTYPE_p_p__GPPortInfoList pp) {
        gphoto2JNI.free(SWIGTYPE_p_p__GPPortInfoList.getCPtr(pp));
    }

    public static void delete_p_p__char(SWIGTYPE_p_p_char pp) {
        gphoto2JNI.free(SWIGTYPE_p_p_char.getCPtr(pp));
    }

    public static int dereference_p__CameraEventType(SWIGTYPE_p_CameraEventType p) {
        return (Integer) at(SWIGTYPE_p_CameraEventType.getCPtr(p));
    }

    public static int dereference_p__CameraWidgetType(SWIGTYPE_p_CameraWidgetType p) {
        return (Integer) at(SWIGTYPE_p_CameraWidgetType.getCPtr(p));
    }

    public static long dereference_p__unsigned_long(SWIGTYPE_p_unsigned_long p) {
        return gphoto2JNI.dereference_p__unsigned_long(SWIGTYPE_p_unsigned_long.getCPtr(p));
    }

    public static float dereference_p__voidtoFloat(SWIGTYPE_p_void p) {
        return (Float) at(SWIGTYPE_p_void.getCPtr(p));
    }

    public static String dereference_p__voidtoString(SWIGTYPE_p_void p) {
        return (String) at(SWIGTYPE_p_void.getCPtr(p));
    }

    public static _Camera dereference_p_p__Camera(SWIGTYPE_p_p__Camera pp) {
        return new _Camera(target(SWIGTYPE_p_p__Camera.getCPtr(pp)), false);
    }

    public static _CameraAbilitiesList dereference_p_p__CameraAbilitiesList(SWIGTYPE_p_p__CameraAbilitiesList pp) {
        return new _CameraAbilitiesList(target(SWIGTYPE_p_p__CameraAbilitiesList.getCPtr(pp)), false);
    }

    public static SWIGTYPE_p__CameraFile dereference_p_p__CameraFile(SWIGTYPE_p_p__CameraFile pp) {
        return new SWIGTYPE_p__CameraFile(target(SWIGTYPE_p_p__CameraFile.getCPtr(pp)), false);
    }

    public static SWIGTYPE_p__CameraList dereference_p_p__CameraList(SWIGTYPE_p_p__CameraList pp) {
        return new SWIGTYPE_p__CameraList(target(SWIGTYPE_p_p__CameraList.getCPtr(pp)), false);
    }

    public static CameraStorageInformation dereference_p_p__CameraStorageInformation(
            SWIGTYPE_p_p__CameraStorageInformation pp) {
        return (CameraStorageInformation) at(target(SWIGTYPE_p_p__CameraStorageInformation.getCPtr(pp)));
    }

    public static SWIGTYPE_p__CameraWidget dereference_p_p__CameraWidget(SWIGTYPE_p_p__CameraWidget pp) {
        return new SWIGTYPE_p__CameraWidget(target(SWIGTYPE_p_p__CameraWidget.getCPtr(pp)), false);
    }

    public static _GPPortInfoList dereference_p_p__GPPortInfoList(SWIGTYPE_p_p__GPPortInfoList pp) {
        return new _GPPortInfoList(target(SWIGTYPE_p_p__GPPortInfoList.getCPtr(pp)), false);
    }

    public static byte[] dereference_p_p__byte(SWIGTYPE_p_p_char pp, long size) {
        return Arrays.copyOf((byte[]) at(SWIGTYPE_p_p_char.getCPtr(pp)), (int) size);
    }

    public static String dereference_p_p__char(SWIGTYPE_p_p_char pp) {
        return (String) at(SWIGTYPE_p_p_char.getCPtr(pp));
    }

    public static long dereference_p_p__voidToLong(SWIGTYPE_p_p_void pp) {
        return (Long) at(SWIGTYPE_p_p_void.getCPtr(pp));
    }

    public static int gp_abilities_list_new(SWIGTYPE_p_p__CameraAbilitiesList pp) {
        point(SWIGTYPE_p_p__CameraAbilitiesList.getCPtr(pp), new ArrayList<String>());
        return SimCamera.GP_OK;
    }

    /** The one camera model this camera library drives. */
    public static int gp_abilities_list_load(_CameraAbilitiesList list, _GPContext context) {
        list(_CameraAbilitiesList.getCPtr(list)).add(MODEL);
        return SimCamera.GP_OK;
    }

    public static int gp_abilities_list_lookup_model(_CameraAbilitiesList list, String model) {
        int i = list(_CameraAbilitiesList.getCPtr(list)).indexOf(model);
        return i < 0 ? GP_ERROR_MODEL_NOT_FOUND : i;
    }

    /**
     * Only checks the index and leaves abilities unfilled, unlike libgphoto2, which copies the
     * model's abilities into it.
     */
    public static int gp_abilities_list_get_abilities(_CameraAbilitiesList list, int index, CameraAbilities abilities) {
        int size = list(_CameraAbilitiesList.getCPtr(list)).size();
        return index < 0 || index >= size ? SimCamera.GP_ERROR_BAD_PARAMETERS : SimCamera.GP_OK;
    }

    public static int gp_abilities_list_free(_CameraAbilitiesList list) {
        gphoto2JNI.free(_CameraAbilitiesList.getCPtr(list));
        return SimCamera.GP_OK;
    }

    /** No native libraries exist, so there is nothing to point at them. */
    public static int gp_camera_set_libPath(String path) {
        return SimCamera.GP_OK;
    }

    public static int gp_camera_new(SWIGTYPE_p_p__Camera pp) {
        point(SWIGTYPE_p_p__Camera.getCPtr(pp), new SimCamera());
        return SimCamera.GP_OK;
    }

    /** The simulated camera needs neither its port (the IP address is never contacted) nor its model. */
    public static int gp_camera_set_port_info(_Camera camera, GPPortInfo info) {
        return SimCamera.GP_OK;
    }

    public static int gp_camera_set_abilities(_Camera camera, CameraAbilities abilities) {
        return SimCamera.GP_OK;
    }

    public static int gp_camera_init(_Camera camera, _GPContext context) {
        return cam(camera).init();
    }

    /** Closes the session, which ends a continuous capture; the app also calls it with no camera. */
    public static int gp_camera_exit(_Camera camera, _GPContext context) {
        if (cam(camera) != null) {
            cam(camera).stopContinuousCapture();
        }
        return SimCamera.GP_OK;
    }

    /**
     * Frees the cell at once, unlike libgphoto2, which keeps a reference count and frees the
     * camera only when that count reaches zero.
     */
    public static int gp_camera_unref(_Camera camera) {
        gphoto2JNI.free(_Camera.getCPtr(camera));
        return SimCamera.GP_OK;
    }

    public static int gp_camera_get_config(_Camera camera, SWIGTYPE_p_p__CameraWidget pp, _GPContext context) {
        gphoto2JNI.poke(SWIGTYPE_p_p__CameraWidget.getCPtr(pp), cam(camera).getConfig().address);
        return SimCamera.GP_OK;
    }

    public static int gp_camera_set_config(_Camera camera, SWIGTYPE_p__CameraWidget window, _GPContext context) {
        try {
            return cam(camera).setConfig(widget(window));
        } catch (IOException e) {
            return SimCamera.GP_ERROR_IO;
        }
    }

    /**
     * Reports one storage with only free kilobytes and free images set, unlike libgphoto2, which
     * fills in the fields the camera reports for each of its storages.
     */
    public static int gp_camera_get_storageinfo(_Camera camera, SWIGTYPE_p_p__CameraStorageInformation pp,
            SWIGTYPE_p_int count, _GPContext context) {
        SimCamera c = cam(camera);
        CameraStorageInformation info = new CameraStorageInformation();
        long free = c.free();
        info.freekbytes = free / 1024;
        info.freeimages = free / c.sensorSize();
        point(SWIGTYPE_p_p__CameraStorageInformation.getCPtr(pp), info);
        gphoto2JNI.poke(SWIGTYPE_p_int.getCPtr(count), 1);
        return SimCamera.GP_OK;
    }

    public static int gp_camera_get_event_status(_Camera camera) {
        return cam(camera).pendingEvents();
    }

    /**
     * The timeout is ignored: this returns at once, giving a GP_EVENT_TIMEOUT event when none is
     * queued, whereas libgphoto2 waits up to timeout milliseconds for an event.
     */
    public static int gp_camera_wait_for_event(_Camera camera, int timeout, SWIGTYPE_p_CameraEventType type,
            SWIGTYPE_p_p_void data, SWIGTYPE_p_p_void data2, SWIGTYPE_p_p_void data3, _GPContext context) {
        long[] e = cam(camera).nextEvent();
        gphoto2JNI.poke(SWIGTYPE_p_CameraEventType.getCPtr(type), (int) e[0]);
        gphoto2JNI.poke(SWIGTYPE_p_p_void.getCPtr(data), e[1]);
        gphoto2JNI.poke(SWIGTYPE_p_p_void.getCPtr(data2), e[2]);
        gphoto2JNI.poke(SWIGTYPE_p_p_void.getCPtr(data3), e[3]);
        return SimCamera.GP_OK;
    }

    /**
     * The capture type is ignored and JPEG photos are taken whatever it is, unlike libgphoto2,
     * which hands the type (image, movie, sound) to the camera driver.
     */
    public static int gp_camera_capture(_Camera camera, CameraCaptureType type, CameraFilePath path, _GPContext context) {
        return cam(camera).capture(path);
    }

    public static int gp_camera_stop_continuous_capture(_Camera camera) {
        return cam(camera).stopContinuousCapture();
    }

    public static int gp_camera_set_zoom(_Camera camera, int command) {
        try {
            return cam(camera).zoom(command);
        } catch (IOException e) {
            return SimCamera.GP_ERROR_IO;
        }
    }

    public static int gp_camera_sd_format(_Camera camera) {
        return cam(camera).format();
    }

    public static int gp_camera_folder_list_files(_Camera camera, String folder, SWIGTYPE_p__CameraList list,
            _GPContext context) {
        return cam(camera).list(folder, false, list(SWIGTYPE_p__CameraList.getCPtr(list)));
    }

    public static int gp_camera_folder_list_folders(_Camera camera, String folder, SWIGTYPE_p__CameraList list,
            _GPContext context) {
        return cam(camera).list(folder, true, list(SWIGTYPE_p__CameraList.getCPtr(list)));
    }

    public static int gp_camera_file_get_info(_Camera camera, String folder, String name, CameraFileInfo info,
            _GPContext context) {
        File f = cam(camera).file(folder, name);
        if (f == null) {
            return SimCamera.GP_ERROR_FILE_NOT_FOUND;
        }
        try {
            info.getFile().size = f.length();
            info.getFile().type = SimCamera.mimeType(name);
            gphoto2JNI.poke(SWIGTYPE_p_time_t.getCPtr(info.getFile().mtime), f.lastModified() / 1000);
            info.getPreview().size = SimCamera.preview(name, Files.readAllBytes(f.toPath())).length;
            return SimCamera.GP_OK;
        } catch (IOException e) {
            return SimCamera.GP_ERROR_IO;
        }
    }

    public static int gp_camera_file_get(_Camera camera, String folder, String name, CameraFileType type,
            SWIGTYPE_p__CameraFile file, _GPContext context) {
        File f = cam(camera).file(folder, name);
        if (f == null) {
            return SimCamera.GP_ERROR_FILE_NOT_FOUND;
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            if (type == CameraFileType.GP_FILE_TYPE_PREVIEW) {
                data = SimCamera.preview(name, data);
            }
            gphoto2JNI.poke(SWIGTYPE_p__CameraFile.getCPtr(file), data);
            return data.length > 0 ? SimCamera.GP_OK : SimCamera.GP_ERROR_NOT_SUPPORTED;
        } catch (IOException e) {
            return SimCamera.GP_ERROR_IO;
        }
    }

    public static int gp_camera_file_delete(_Camera camera, String folder, String name, _GPContext context) {
        return cam(camera).delete(folder, name);
    }

    /** src is relative to the card (the camera folder); dest is the local file to write. */
    public static int gp_camera_ftp_get_file(_Camera camera, String host, int port, String src, String dest,
            int bufferSize) {
        return cam(camera).ftpGet(src, dest, bufferSize);
    }

    public static int gp_camera_ftp_abort(_Camera camera) {
        cam(camera).ftpAbort();
        return SimCamera.GP_OK;
    }

    /** Bytes received so far by the current or last FTP download. */
    public static long gp_camera_ftp_getfileprogress(_Camera camera) {
        return cam(camera).ftpProgress;
    }

    /** Data rate of the current or last FTP download in kB/s. */
    public static int gp_camera_ftp_datarate(_Camera camera) {
        return cam(camera).ftpRate;
    }

    public static _GPContext gp_context_new() {
        return new _GPContext(gphoto2JNI.alloc(new Object()), false);
    }

    public static int gp_file_new(SWIGTYPE_p_p__CameraFile pp) {
        point(SWIGTYPE_p_p__CameraFile.getCPtr(pp), new byte[0]);
        return SimCamera.GP_OK;
    }

    public static int gp_file_unref(SWIGTYPE_p__CameraFile file) {
        gphoto2JNI.free(SWIGTYPE_p__CameraFile.getCPtr(file));
        return SimCamera.GP_OK;
    }

    public static int gp_file_get_data_and_size(SWIGTYPE_p__CameraFile file, SWIGTYPE_p_p_char data,
            SWIGTYPE_p_unsigned_long size) {
        byte[] bytes = (byte[]) at(SWIGTYPE_p__CameraFile.getCPtr(file));
        gphoto2JNI.poke(SWIGTYPE_p_p_char.getCPtr(data), bytes);
        gphoto2JNI.poke(SWIGTYPE_p_unsigned_long.getCPtr(size), (long) bytes.length);
        return SimCamera.GP_OK;
    }

    public static int gp_list_new(SWIGTYPE_p_p__CameraList pp) {
        point(SWIGTYPE_p_p__CameraList.getCPtr(pp), new ArrayList<String>());
        return SimCamera.GP_OK;
    }

    public static int gp_list_free(SWIGTYPE_p__CameraList list) {
        gphoto2JNI.free(SWIGTYPE_p__CameraList.getCPtr(list));
        return SimCamera.GP_OK;
    }

    public static int gp_list_count(SWIGTYPE_p__CameraList list) {
        return list(SWIGTYPE_p__CameraList.getCPtr(list)).size();
    }

    /**
     * An index out of range throws IndexOutOfBoundsException here, where libgphoto2 returns
     * GP_ERROR_BAD_PARAMETERS.
     */
    public static int gp_list_get_name(SWIGTYPE_p__CameraList list, int index, SWIGTYPE_p_p_char name) {
        gphoto2JNI.poke(SWIGTYPE_p_p_char.getCPtr(name), list(SWIGTYPE_p__CameraList.getCPtr(list)).get(index));
        return SimCamera.GP_OK;
    }

    public static int gp_port_info_list_new(SWIGTYPE_p_p__GPPortInfoList pp) {
        point(SWIGTYPE_p_p__GPPortInfoList.getCPtr(pp), new ArrayList<String>());
        return SimCamera.GP_OK;
    }

    /** The one port type this camera library talks over. */
    public static int gp_port_info_list_load(_GPPortInfoList list) {
        list(_GPPortInfoList.getCPtr(list)).add(PORT_TYPE);
        return SimCamera.GP_OK;
    }

    /** As in libgphoto2, a PTP/IP address is added to the list as a port of its own. */
    public static int gp_port_info_list_lookup_path(_GPPortInfoList list, String path) {
        List<String> ports = list(_GPPortInfoList.getCPtr(list));
        if (!ports.contains(path) && path.startsWith(PORT_TYPE)) {
            ports.add(path);
        }
        int i = ports.indexOf(path);
        return i < 0 ? GP_ERROR_UNKNOWN_PORT : i;
    }

    /**
     * Only checks the index and leaves info unfilled, unlike libgphoto2, which copies the port's
     * entry into it.
     */
    public static int gp_port_info_list_get_info(_GPPortInfoList list, int index, GPPortInfo info) {
        int size = list(_GPPortInfoList.getCPtr(list)).size();
        return index < 0 || index >= size ? SimCamera.GP_ERROR_BAD_PARAMETERS : SimCamera.GP_OK;
    }

    public static int gp_port_info_list_free(_GPPortInfoList list) {
        gphoto2JNI.free(_GPPortInfoList.getCPtr(list));
        return SimCamera.GP_OK;
    }

    public static int gp_widget_count_children(SWIGTYPE_p__CameraWidget widget) {
        return widget(widget).children.size();
    }

    /**
     * An index out of range throws IndexOutOfBoundsException here, where libgphoto2 returns
     * GP_ERROR_BAD_PARAMETERS.
     */
    public static int gp_widget_get_child(SWIGTYPE_p__CameraWidget widget, int index, SWIGTYPE_p_p__CameraWidget child) {
        gphoto2JNI.poke(SWIGTYPE_p_p__CameraWidget.getCPtr(child), widget(widget).children.get(index).address);
        return SimCamera.GP_OK;
    }

    public static int gp_widget_get_child_by_label(SWIGTYPE_p__CameraWidget widget, String label,
            SWIGTYPE_p_p__CameraWidget child) {
        SimCamera.Widget w = widget(widget).find(label);
        gphoto2JNI.poke(SWIGTYPE_p_p__CameraWidget.getCPtr(child), w == null ? 0L : w.address);
        return w == null ? SimCamera.GP_ERROR_BAD_PARAMETERS : SimCamera.GP_OK;
    }

    public static int gp_widget_count_choices(SWIGTYPE_p__CameraWidget widget) {
        return widget(widget).choices.length;
    }

    public static int gp_widget_get_choice(SWIGTYPE_p__CameraWidget widget, int index, SWIGTYPE_p_p_char choice) {
        gphoto2JNI.poke(SWIGTYPE_p_p_char.getCPtr(choice), widget(widget).choices[index]);
        return SimCamera.GP_OK;
    }

    public static int gp_widget_get_label(SWIGTYPE_p__CameraWidget widget, SWIGTYPE_p_p_char label) {
        gphoto2JNI.poke(SWIGTYPE_p_p_char.getCPtr(label), widget(widget).label);
        return SimCamera.GP_OK;
    }

    /** The camera gives no help texts. */
    public static int gp_widget_get_info(SWIGTYPE_p__CameraWidget widget, SWIGTYPE_p_p_char info) {
        gphoto2JNI.poke(SWIGTYPE_p_p_char.getCPtr(info), "");
        return SimCamera.GP_OK;
    }

    public static int gp_widget_get_type(SWIGTYPE_p__CameraWidget widget, SWIGTYPE_p_CameraWidgetType type) {
        gphoto2JNI.poke(SWIGTYPE_p_CameraWidgetType.getCPtr(type), widget(widget).type.swigValue());
        return SimCamera.GP_OK;
    }

    /** Text, menu and radio values are strings, range values floats (as in libgphoto2). */
    public static int gp_widget_get_value(SWIGTYPE_p__CameraWidget widget, SWIGTYPE_p_void value) {
        SimCamera.Widget w = widget(widget);
        gphoto2JNI.poke(SWIGTYPE_p_void.getCPtr(value),
                w.type == CameraWidgetType.GP_WIDGET_RANGE ? (Object) Float.valueOf(w.value) : w.value);
        return SimCamera.GP_OK;
    }

    public static int gp_widget_set_stringvalue(SWIGTYPE_p__CameraWidget widget, String value) {
        SimCamera.Widget w = widget(widget);
        w.value = value;
        w.changed = true;
        return SimCamera.GP_OK;
    }
}
