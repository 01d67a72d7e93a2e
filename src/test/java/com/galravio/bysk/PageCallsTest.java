/*
 * Checks the bridge calls the page makes and the native screens they drive. Each test gets a new
 * host, because JUnit builds a new instance, and so reruns these field initializers, for every
 * test. The tests cover plain answers and callbacks, vehicle selection and permissions, tab and
 * layout changes, navigation through the map popup, saving a data-URI image, and the back key
 * answered by hand through host.answer. car builds the vehicle payload, lastToast reads the newest
 * toast, and navigate opens the navigation popup and taps one map entry.
 */
package com.galravio.bysk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk.utils.DimensionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private final AppHost host = AppHost.start();
    private final MainActivity a = host.activity;

    @Test
    public void bridgeAnswers() throws Exception {
        // LoadWebFinish answers at once with code 0, also calls back through window.cb, and the
        // splash goes away.
        assertEquals("{\"code\":0,\"data\":null}", host.call("LoadWebFinish", "loaded"));
        assertEquals("window.cb(\"CS34\")", host.lastScript());
        assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
        assertEquals("{\"code\":0,\"data\":\"hi［syn call］\"}", host.call("testSyn", "hi"));
        host.call("testAsyn", "");
        // substring(10, length - 1) cuts off the 10 characters of window.cb( and the closing
        // bracket, which leaves the callback's JSON.
        assertEquals("更新失败", new JSONObject(host.lastScript().substring(10, host.lastScript().length() - 1)).get("msg"));
        // testNever is answered with code -1 and no data.
        assertEquals("{\"code\":-1}", host.call("testNever", new JSONObject("{\"msg\":\"x\"}")));
    }

    @Test
    public void mapVehAndPermissions() throws Exception {
        View toggle = a.findViewById(R.id.toggle_realtime_play), talk = a.findViewById(R.id.img_talk_back);
        // State 1 with six channels turns the toggle red and lets the live pages swipe.
        host.call("MapVeh", car(1, "[1,2,3,4,5,6]"));
        assertEquals(R.drawable.toggle_play_red, shadowOf(toggle.getBackground()).getCreatedFromResId());
        assertTrue(host.swipes());
        toggle.performClick(); // ACC off: the wake-up command goes down through the page
        host.idle(100);
        // The toggle's command goes back to the page as a _dsHandlerCall to CommandDown that
        // carries the terminal number.
        assertTrue(host.lastScript().matches("window._dsHandlerCall\\(\\d+,\"CommandDown\",.*13800138000.*cmd.*7.*"));
        assertTrue(AppHost.toasts().contains(a.getString(R.string.acc_close_play)));
        // State 0 with two channels brings back the plain toggle and stops the swiping.
        host.call("MapVeh", car(0, "[1,2]"));
        assertEquals(R.drawable.toggle_play, shadowOf(toggle.getBackground()).getCreatedFromResId());
        assertFalse(host.swipes());
        host.call("MapVeh", "");
        // After an empty MapVeh, Intercom only shows the select-vehicle toast.
        host.call("Intercom", "");
        assertEquals(a.getString(R.string.select_vehicle), lastToast());
        // Both a one-permission list and an empty payload hide the toggle and show the talk
        // button.
        for (String payload : new String[]{"{\"permissions\":[\"M02SM01F03\"]}", ""}) {
            host.call("UserPermissions", payload.isEmpty() ? payload : new JSONObject(payload));
            assertEquals(View.GONE, toggle.getVisibility());
            assertEquals(View.VISIBLE, talk.getVisibility());
        }
    }

    @Test
    public void tabsAndLayout() throws Exception {
        int[] ids = {R.id.layout_playback, R.id.playback_viewpager, R.id.playback_sv, R.id.layout_realtime};
        // Each entry is the tab number, a space, then the expected visibility of the four ids in
        // order; for example, 3 0001 shows only layout_realtime.
        for (String tab : new String[]{"2 1110", "4 1010", "3 0001"}) {
            host.call("HeaderViewToPlayView", tab.substring(0, 1));
            for (int i = 0; i < 4; i++) {
                assertEquals(tab, tab.charAt(i + 2) == '1', a.findViewById(ids[i]).getVisibility() == View.VISIBLE);
            }
        }
        assertEquals("对讲>", ((TextView) a.findViewById(R.id.rightTv)).getText().toString());
        View live = a.findViewById(R.id.layout_realtime);
        // Opening search hides the live area and sets its top margin to 251 dp; closing it shows
        // the area again at 90 dp.
        host.call("SearchIsShow", true);
        assertEquals(View.GONE, live.getVisibility());
        assertEquals(DimensionUtils.dip2px(a, 251), ((ViewGroup.MarginLayoutParams) live.getLayoutParams()).topMargin);
        host.call("SearchIsShow", false);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertEquals(DimensionUtils.dip2px(a, 90), ((ViewGroup.MarginLayoutParams) live.getLayoutParams()).topMargin);
        host.call("DrawIsShow", true);
        // Idles 500 ms so the slide can finish before translationX is read; the area ends a full
        // screen width to the right.
        host.idle(500);
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, live.getTranslationX(), 0);
        host.call("HorizontalOff", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void navigation() throws Exception {
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(a.getPackageManager()).installPackage(amap);
        JSONObject to = new JSONObject().put("coordinate", "{\"lat\":30.5,\"lon\":114.3,\"address\":\"武汉\"}");
        host.call("LoginUser", ""); // a login starts AMap's location client; an empty one connects nowhere
        // Idles up to 50 × 200 ms until the popup shows and the AMap entry has been tapped; that
        // tap is what starts the route activity.
        for (int i = 0; i < 50 && !navigate(to, R.id.map_gaode); i++) host.idle(200);
        String route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        // The route's start must match the slat/slon pattern, and its end must be the payload's
        // lat 30.5 and lon 114.3.
        assertTrue(route, route.matches("amapuri://route/plan/.*slat=39.91\\d+&slon=116.40\\d+.*dlat=30.5&dlon=114.3.*"));
        // Baidu is not installed, so its entry only toasts; the popup still showed, so navigate
        // returns true.
        assertTrue(navigate(to, R.id.map_baidu));
        assertEquals("尚未安装百度地图", lastToast());
        // With no active network the popup never shows, so navigate returns false after the
        // network toast.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(navigate(to, R.id.map_baidu));
        assertEquals(a.getString(R.string.network_abnormal), lastToast());
    }

    @Test
    public void qrCodeSaved() throws Exception {
        host.call("DownloadImage", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==");
        // Exactly one file is expected in that external-storage folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Boohee").listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The file is named .jpg and starts with FF D8, the JPEG start-of-image marker, so the PNG
        // was re-encoded before saving.
        assertTrue(saved[0].getName().endsWith(".jpg") && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // Joining action and path checks both at once: the broadcast is a media-scanner request
        // for the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + saved[0], scan.getAction() + scan.getData().getPath());
        assertEquals("图片保存成功", lastToast());
    }

    @Test
    public void backKey() throws Exception {
        // Stops the host from answering page calls itself, so each PageGoBack waits for
        // host.answer below.
        host.pageAnswers = false;
        for (String answer : new String[]{"false", "true", "true"}) {
            assertFalse(a.isFinishing());
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(host.lastScript().contains(",\"PageGoBack\","));
            // Takes the first run of digits in the script as the call id, e.g. 12 from
            // window._dsHandlerCall(12,"PageGoBack",...), and answers that call.
            host.answer(Integer.parseInt(host.lastScript().replaceAll("\\D*(\\d+).*", "$1")), answer);
            // false leaves no toast, the first true shows the exit toast and the second true adds
            // none, so the count goes 0, 1, 1.
            assertEquals(answer.equals("false") ? 0 : 1, AppHost.toasts().size());
        }
        assertEquals(a.getString(R.string.exit_program), lastToast());
        // The second true finishes the activity.
        assertTrue(a.isFinishing());
    }

    private static JSONObject car(int state, String channels) throws Exception {
        return new JSONObject().put("vid", "1").put("terminalNo", "13800138000").put("type", "GF-1078")
                .put("cameraLine", channels).put("state", state).put("ACC", 1);
    }

    private static String lastToast() {
        return AppHost.toasts().get(AppHost.toasts().size() - 1);
    }

    private boolean navigate(JSONObject to, int map) throws Exception {
        host.call("Navigation", to);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With no popup showing there is nothing to tap, so the method returns false.
        if (popup == null || !popup.isShowing()) return false;
        popup.getContentView().findViewById(map).performClick();
        // Idles 100 ms so the tap's effects, such as a started activity or a toast, are in place.
        host.idle(100);
        return true;
    }
}
