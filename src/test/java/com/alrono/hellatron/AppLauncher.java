package com.alrono.hellatron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a phone would; not a test (the "start" profile runs it, see README). Starts the
 * manifest's launcher activity, runs the main looper with the phone's clock kept to the real one
 * (the PTP task queue runs on its own thread), starts each activity and service the app asks for,
 * performs the taps listed in -Dtaps (a view id name, NAME#N for the Nth shown view with that id,
 * a text shown on the screen, its dialog or in a list, "long:" before a tap for a long-press,
 * "back", "boot" for the boot broadcast, "wifi-off" for a Wi-Fi loss, or "wait") and after each
 * step (about two seconds of the phone's time) prints the top screen's texts and saves a picture
 * of it in target/screens. The app's exit (ExtendedActivity.performKillProcess, e.g. back on the
 * camera screen) ends the process with System.exit, and the run with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final File SCREENS = new File("target/screens");

    /** The activity stack, top last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int step, toasts;

    @Test
    public void start() throws Exception {
        File cam = new File(System.getProperty("camera.dir", "stubs/camera"));
        if (cam.getCanonicalFile().equals(new File("stubs/camera").getCanonicalFile())) {
            // a copy, so taps such as capture or delete leave the sample as it is
            AppHarness.useSampleCamera(Files.createTempDirectory("camera").toFile());
        }
        System.out.println("camera folder: " + System.getProperty("camera.dir")
                + ", endpoint server: " + System.getProperty("endpoint.url", "(none)"));
        SCREENS.mkdirs();
        for (File f : SCREENS.listFiles()) {
            f.delete();
        }
        AppHarness.setWifi(true);
        Context app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        show("launch");
        pass();
        show("wait");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                pass();
                show(tap.trim());
            }
        }
        AppHarness.stopApp();
    }

    /** About two seconds of the phone's time: the app runs, and starts what it asks to start. */
    private void pass() throws Exception {
        for (int i = 0; i < 20; i++) {
            AppHarness.tick();
            for (Intent next; (next = AppHarness.nextStarted()) != null; ) {
                open(next);
            }
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                startService(service);
            }
            reap();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a started service's work as Android would: create, handle the intent, destroy. */
    private static void startService(Intent intent) throws Exception {
        System.out.println("(service started: " + intent.getComponent() + ")");
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts an activity over the top one: the top pauses, the new one resumes, the old one stops. */
    private void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("(no activity here for " + intent + ")");
            return;
        }
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) {
            prev.pause();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        stack.add(next);
        next.setup();
        if (prev != null) {
            prev.stop();
        }
    }

    /** Destroys finished activities; when the top one went, the one below it comes back. */
    private void reap() {
        boolean topGone = false;
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> a = stack.get(k);
            if (a.get().isFinishing()) {
                if (k == stack.size() - 1) {
                    a.pause().stop();
                    topGone = true;
                }
                a.destroy();
                stack.remove(k);
            }
        }
        if (topGone && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The last shown dialog of the top activity still showing, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && c != top()) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == top() && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void tap(String t) {
        Activity act = top();
        Dialog d = dialog();
        System.out.println("tap: " + t);
        boolean longPress = t.startsWith("long:");
        if (longPress) {
            t = t.substring("long:".length());
        }
        if (t.equals("boot")) {
            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(act == null ? null : act.getPackageName());
            RuntimeEnvironment.getApplication().sendBroadcast(boot);
            return;
        }
        if (t.equals("wifi-off")) {
            Intent drop = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            drop.putExtra(WifiManager.EXTRA_NETWORK_INFO, AppHarness.setWifi(false));
            RuntimeEnvironment.getApplication().sendBroadcast(drop);
            return;
        }
        if (act == null || t.equals("wait")) {
            return;
        }
        if (t.equals("back")) {
            if (d != null) {
                d.onBackPressed();
            } else {
                act.onBackPressed();
            }
            return;
        }
        View root = (d != null ? d.getWindow() : act.getWindow()).getDecorView();
        String name = t.replaceAll("#\\d+$", "");
        int nth = name.equals(t) ? 1 : Integer.parseInt(t.substring(name.length() + 1));
        int id = act.getResources().getIdentifier(name, "id", act.getPackageName());
        List<View> shown = new ArrayList<>();
        byId(root, id, shown);
        View v = id != 0 && shown.size() >= nth ? shown.get(nth - 1) : null;
        if (v == null) {
            v = byText(root, t);
        }
        if (v == null) {
            v = scrollTo(root, t);
        }
        if (v == null || !v.isShown()) {
            System.out.println("(nothing shown is called " + t + ")");
            return;
        }
        // the view's own listener, else the list item it belongs to
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (!longPress && c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                if (!longPress) {
                    list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                }
                return;
            }
        }
        if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /** Adds the shown views under v that have the id, in the screen's order. */
    private static void byId(View v, int id, List<View> out) {
        if (id != 0 && v.getId() == id && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            byId(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** Scrolls a shown list, item by item as a finger would, until a row with the text shows. */
    private static View scrollTo(View v, String text) {
        if (v instanceof AbsListView && v.isShown()) {
            AbsListView list = (AbsListView) v;
            for (int pos = 0; pos < list.getCount(); pos++) {
                list.setSelection(pos);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = byText(list, text);
                if (found != null) {
                    return found;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrollTo(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Prints the top screen's texts, its dialog's and a new toast's, and saves its picture. */
    private void show(String label) throws IOException {
        Activity act = top();
        System.out.println("== " + step + " " + label + ": " + (act == null ? "no screen left" : act.getClass().getName()));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (act != null) {
            View root = act.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            System.out.println("   screen: " + texts);
            Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            root.draw(c);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                texts.clear();
                texts(dv, texts);
                System.out.println("   dialog: " + texts);
                c.drawColor(0x99000000);
                c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            File png = new File(SCREENS, String.format("%02d-%s.png", step, label.replaceAll("[^A-Za-z0-9_]+", "_")));
            try (FileOutputStream out = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png);
        }
        step++;
    }
}
