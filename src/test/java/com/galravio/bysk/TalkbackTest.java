/*
 * Covers two-way voice. The first test runs a full talk twice against a PlatformStandIn and counts
 * the lines it prints. The second decodes device voice by encoding and counts the PCM bytes that
 * Robolectric's shadow AudioTrack receives. Both tests collect every written audio buffer into
 * played, whose size is what they measure.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.galravio.bysk.utils.CommandUtils;
import com.yhao.floatwindow.FloatWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import standin.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class TalkbackTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    private static int count(PlatformStandIn s, String part) {
        return AppHost.printed(s, part).size();
    }

    /** Two talks: request, voice up and down, timer, float window and back, hang up. */
    @Test
    public void talkFloatAndHangUp() throws Exception {
        CommandUtils.getCommandUtils().setRegister(false);
        // Every buffer any AudioTrack writes lands in played.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> played.write(data, 0, data.length));
        try (PlatformStandIn s = PlatformStandIn.start()) {
            AppHost host = AppHost.start();
            host.call("LoginUser", new JSONObject("{\"name\":\"a\",\"sid\":\"t\"}"));
            host.call("MapVeh", new JSONObject("{\"terminalNo\":\"13800138000\",\"type\":\"GF-1078\",\"state\":1,\"ACC\":0}"));
            // The talk depends on this registration answer, which must be printed exactly once.
            assertTrue(host.waitFor(() -> count(s, "注册成功") == 1, 15000));
            // Counts run over all the PlatformStandIn's lines, so round n expects n of each; the
            // second round proves a talk starts again after the first is hung up.
            for (int n : new int[]{1, 2}) {
                host.call("Intercom", "");
                Dialog d = ShadowDialog.getLatestDialog();
                TextView time = d.findViewById(R.id.tvShowTalkTime);
                // uplink frames are read only on the talk's voice connection
                assertTrue(host.waitFor(() -> count(s, "talk <- uplink #3 160 bytes") == n
                        && time.getText().toString().equals("00:00:02"), 20000));
                // Channel 36 with datatype 2 is the talk request, and each round sends exactly
                // one.
                assertEquals(n, count(s, "realMediaReq.do?device=13800138000&channel=36&datatype=2"));
                d.findViewById(R.id.ivToFloatView).performClick();
                // Moving to the float window hides the dialog; a tap on the floating view then
                // brings the dialog back and hides the float window.
                assertTrue(!d.isShowing() && FloatWindow.get().isShowing());
                FloatWindow.get().getView().performClick();
                assertTrue(d.isShowing() && !FloatWindow.get().isShowing());
                d.findViewById(R.id.btnStopTalk).performClick();
                // answered so only to realMediaCtrl.do with the talk session
                assertTrue(host.waitFor(() -> count(s, "关闭对讲成功") == n && count(s, "36_3 stream ended") == n, 15000));
            }
            assertTrue(played.size() >= 320);
        }
    }

    /** Device voice: decoded by its encoding, only the decoded bytes go to the AudioTrack. */
    @Test
    public void deviceVoiceByEncoding() {
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> played.write(data, 0, data.length));
        MainActivity a = AppHost.start().activity;
        a.onVoice(new byte[]{0x77, 0x2C}, 2); // G.726, as in CodecTest
        // Two G.726 bytes give four 16-bit little-endian samples, 88, 104, -40 and 20: eight bytes
        // in all.
        assertArrayEquals(new byte[]{88, 0, 104, 0, -40, -1, 20, 0}, played.toByteArray());
        a.onVoice(new byte[3], 0); // ADPCM: 6 samples
        a.onVoice(new byte[3], 4);
        // 8 bytes from G.726 plus 12 from the six ADPCM samples make 20, so encoding 4 writes
        // nothing.
        assertEquals(20, played.size());
    }
}
