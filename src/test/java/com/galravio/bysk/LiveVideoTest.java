package com.galravio.bysk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;
import com.galravio.bysk.view.RealTimeVideoPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    private PlatformStandIn standIn;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        standIn = PlatformStandIn.start();
        CommandUtils.getCommandUtils().setRegister(false);
        host = AppHost.start();
        host.call("LoginUser", new JSONObject("{\"name\":\"a\",\"sid\":\"t\"}"));
        assertTrue(host.waitFor(() -> count("register.do") == 1, 15000));
        host.call("HeaderViewToPlayView", "3");
    }

    @After
    public void tearDown() {
        host.controller.pause().stop().destroy();
        standIn.close();
    }

    private int count(String part) {
        return AppHost.printed(standIn, part).size();
    }

    private void play(String terminalNo, String cameraLine) throws Exception {
        // Every vehicle played here has state 1 and ACC 0; only the terminal number and channel
        // list vary.
        host.call("MapVeh", new JSONObject().put("vid", "1").put("terminalNo", terminalNo).put("type", "GF-1078")
                .put("SpecialSign", "0").put("cameraLine", cameraLine).put("state", 1).put("ACC", 0));
        // PlayVideo opens a confirmation dialog, and pressing its positive button is what starts
        // the streams.
        host.call("PlayVideo", new JSONObject());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<View> windows(int page, int id) {
        // Reaches into the activity's private pager array; views come back in AppHost.views order,
        // so index i is window i of that page.
        Object[] pagers = ReflectionHelpers.getField(host.activity, "realTimeVideoPagers");
        return AppHost.views(((RealTimeVideoPager) pagers[page]).getView(), id);
    }

    /** 首帧已解码, 默认画面已去掉 */
    private boolean playing(int page, int... windows) {
        // Returns false on the first window that still holds a background; with no windows given
        // it returns true.
        for (int i : windows) if (windows(page, R.id.video_sv).get(i).getBackground() != null) return false;
        return true;
    }

    private String info(int i) {
        // Always reads page 0.
        return ((TextView) windows(0, R.id.video_info).get(i)).getText().toString();
    }

    @Test
    public void fourWindowsPlayAndTheToggleClosesThem() throws Exception {
        play("13800138000", "[1,2,3,4]");
        // Waits up to 30 s for all four windows to drop their placeholder.
        assertTrue(host.waitFor(() -> playing(0, 0, 1, 2, 3), 30000));
        // There is one realMediaReq.do per channel and one media connection per channel, each on a
        // path that begins with the terminal number.
        assertEquals(4, count("realMediaReq.do"));
        assertEquals(4, count("media <- /13800138000_"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Four channels fit on one page, so the pager does not swipe.
        assertFalse(host.swipes());
        host.activity.findViewById(R.id.toggle_realtime_play).performClick();
        assertTrue(host.waitFor(() -> count("realMediaCtrl.do") == 4 && count("stream ended") == 4, 15000));
        // the platform may stop a stream on its realMediaCtrl before it reads the app's close, but the app closes each itself
        for (ClientConn conn : host.videoConns()) assertTrue(ReflectionHelpers.<Boolean>getField(conn, "mQuit"));
        // Every window is back on its placeholder.
        for (int i = 0; i < 4; i++) assertFalse(playing(0, i));
    }

    @Test
    public void theNextPageOpensChannelsFiveToEightAndATapPlaysOneWindow() throws Exception {
        play("13800138000", "[1,2,3,4,5,6,7,8]");
        assertTrue(host.waitFor(() -> playing(0, 0, 1, 2, 3), 30000));
        assertTrue(host.swipes());
        ((ViewPager) host.activity.findViewById(R.id.realtime_video_viewpager)).setCurrentItem(1);
        assertTrue(host.waitFor(() -> playing(1, 0, 1, 2, 3), 30000));
        // Moving to page 1 has closed page 0's four streams, so four realMediaCtrl.do are logged
        // so far.
        assertEquals(4, count("realMediaCtrl.do"));
        // Each of channels 5 to 8 was requested exactly once, for page 1.
        for (int c = 5; c <= 8; c++) assertEquals(1, count("channel=" + c + "&"));
        host.activity.findViewById(R.id.toggle_realtime_play).performClick();
        // The toggle closes page 1's four streams, which brings the total to 8.
        assertTrue(host.waitFor(() -> count("realMediaCtrl.do") == 8 && !playing(1, 0), 15000));
        windows(1, R.id.video_play).get(0).performClick();
        assertTrue(host.waitFor(() -> playing(1, 0), 30000));
        windows(1, R.id.video_play).get(1).performClick();
        assertTrue(host.waitFor(() -> playing(1, 1), 30000));
        // Four requests for page 0, four for page 1 and one for each tapped window give 10.
        assertEquals(10, count("realMediaReq.do"));
        // The windows that were not tapped stay on their placeholder.
        assertFalse(playing(1, 2) || playing(1, 3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** status 17 from the platform: the video is closed and its info shown */
    @Test
    public void status17ClosesTheVideoWithItsInfo() throws Exception {
        play("13800138000", "[1,2,3,4]");
        assertTrue(host.waitFor(() -> playing(0, 0, 1, 2, 3), 30000));
        // Feeds the platform message straight into the activity's private command listener, as if
        // it had arrived on the connection.
        ClientConn.Listener platform = ReflectionHelpers.getField(host.activity, "commandListener");
        platform.onData("{\"session\":\"s17\",\"status\":17,\"info\":\"流量超限\"}");
        // All four open streams are closed in reply.
        assertTrue(host.waitFor(() -> count("realMediaCtrl.do") == 4, 15000));
        // The message's info is the text the toast shows, and the toggle is left off.
        assertEquals("流量超限", ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) host.activity.findViewById(R.id.toggle_realtime_play)).isChecked());
    }

    @Test
    public void aRefusedChannelShowsItsInfoInTheWindows() throws Exception {
        play("13700137000", "[1,2,3,4]");
        // For this terminal number the info text lands in the windows; the test waits on the last
        // window and then checks the first.
        assertTrue(host.waitFor(() -> info(3).equals("设备不在线"), 15000));
        assertEquals("设备不在线", info(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count("media <-"));
    }
}
