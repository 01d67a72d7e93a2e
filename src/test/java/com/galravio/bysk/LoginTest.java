package com.galravio.bysk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.utils.CommandUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PlatformStandIn platform;

    @Before
    public void startPlatform() throws Exception {
        platform = PlatformStandIn.start();
    }

    @After
    public void stopPlatform() {
        platform.close();
    }

    private boolean printed(String part) {
        return !AppHost.printed(platform, part).isEmpty();
    }

    @Test
    public void loginRegistersAndBeatsEveryMinute() throws Exception {
        CommandUtils.getCommandUtils().setRegister(false);
        AppHost host = AppHost.start();
        host.call("LoginUser", new JSONObject("{\"name\":\"fleet\",\"sid\":\"tok9\"}"));
        assertTrue(host.waitFor(() -> printed("cmd <- /v3/register.do?token=tok9") && printed("username=fleet"), 15000));
        // The service is read from the command singleton by reflection, so the test can watch its
        // registered flag.
        DataService requests = ReflectionHelpers.getField(CommandUtils.getCommandUtils(), "mDataService");
        assertTrue(host.waitFor(() -> requests.isRegist, 15000));
        // Advances the main looper's clock by 60 s, so the heartbeat is due without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(host.waitFor(() -> printed("cmd <- /v3/cmdReqHeart.do") && printed("心跳成功"), 15000));
    }

    @Test
    public void startedDataServiceSendsWhatItBuildsAndHandsRepliesOn() throws Exception {
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        List<String> drops = new ArrayList<>();
        DataService service = new DataService();
        service.start(replies::add, drops::add);
        User user = new User();
        user.name = "fleet";
        user.sid = "tok9";
        Vehicle vehicle = new Vehicle();
        vehicle.terminalNo = "13800138000";
        vehicle.type = "GF-1078";
        // Polls for the connection for up to about 2 s (100 × 20 ms).
        for (int i = 0; i < 100 && !service.isConnect; i++) Thread.sleep(20);
        byte[] packet = service.realMediaReq(user, vehicle, 2, 0, 1);
        assertNotNull(packet);
        String reply = replies.poll(5, TimeUnit.SECONDS);
        // Calling start alone is followed by a registration reply, which comes before the media
        // reply.
        assertTrue(reply, reply.contains("注册成功"));
        JSONObject media = new JSONObject(replies.poll(5, TimeUnit.SECONDS));
        assertEquals(2, media.getInt("status"));
        assertEquals(DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN, (int) service.typeMap.get(media.getString("session")));
        // The video address joins the terminal number with the 2 and the 0 passed to realMediaReq.
        assertEquals("13800138000_2_0", media.getJSONObject("media_address").getString("video_address"));
        platform.close();
        for (int i = 0; i < 100 && drops.isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, drops.size());
        ReflectionHelpers.<ClientConn>getField(service, "mConn").stop(); // else it reconnects to the next test's stand-in
    }
}
