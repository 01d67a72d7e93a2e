/*
 * Drives the app through a scripted session on the Robolectric host and prints what the screen
 * would show after every step. run reads the file named by the launcher.input system property and
 * skips blank lines and lines starting with #. It dispatches on each line's first word: the known
 * words act on views, the clock or the package manager, and any other word becomes a bridge call
 * with the rest of the line as its payload. Every step is followed by 300 ms of idling and a call
 * to show, which walks the windows from roots, topmost first. show reports toasts, texts, visible
 * areas, live-window states and started activities, and toastsSeen together with the drained
 * launch queue keeps each one from printing twice.
 */
package com.galravio.bysk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.yhao.floatwindow.FloatWindow;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app on the Robolectric host and plays a file of lines, each what the page or a
 * person does (the README says how to run it):
 *   <BridgeMethod> [payload]   a bridge call as the page makes it, e.g. LoginUser {"name":"a","sid":"t"}
 *   tap <id name> [n]          a tap on the n-th shown view with that id (dialogs, popups and the float window first)
 *   tap float                  a tap on the float window
 *   item <n>                   a tap on row n of the shown list
 *   seek <seconds>             moves the playback seek bar
 *   swipe                      swipes the live windows to the next page
 *   back                       the back key
 *   install <package>          another app is installed, e.g. com.autonavi.minimap (AMap)
 *   wait <seconds>             the looper and the clock go on
 * After each line it prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private AppHost host;
    /**
     * Count of toasts already printed, so show prints only the ones added since its last call.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        host = AppHost.start();
        System.out.println("== start");
        show();
        // The whole script file is read before the first step runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.input")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits at the first run of whitespace only, so a JSON payload containing spaces
            // stays whole in arg: LoginUser {"name": "a"} gives w[0] LoginUser and the whole
            // object as arg.
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            // Taken before the step runs, so the callback line below is printed only when this
            // step produced a new script.
            String script = host.lastScript();
            String answer = null;
            switch (w[0]) {
                case "wait":
                    // Seconds become milliseconds of idling, e.g. 1.5 gives 1500.
                    host.idle((long) (Double.parseDouble(arg) * 1000));
                    break;
                case "tap":
                    tap(arg);
                    break;
                case "item":
                    // Looks only in the activity's own window and takes the first shown ListView
                    // in AppHost.views order.
                    ListView list = (ListView) shown(host.activity.getWindow().getDecorView(), ListView.class);
                    int n = Integer.parseInt(arg);
                    // Builds a fresh row view from the adapter and passes n as both position and
                    // id, so a listener keyed on either one sees row n.
                    list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
                    break;
                case "seek":
                    SeekBar bar = host.activity.findViewById(R.id.playback_seekbar);
                    SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
                    // Wrapping setProgress in start and stop tracking replays a drag, so a
                    // listener that acts only when tracking stops still sees the new value.
                    l.onStartTrackingTouch(bar);
                    bar.setProgress(Integer.parseInt(arg));
                    l.onStopTrackingTouch(bar);
                    break;
                case "swipe":
                    ViewPager pager = host.activity.findViewById(R.id.realtime_video_viewpager);
                    // The host decides whether the page may advance; a refused swipe leaves the
                    // pager where it is and only prints a note.
                    if (host.swipes()) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    } else {
                        System.out.println("  (the windows do not swipe)");
                    }
                    break;
                case "back":
                    // Only the key-down event is sent.
                    host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                case "install":
                    android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
                    app.packageName = arg;
                    // Registers the package with Robolectric's package manager, so later lookups
                    // find it installed.
                    shadowOf(host.activity.getPackageManager()).installPackage(app);
                    break;
                default:
                    // Text starting with [, { or a quote, true, false, or a plain number such as
                    // -3 or 2.5 goes through JSONTokener, so 3 arrives as an Integer and
                    // {"sid":"t"} as a JSONObject; any other text, e.g. hi, stays a String.
                    Object data = arg.isEmpty() ? "" : arg.matches("[\\[{\"].*|true|false|-?\\d+(\\.\\d+)?")
                            ? new JSONTokener(arg).nextValue() : arg;
                    answer = host.call(w[0], data);
            }
            // Every step, wait included, gets another 300 ms of idling before the report, so
            // posted work can run.
            host.idle(300);
            System.out.println("== " + line);
            if (answer != null) System.out.println("  bridge answers " + answer);
            // A new script is reported as a callback only when it begins with window.cb(; other
            // injected scripts are not printed here.
            if (host.lastScript() != null && !host.lastScript().equals(script) && host.lastScript().startsWith("window.cb(")) {
                System.out.println("  bridge calls back " + host.lastScript());
            }
            show();
        }
        // Runs the activity through pause, stop and destroy once the script ends.
        host.controller.pause().stop().destroy();
    }

    private void tap(String arg) {
        // arg is an id name, optionally followed by an index: "video_play 1" taps the second shown
        // match.
        String[] w = arg.split("\\s+");
        FloatWindow floatWindow = FloatWindow.get();
        // The word float taps the float window's view directly and skips the id search.
        if (w[0].equals("float")) {
            floatWindow.getView().performClick();
            return;
        }
        // Looks the name up among the app's ids first and then among the platform's, so views from
        // system layouts can be tapped too.
        int id = host.activity.getResources().getIdentifier(w[0], "id", host.activity.getPackageName());
        if (id == 0) id = host.activity.getResources().getIdentifier(w[0], "id", "android");
        int n = w.length > 1 ? Integer.parseInt(w[1]) : 0;
        for (View root : roots().keySet()) {
            for (View v : AppHost.views(root)) {
                // n-- counts down across matches in root order (float window, dialog, popup,
                // screen), so n = 1 skips the first shown match and taps the second; hidden views
                // never use up the count.
                if (v.getId() == id && v.isShown() && n-- == 0) {
                    v.performClick();
                    return;
                }
            }
        }
        // Reached when fewer than n + 1 shown views carry the id.
        System.out.println("  (nothing shown to tap: " + arg + ")");
    }

    /** The shown windows' views, the topmost first. */
    private Map<View, String> roots() {
        // A LinkedHashMap keeps insertion order, which here is topmost first; each value is the
        // label that show prints.
        Map<View, String> roots = new LinkedHashMap<>();
        FloatWindow floatWindow = FloatWindow.get();
        if (floatWindow != null && floatWindow.isShowing()) roots.put(floatWindow.getView(), "float window");
        // Only the most recent dialog and the most recent popup are considered, and each one only
        // while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.put(dialog.getWindow().getDecorView(), "dialog");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.put(popup.getContentView(), "popup");
        // The activity's window always goes in last, so taps fall through to it after every
        // overlay.
        roots.put(host.activity.getWindow().getDecorView(), "screen");
        return roots;
    }

    /**
     * Returns the first shown view of the given type in AppHost.views order, or null when no such
     * view is shown.
     */
    private static View shown(View root, Class<?> type) {
        for (View v : AppHost.views(root)) {
            if (type.isInstance(v) && v.isShown()) return v;
        }
        return null;
    }

    /** Prints what a person would see now. */
    private void show() {
        // Prints only the toasts added since the last report, then leaves toastsSeen at the list's
        // size.
        List<String> toasts = AppHost.toasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) System.out.println("  toast: " + toasts.get(toastsSeen));
        for (Map.Entry<View, String> root : roots().entrySet()) {
            // Overlays print their texts under their label; the screen's own texts are printed
            // further down.
            if (!root.getValue().equals("screen")) System.out.println("  " + root.getValue() + ": " + texts(root.getKey()));
        }
        MainActivity a = host.activity;
        StringBuilder areas = new StringBuilder("  shown:");
        // Lists each of these areas whose view is shown, by its resource entry name.
        for (int id : new int[]{R.id.splash, R.id.layout_realtime, R.id.layout_playback, R.id.playback_viewpager, R.id.layout_control, R.id.toggle_realtime_play, R.id.img_talk_back}) {
            if (a.findViewById(id).isShown()) areas.append(' ').append(a.getResources().getResourceEntryName(id));
        }
        System.out.println(areas);
        if (a.findViewById(R.id.layout_realtime).isShown()) {
            // Reads the activity's private pager array and selected index by reflection to find
            // the page on screen.
            Object[] pagers = ReflectionHelpers.getField(a, "realTimeVideoPagers");
            View page = ((com.galravio.bysk.view.RealTimeVideoPager) pagers[(int) ReflectionHelpers.getField(a, "mPagerSelected")]).getView();
            StringBuilder windows = new StringBuilder("  windows (page " + (int) ReflectionHelpers.getField(a, "mPagerSelected") + "):");
            List<View> svs = AppHost.views(page, R.id.video_sv), infos = AppHost.views(page, R.id.video_info);
            // Reports four windows per page, pairing the first four video_sv views with the first
            // four video_info views found on the page.
            for (int i = 0; i < 4; i++) {
                // A window with no background counts as playing, because the placeholder is
                // cleared once the video shows; any other window reports placeholder.
                windows.append(" [").append(i + 1).append(svs.get(i).getBackground() == null ? " playing" : " placeholder");
                String info = ((TextView) infos.get(i)).getText().toString();
                windows.append(info.isEmpty() ? "" : " \"" + info + "\"").append(']');
            }
            System.out.println(windows + "  toggle " + (((android.widget.Checkable) a.findViewById(R.id.toggle_realtime_play)).isChecked() ? "on" : "off"));
            View live = a.findViewById(R.id.layout_realtime);
            // Reports the live area's top margin, its horizontal offset and the drawable resource
            // the toggle's background was created from.
            System.out.println("  live area: top margin " + ((android.view.ViewGroup.MarginLayoutParams) live.getLayoutParams()).topMargin
                    + " px, moved right " + (int) live.getTranslationX() + " px, toggle look " + a.getResources().getResourceEntryName(
                    shadowOf(a.findViewById(R.id.toggle_realtime_play).getBackground()).getCreatedFromResId()));
        }
        System.out.println("  texts: " + texts(a.getWindow().getDecorView()));
        SeekBar bar = a.findViewById(R.id.playback_seekbar);
        if (bar.isShown()) System.out.println("  seek bar: " + bar.getProgress() + "/" + bar.getMax());
        List<String> started = new ArrayList<>(); // Robolectric hands the newest first
        // Draining the queue empties it, so each launch prints only once; add(0, ...) turns the
        // newest-first order back into launch order.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            started.add(0, "  started: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        }
        started.forEach(System.out::println);
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so only an explicit request is printed.
        if (a.getRequestedOrientation() != -1) System.out.println("  orientation requested: " + a.getRequestedOrientation());
        if (a.isFinishing()) System.out.println("  the app finishes");
    }

    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (View v : AppHost.views(root)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                // Views with a positive id are prefixed by their entry name and =; views without
                // one show only their quoted text.
                String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + "=" : "";
                b.append(name).append('"').append(((TextView) v).getText()).append("\" ");
            }
        }
        return b.toString().trim();
    }
}
