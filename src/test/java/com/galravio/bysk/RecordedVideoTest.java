/*
 * Drives MainActivity through AppHost against a PlatformStandIn to cover recorded-video playback.
 * It searches one hour of files, plays a file to its end, and exercises pause, seek and the
 * controls toggle. It then covers the search guards, how playback answers are sorted into windows,
 * and how a frame's timestamp becomes seek-bar progress. The first two tests share loginAndSearch,
 * which logs in, picks an online vehicle and searches. The third test has no PlatformStandIn; it
 * feeds the activity directly, partly through private members reached by ReflectionHelpers, and
 * any PlatformStandIn that was started is closed after each test.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;
import com.galravio.bysk.view.BackFilePager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordedVideoTest {
    private static final String VEH = "{\"terminalNo\":\"13800138000\",\"type\":\"%s\",\"state\":%d,\"ACC\":%d}";
    private static final String HOUR = "{\"time\":\"2026-12-01\",\"startTime\":\"08:00\",\"endTime\":\"09:00\",\"ChannelSelection\":1}";
    /** 2026-12-01 08:00 here, in s */
    private static final long BEGIN = LocalDateTime.of(2026, 12, 1, 8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    /**
     * Set only by loginAndSearch; close() skips it when a test never started one.
     */
    private PlatformStandIn standIn;
    private AppHost host;

    @After
    public void close() {
        if (standIn != null) standIn.close();
    }

    /**
     * Each step needs the one before. The login must have reached the platform, shown by its first
     * printed "cmd -> " line, before the vehicle is picked, and the search runs on the play view
     * selected with "2". The method returns only once the list shows six rows, and fails after 15
     * s.
     */
    private ListView loginAndSearch() throws Exception {
        standIn = PlatformStandIn.start();
        CommandUtils.getCommandUtils().setRegister(false);
        host = AppHost.start();
        host.call("LoginUser", new JSONObject("{\"name\":\"a\",\"sid\":\"t\"}"));
        assertTrue(host.waitFor(() -> !printed("cmd -> ").isEmpty(), 15000));
        host.call("MapVeh", new JSONObject(String.format(VEH, "GF-1078", 1, 0)));
        host.call("HeaderViewToPlayView", "2");
        host.call("VideoFileSearch", new JSONObject(HOUR));
        ListView list = (ListView) ((BackFilePager) ReflectionHelpers.getField(host.activity, "backFilePager")).getView();
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 6, 15000));
        return list;
    }

    private void play(ListView list, int row) {
        // A row click only opens a dialog; playback starts from the dialog's positive button, and
        // the short idle lets the main looper act on that click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    private List<String> printed(String part) {
        return AppHost.printed(standIn, part);
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheHourAndAFilePlaysToTheEnd() throws Exception {
        ListView list = loginAndSearch();
        String query = printed("devRecordQuery.do").get(0);
        // The query carries epoch seconds: begintime is BEGIN and endtime is BEGIN + 3600, the one
        // hour between startTime and endTime in HOUR.
        assertTrue(query, query.contains("begintime=" + BEGIN) && query.contains("endtime=" + (BEGIN + 3600)));
        assertEquals(1, ((ViewPager) host.activity.findViewById(R.id.playback_viewpager)).getCurrentItem());
        // Rows are maps whose "time" shows a start and an end; the last row spans 30 seconds.
        assertEquals("2026-12-01 08:50:00 - 08:50:30", ((Map<?, ?>) list.getAdapter().getItem(5)).get("time"));
        play(list, 0);
        assertEquals("00:30", text(R.id.tv_time_max));
        assertTrue(host.waitFor(() -> AppHost.toasts().contains("播放结束"), 30000));
        assertEquals("00:30", text(R.id.tv_time_now));
        // Progress counts seconds, so a 30-second file played out leaves the bar at 30.
        assertEquals(30, ((SeekBar) host.activity.findViewById(R.id.playback_seekbar)).getProgress());
    }

    /** No times: none asked, nothing found; a tap toggles the controls; a pause holds; a seek, paused or with no file, replays. */
    @Test
    public void noTimesPauseAndSeek() throws Exception {
        ListView list = loginAndSearch();
        host.call("VideoFileSearch", new JSONObject("{\"time\":\"2026-12-01\",\"ChannelSelection\":1}"));
        assertTrue(host.waitFor(() -> AppHost.toasts().contains("未查询到数据"), 15000));
        // Index 1 is this second search's query; index 0 came from loginAndSearch.
        String query = printed("devRecordQuery.do").get(1);
        assertTrue(query, !query.contains("begintime") && !query.contains("endtime"));
        SeekBar bar = host.activity.findViewById(R.id.playback_seekbar);
        // The activity is its own seek-bar listener, so a drag is simulated by calling its start
        // and stop callbacks.
        SeekBar.OnSeekBarChangeListener seek = host.activity;
        seek.onStartTrackingTouch(bar);
        seek.onStopTrackingTouch(bar);
        host.idle(300);
        // With no file chosen, a seek sends no devRecReq.do and does not close the activity.
        assertTrue(printed("devRecReq.do").isEmpty());
        assertFalse(host.activity.isFinishing());
        play(list, 0);
        assertTrue(host.waitFor(() -> bar.getProgress() > 0, 15000));
        View control = host.activity.findViewById(R.id.layout_control), sv = host.activity.findViewById(R.id.playback_sv);
        sv.performClick();
        int once = control.getVisibility();
        sv.performClick();
        // Two taps must leave different visibilities, so each tap on playback_sv flips
        // layout_control.
        assertNotEquals(once, control.getVisibility());
        host.activity.findViewById(R.id.toggle_fileback).performClick();
        host.idle(300);
        // Read 300 ms after the pause. The value must then hold for another 600 ms and stay below
        // the file's 30 seconds, which shows playback stopped mid-file.
        int held = bar.getProgress();
        host.idle(600);
        assertEquals(held, bar.getProgress());
        assertTrue(held < 30);
        seek.onStartTrackingTouch(bar);
        // as a user drags, the closed stream's connection winds down before the seek reuses it
        ClientConn conn = ((ClientConn[]) ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "videoService"), "clientConns"))[0];
        assertTrue(host.waitFor(() -> conn.getConnectStatus() == ClientConn.DisConnected, 15000));
        bar.setProgress(20);
        seek.onStopTrackingTouch(bar);
        assertTrue(host.waitFor(() -> AppHost.toasts().contains("播放结束"), 30000));
        // The seek replays the file from second 20, so exactly one printed request carries
        // begintime BEGIN + 20.
        assertEquals(1, printed("begintime=" + (BEGIN + 20)).size());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void searchChecksAndPlaybackArithmetic() throws Exception {
        // No PlatformStandIn and no login here; the search guards answer from the activity's own
        // state.
        host = AppHost.start();
        SeekBar bar = host.activity.findViewById(R.id.playback_seekbar);
        host.call("HeaderViewToPlayView", "2");
        host.call("VideoFileSearch", new JSONObject(HOUR));
        // Each row fills VEH. In turn, a type other than GF-1078, then state 0, then ACC 1 trips
        // one guard each. Those give the last three toasts; the first toast came from the search
        // made with no vehicle picked.
        for (Object[] v : new Object[][]{{"GPRS-部标", 1, 0}, {"GF-1078", 0, 0}, {"GF-1078", 1, 1}}) {
            host.call("MapVeh", new JSONObject(String.format(VEH, v)));
            host.call("VideoFileSearch", new JSONObject(HOUR));
        }
        assertEquals(Arrays.asList("请先选择车辆", "该设备不支持视频播放", "设备不在线", "设备ACC已关闭"), AppHost.toasts());
        // playback channel 127 + n plays in window (n - 1) % 4
        CommandUtils.getCommandUtils().getTypeMap().put("s5", 5);
        // By the rule above, 128 is n = 1 and goes to window 0; 135 is n = 8, window 7 % 4 = 3;
        // 137 is n = 10, window 9 % 4 = 1. Window 2 gets nothing and stays "".
        for (int ch : new int[]{128, 135, 137}) {
            command("{\"session\":\"s5\",\"status\":2,\"info\":\"打开成功\",\"media_address\":{\"video_address\":\"13800138000_" + ch + "_2\"}}");
        }
        assertArrayEquals(new String[]{"13800138000_128_2", "13800138000_137_2", "", "13800138000_135_2"}, ReflectionHelpers.getField(host.activity, "openedVideo"));
        // Status 5 for the same session shows its info text as a toast, the fifth after the four
        // above.
        command("{\"session\":\"s5\",\"status\":5,\"info\":\"时间参数错误\"}");
        assertEquals("时间参数错误", AppHost.toasts().get(4));
        // a clone moves alone; an I-frame gives the file's second, less 8 h from a device on local time
        BackFile.ListFile file = new BackFile.ListFile();
        file.begintime = BEGIN * 1000;
        ((BackFile.ListFile) file.clone()).begintime = 0;
        assertEquals(BEGIN * 1000, file.begintime);
        ReflectionHelpers.setField(host.activity, "mListFile", file);
        byte[] frame = {0, 0, 0, 1, 0x65};
        // Each row is the time passed to onVideo, the int after it, and the progress expected.
        // BEGIN + 28800 + 75 gives 75 once 8 h are taken off, and BEGIN + 9 gives 9 as it stands.
        // With that int at 1, the frame at BEGIN + 20 leaves the progress at 9.
        for (long[] at : new long[][]{{BEGIN + 28800 + 75, 0, 75}, {BEGIN + 9, 0, 9}, {BEGIN + 20, 1, 9}}) {
            host.activity.onVideo(frame, (int) at[0], (int) at[1], 0);
            host.idle(60);
            assertEquals((int) at[2], bar.getProgress());
        }
        // The time label follows the last progress that moved, 9 seconds.
        assertEquals("00:09", text(R.id.tv_time_now));
    }

    private void command(String json) {
        // commandData is private, so the JSON answer is handed to it by reflection.
        ReflectionHelpers.callInstanceMethod(host.activity, "commandData", ClassParameter.from(String.class, json));
    }
}
