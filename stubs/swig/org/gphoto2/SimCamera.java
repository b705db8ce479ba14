// Stand-in for the camera behind the gphoto2 SWIG binding: a simulated PTP/IP camera kept in a
// folder (system property camera.dir, default stubs/camera). The folder holds config.txt (the
// widget tree, see the sample), sensor.jpg (what every photo is a copy of) and the card's DCIM tree,
// seen through gphoto2 as /store_00010001/DCIM/... The card's size is the system property
// camera.capacity (bytes, default 64 MiB), its FTP link rate camera.ftp.rate (kB/s, default 2048).
// The memory card and the battery level in config.txt may be edited while the camera runs, as a
// user takes the card out or the battery runs down. No network is used.
package swig.org.gphoto2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class SimCamera {
    static final int GP_OK = 0, GP_ERROR_BAD_PARAMETERS = -2, GP_ERROR_NOT_SUPPORTED = -6, GP_ERROR_IO = -7,
            GP_ERROR_DIRECTORY_NOT_FOUND = -107, GP_ERROR_FILE_NOT_FOUND = -108, GP_ERROR_CANCEL = -112,
            GP_ERROR_NO_SPACE = -115;
    static final String STORE = "/store_00010001";
    // card info parameters: the card put in or taken out, a battery report (the data is the level,
    // 0 to 3) and the request to the app to exit, sent when the camera turns off on an empty battery
    private static final int PARAM_CARD_IN = 0x3701, PARAM_CARD_OUT = 0x3702, PARAM_BATTERY = 0x3801,
            PARAM_APP_EXIT = 0xe001;
    private static final String BATTERY = "Battery Level", CARD = "Memory Card";
    private static final int ZOOM_IN = 0xc005;
    private static final String SWITCH_MODE = "PTP Property 0xd604", RECORDING = "17";

    /** One config widget; gp_camera_get_config hands out copies, each with its own address. */
    static class Widget {
        final String label;
        final CameraWidgetType type;
        String value;
        final String[] choices;
        final List<Widget> children = new ArrayList<Widget>();
        boolean changed;
        long address;

        Widget(String label, CameraWidgetType type, String value, String[] choices) {
            this.label = label;
            this.type = type;
            this.value = value;
            this.choices = choices;
        }

        Widget find(String label) {
            if (this.label.equals(label)) {
                return this;
            }
            for (Widget child : children) {
                Widget w = child.find(label);
                if (w != null) {
                    return w;
                }
            }
            return null;
        }
    }

    private File root, config;
    private Widget tree;
    private final ArrayDeque<long[]> events = new ArrayDeque<long[]>();
    private long recordingStart;
    private volatile Thread continuous;
    private volatile boolean ftpAbort;
    volatile long ftpProgress;
    volatile int ftpRate;

    synchronized int init() {
        root = new File(System.getProperty("camera.dir", "stubs/camera"));
        config = new File(root, "config.txt");
        try {
            Widget section = null;
            for (String line : Files.readAllLines(config.toPath())) {
                String[] f = line.trim().split("\\s*\\|\\s*");
                if (f.length < 2 || f[0].startsWith("#")) {
                    continue;
                }
                CameraWidgetType type = CameraWidgetType.valueOf("GP_WIDGET_" + f[0].toUpperCase(Locale.US));
                Widget w = new Widget(f[1], type, f.length > 2 ? f[2] : "", f.length > 3 ? f[3].split(";") : new String[0]);
                if (type == CameraWidgetType.GP_WIDGET_WINDOW) {
                    tree = w;
                } else {
                    (section == null || type == CameraWidgetType.GP_WIDGET_SECTION ? tree : section).children.add(w);
                    if (type == CameraWidgetType.GP_WIDGET_SECTION) {
                        section = w;
                    }
                }
            }
        } catch (IOException e) {
            // no camera folder: the camera does not answer
            return GP_ERROR_IO;
        }
        queue(CameraEventType.GP_EVENT_CARD_INFO, PARAM_BATTERY, Long.parseLong(tree.find(BATTERY).value));
        return GP_OK;
    }

    synchronized Widget getConfig() {
        Widget copy = copy(tree);
        // seconds of video that fit on the card, at one sensor frame per second
        copy.find("PTP Property 0xd610").value = String.valueOf(free() / sensorSize());
        return copy;
    }

    private static Widget copy(Widget w) {
        Widget c = new Widget(w.label, w.type, w.value, w.choices);
        for (Widget child : w.children) {
            c.children.add(copy(child));
        }
        c.address = gphoto2JNI.alloc(c);
        return c;
    }

    /** Applies the widgets marked changed (and clears the marks), then writes config.txt. */
    synchronized int setConfig(Widget w) throws IOException {
        if (w.changed) {
            w.changed = false;
            Widget mine = tree.find(w.label);
            String old = mine.value;
            mine.value = w.value.startsWith("0x") ? String.valueOf(Long.parseLong(w.value.substring(2), 16)) : w.value;
            if (w.label.equals(SWITCH_MODE) && !old.equals(mine.value)) {
                if (mine.value.equals(RECORDING)) {
                    recordingStart = System.currentTimeMillis();
                } else if (old.equals(RECORDING)) {
                    stopRecording();
                }
            }
            save();
        }
        for (Widget child : w.children) {
            setConfig(child);
        }
        return GP_OK;
    }

    private void save() throws IOException {
        watch();
        List<String> lines = Files.readAllLines(config.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).trim().split("\\s*\\|\\s*");
            if (f.length > 2 && !f[0].startsWith("#")) {
                f[2] = tree.find(f[1]).value;
                lines.set(i, String.join(" | ", f));
            }
        }
        Files.write(config.toPath(), lines);
    }

    private void stopRecording() throws IOException {
        byte[] frame = Files.readAllBytes(sensor().toPath());
        int frames = (int) Math.min(Math.max(1, (System.currentTimeMillis() - recordingStart) / 1000),
                free() / frame.length);
        if (frames > 0) {
            byte[][] all = new byte[frames][];
            Arrays.fill(all, frame);
            Files.write(newFile("VID_", ".AVI").toPath(), avi(all));
            queue(CameraEventType.GP_EVENT_FILE_ADDED, 0, 0);
            queue(CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED, 0, 0);
        }
    }

    synchronized int zoom(int command) throws IOException {
        Widget zoom = tree.find("Digital Zoom");
        int i = Arrays.asList(zoom.choices).indexOf(zoom.value) + (command == ZOOM_IN ? 1 : -1);
        zoom.value = zoom.choices[Math.max(0, Math.min(zoom.choices.length - 1, i))];
        save();
        return GP_OK;
    }

    /**
     * Waits the capture delay (none on a camera without one), then takes Burst Number photos;
     * 65535 shoots on until stopped.
     */
    int capture(CameraFilePath path) {
        String delay = value("Capture Delay");
        try {
            Thread.sleep(delay == null ? 0 : (long) (Float.parseFloat(delay.replace("s", "")) * 1000));
        } catch (InterruptedException e) {
        }
        int shots = Integer.parseInt(value("Burst Number"));
        int result = shoot(shots == 65535 ? 1 : shots, path);
        if (result == GP_OK) {
            queue(CameraEventType.GP_EVENT_CAPTURE_COMPLETE, 0, 0);
            queue(CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED, 0, 0);
            if (shots == 65535) {
                continuous = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (continuous == this && shoot(1, null) == GP_OK) {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                };
                continuous.setDaemon(true);
                continuous.start();
            }
        }
        return result;
    }

    int stopContinuousCapture() {
        Thread t = continuous;
        if (t == null) {
            return GP_ERROR_BAD_PARAMETERS;
        }
        continuous = null;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
        queue(CameraEventType.GP_EVENT_CONT_CAPTURE_STORE_COMPLETE, 0, 0);
        queue(CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED, 0, 0);
        return GP_OK;
    }

    private synchronized int shoot(int shots, CameraFilePath path) {
        try {
            byte[] photo = Files.readAllBytes(sensor().toPath());
            for (int i = 0; i < shots; i++) {
                if (free() < photo.length) {
                    queue(CameraEventType.GP_EVENT_STORAGE_FULL, 0, 0);
                    return i == 0 ? GP_ERROR_NO_SPACE : GP_OK;
                }
                File f = newFile("IMG_", ".JPG");
                Files.write(f.toPath(), photo);
                queue(CameraEventType.GP_EVENT_FILE_ADDED, 0, 0);
                if (path != null) {
                    path.folder = STORE + "/DCIM/" + f.getParentFile().getName();
                    path.name = f.getName();
                }
            }
            return GP_OK;
        } catch (IOException e) {
            return GP_ERROR_IO;
        }
    }

    /** The next free number over the whole card, in the newest DCIM folder (made if missing). */
    private File newFile(String prefix, String ext) {
        long number = 0;
        for (File f : files(new File(root, "DCIM"), new ArrayList<File>())) {
            String digits = f.getName().replaceAll("\\.[^.]*$", "").replaceAll("\\D", "");
            if (digits.length() > 0 && digits.length() < 10) {
                number = Math.max(number, Long.parseLong(digits));
            }
        }
        File[] dirs = new File(root, "DCIM").listFiles();
        File dir = null;
        for (File d : dirs == null ? new File[0] : dirs) {
            if (d.isDirectory() && (dir == null || d.getName().compareTo(dir.getName()) > 0)) {
                dir = d;
            }
        }
        if (dir == null) {
            dir = new File(root, "DCIM/100MEDIA");
            dir.mkdirs();
            queue(CameraEventType.GP_EVENT_FOLDER_ADDED, 0, 0);
        }
        return new File(dir, String.format(Locale.US, "%s%04d%s", prefix, number + 1, ext));
    }

    synchronized int format() {
        delete(new File(root, "DCIM"));
        queue(CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED, 0, 0);
        return GP_OK;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        f.delete();
    }

    /** The folder a camera path names: the store is the camera folder, showing only its DCIM tree. */
    private File folder(String path) {
        if (path.equals(STORE)) {
            return root;
        }
        String rel = path.startsWith(STORE + "/") ? path.substring(STORE.length() + 1) : "";
        return rel.equals("DCIM") || rel.startsWith("DCIM/") ? new File(root, rel) : null;
    }

    File file(String folder, String name) {
        File dir = folder(folder);
        File f = dir == null || dir == root ? null : new File(dir, name);
        return f != null && f.isFile() ? f : null;
    }

    synchronized int list(String path, boolean folders, List<String> out) {
        out.clear();
        if (path.equals("/")) {
            if (folders) {
                out.add(STORE.substring(1));
            }
            return GP_OK;
        }
        File dir = folder(path);
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return GP_ERROR_DIRECTORY_NOT_FOUND;
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory() == folders && (dir != root || f.getName().equals("DCIM"))) {
                out.add(f.getName());
            }
        }
        return GP_OK;
    }

    synchronized int delete(String folder, String name) {
        File f = file(folder, name);
        if (f == null || !f.delete()) {
            return GP_ERROR_FILE_NOT_FOUND;
        }
        queue(CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED, 0, 0);
        return GP_OK;
    }

    static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("avi") ? "video/x-msvideo"
                : ext.equals("mov") ? "video/quicktime" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
    }

    /** A photo is its own preview; a video's preview is its first JPEG frame (empty if none). */
    static byte[] preview(String name, byte[] data) {
        if (mimeType(name).startsWith("image/")) {
            return data;
        }
        int start = find(data, 0xd8, 0), end = start < 0 ? -1 : find(data, 0xd9, start);
        return end < 0 ? new byte[0] : Arrays.copyOfRange(data, start, end + 2);
    }

    private static int find(byte[] data, int marker, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == marker) {
                return i;
            }
        }
        return -1;
    }

    /**
     * FTP download of a card file (path relative to the camera folder) to a local file, at most at
     * the Wi-Fi link's rate: the system property camera.ftp.rate (kB/s, default 2048).
     */
    int ftpGet(String src, String dest, int bufferSize) {
        ftpAbort = false;
        ftpProgress = 0;
        ftpRate = 0;
        long start = System.currentTimeMillis();
        long link = Math.max(1, Long.getLong("camera.ftp.rate", 2048L)) * 1024;
        try {
            InputStream in = new FileInputStream(new File(root, src));
            OutputStream out = new FileOutputStream(dest);
            try {
                // packets of at most 64 kB, so an abort stops the transfer soon
                byte[] buffer = new byte[Math.min(bufferSize, 64 * 1024)];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (ftpAbort) {
                        return GP_ERROR_CANCEL;
                    }
                    out.write(buffer, 0, n);
                    ftpProgress += n;
                    Thread.sleep(Math.max(0, start + ftpProgress * 1000 / link - System.currentTimeMillis()));
                    // kB per second
                    ftpRate = (int) (ftpProgress * 1000 / 1024 / Math.max(1, System.currentTimeMillis() - start));
                }
            } finally {
                in.close();
                out.close();
            }
            return GP_OK;
        } catch (IOException e) {
            return GP_ERROR_IO;
        } catch (InterruptedException e) {
            return GP_ERROR_CANCEL;
        }
    }

    void ftpAbort() {
        ftpAbort = true;
    }

    /** Nothing is free while the memory card is out. */
    synchronized long free() {
        Widget card = tree == null ? null : tree.find(CARD);
        if (card != null && card.value.equals("0")) {
            return 0;
        }
        long used = 0;
        for (File f : files(new File(root, "DCIM"), new ArrayList<File>())) {
            used += f.length();
        }
        return Math.max(0, Long.getLong("camera.capacity", 64L << 20) - used);
    }

    long sensorSize() {
        return Math.max(1, sensor().length());
    }

    private File sensor() {
        return new File(root, "sensor.jpg");
    }

    private static List<File> files(File dir, List<File> out) {
        File[] children = dir.listFiles();
        for (File f : children == null ? new File[0] : children) {
            if (f.isDirectory()) {
                files(f, out);
            } else {
                out.add(f);
            }
        }
        return out;
    }

    /** The value of the widget with label, or null when the camera has no such widget. */
    private synchronized String value(String label) {
        Widget w = tree.find(label);
        return w == null ? null : w.value;
    }

    synchronized void queue(CameraEventType type, long data, long data2) {
        events.add(new long[] {type.swigValue(), data, data2, 0});
    }

    synchronized int pendingEvents() {
        try {
            if (tree != null) {
                watch();
            }
        } catch (IOException e) {
            // config.txt unreadable: nothing new to report
        }
        return events.size();
    }

    /**
     * Reports what was changed in config.txt outside the app since the last look: the memory card
     * (1 in, 0 out) and the battery level; at 0 the camera asks the app to exit and turns off.
     */
    private void watch() throws IOException {
        for (String line : Files.readAllLines(config.toPath())) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            Widget w = f.length > 2 && (f[1].equals(BATTERY) || f[1].equals(CARD)) ? tree.find(f[1]) : null;
            if (w == null || w.value.equals(f[2])) {
                continue;
            }
            w.value = f[2];
            if (w.label.equals(CARD)) {
                queue(CameraEventType.GP_EVENT_CARD_INFO, f[2].equals("0") ? PARAM_CARD_OUT : PARAM_CARD_IN, 0);
            } else {
                queue(CameraEventType.GP_EVENT_CARD_INFO, PARAM_BATTERY, Long.parseLong(f[2]));
                if (f[2].equals("0")) {
                    queue(CameraEventType.GP_EVENT_CARD_INFO, PARAM_APP_EXIT, 0);
                }
            }
        }
    }

    /** The next event as {type, data, data2, data3}; a timeout event when none is pending. */
    synchronized long[] nextEvent() {
        long[] e = events.poll();
        return e != null ? e : new long[] {CameraEventType.GP_EVENT_TIMEOUT.swigValue(), 0, 0, 0};
    }

    /** A Motion-JPEG AVI at one frame per second. */
    static byte[] avi(byte[][] frames) {
        int movi = 4, w = 0, h = 0;
        for (byte[] f : frames) {
            movi += 8 + f.length + (f.length & 1);
        }
        byte[] j = frames[0];
        // width and height from the first frame's SOF marker
        for (int i = 2; i + 8 < j.length; i += 2 + ((j[i + 2] & 0xff) << 8 | (j[i + 3] & 0xff))) {
            int marker = j[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xc3) {
                h = (j[i + 5] & 0xff) << 8 | (j[i + 6] & 0xff);
                w = (j[i + 7] & 0xff) << 8 | (j[i + 8] & 0xff);
                break;
            }
        }
        ByteBuffer b = ByteBuffer.allocate(12 + 200 + 8 + movi + 8 + 16 * frames.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourcc("RIFF")).putInt(b.capacity() - 8).put(fourcc("AVI LIST")).putInt(192).put(fourcc("hdrlavih")).putInt(56)
                .putInt(1000000).putInt(j.length).putInt(0).putInt(0x10).putInt(frames.length).putInt(0).putInt(1)
                .putInt(j.length).putInt(w).putInt(h).put(new byte[16])
                .put(fourcc("LIST")).putInt(116).put(fourcc("strlstrh")).putInt(56).put(fourcc("vidsMJPG")).putInt(0).putInt(0)
                .putInt(0).putInt(1).putInt(1).putInt(0).putInt(frames.length).putInt(j.length).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h)
                .put(fourcc("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .put(fourcc("MJPG")).putInt(w * h * 3).put(new byte[16])
                .put(fourcc("LIST")).putInt(movi).put(fourcc("movi"));
        for (byte[] f : frames) {
            b.put(fourcc("00dc")).putInt(f.length).put(f).put(new byte[f.length & 1]);
        }
        b.put(fourcc("idx1")).putInt(16 * frames.length);
        int offset = 4;
        for (byte[] f : frames) {
            b.put(fourcc("00dc")).putInt(0x10).putInt(offset).putInt(f.length);
            offset += 8 + f.length + (f.length & 1);
        }
        return b.array();
    }

    private static byte[] fourcc(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
