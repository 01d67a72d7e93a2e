/*
 * Tests the media socket layer without the app: frame builds a media frame byte by byte, Decoder
 * turns a stream into frames and VideoResp reads their fields. Decoding is checked on a whole
 * frame, on frames cut into 7-byte reads and glued together, and at the end of the stream.
 * ClientConn then runs against a loopback ServerSocket to check that audio headers are stripped,
 * that short audio is still delivered, and that the listener's send on connecting goes out before
 * any other sender's. The last test covers CommonUtil.indexOf on a camera line.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.socket.Decoder;
import com.galravio.bysk.socket.VideoResp;
import com.galravio.bysk.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaFrameTest {

    /** GUIDE.md 的媒体帧 */
    static byte[] frame(int ch, int type, long ts, byte[] payload) {
        // The total size is 37 plus the payload: a 10-byte lead, the 4-byte length, 5 single
        // bytes, two longs and 2 trailing bytes. The length field counts the 5 bytes, the two
        // longs and the payload, e.g. 21 + 300 = 321 for a 300-byte payload.
        return ByteBuffer.allocate(37 + payload.length).put(new byte[]{(byte) 0xFD, (byte) 0xFD, 0x0F, 0, 1, 0x38, 0, 0x13, (byte) 0x80, 0})
                .putInt(21 + payload.length).put((byte) ch).put((byte) type).put((byte) 2).put((byte) 1).put((byte) 0)
                .putLong(ts).putLong(7).put(payload).put((byte) 0).put((byte) 0x0D).array();
    }

    @Test
    public void headerGivesTheFieldsAndSecondsLikeUnPack() throws Exception {
        byte[] payload = {0, 0, 0, 1, 0x65, (byte) 0xFD, (byte) 0xFD, 0x0F, 0};
        // Channel 131 is above 127, so its byte is stored negative and has to be read back
        // unsigned to give 131.
        VideoResp r = new VideoResp(new Decoder().decodeMsg(new ByteArrayInputStream(frame(131, 1, 1700000000999L, payload))));
        assertEquals(131, r.channel);
        assertEquals(1, r.dataType);
        assertEquals(2, r.encodeFormat);
        // The timestamp goes in as milliseconds and comes out as whole seconds, so the trailing
        // 999 is dropped.
        assertEquals(1700000000, r.timestamp);
        // The payload repeats the frame's first four bytes and still comes back whole.
        assertArrayEquals(payload, r.videoByte);
    }

    @Test(expected = EOFException.class)
    public void framesSplitOverReadsOrTogetherComeOneByOneThenEofThrows() throws Exception {
        byte[] a = frame(1, 0, 0, new byte[300]), b = frame(2, 1, 0, new byte[]{9});
        byte[] both = ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
        InputStream in = new ByteArrayInputStream(both) {
            @Override
            public synchronized int read(byte[] buf, int off, int len) {
                // No read returns more than 7 bytes, so each frame arrives in many pieces and the
                // two frames meet inside one read.
                return super.read(buf, off, Math.min(len, 7));
            }
        };
        Decoder decoder = new Decoder();
        // bodyData spans what the length field counts: 21 + 300 = 321 bytes.
        assertEquals(321, decoder.decodeMsg(in).bodyData.length);
        byte[] second = decoder.decodeMsg(in).bodyData;
        assertEquals(22, second.length);
        // The body starts at the channel byte (2) and ends at index 21 with the payload byte (9).
        assertEquals(2, second[0]);
        assertEquals(9, second[21]);
        // A third decode on the drained stream throws the EOFException this test expects.
        decoder.decodeMsg(in);
    }

    /** 音频头 00 01 长度(字, 低字节在前) 00 去掉, 长度过 255 也是; 不足 4 字节的音频照常交出, 连接不断 */
    @Test
    public void audioHeaderOver255WordsIsStrippedAndShortAudioKeepsTheConnection() throws Exception {
        // Stripping the 4-byte audio header leaves the 512 bytes asserted below, which is 256
        // two-byte words, a length that no longer fits in one byte.
        byte[] voice = new byte[516];
        voice[1] = 1;
        voice[3] = 1;
        BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        ClientConn conn = new ClientConn(new ClientConn.Listener() {
            public void onVideo(byte[] data, int channel, int type, int encode) { got.add(data); }
            public void onVoice(byte[] data, int encode) { got.add(data); }
            public void onData(String s) {}
            public void onConnectStatus(ClientConn c, int status) {}
        });
        // Backlog 1 on the loopback address with a port chosen by the system; the client is
        // pointed at whatever port was bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientConn.Configuration config = new ClientConn.Configuration();
            config.host = server.getInetAddress().getHostAddress();
            config.port = server.getLocalPort();
            config.isVideo = true;
            conn.connect(config);
            try (Socket s = server.accept()) {
                // The 516-byte voice frame, a 2-byte frame and a 1-byte frame are written back to
                // back; the listener queues audio and video alike, so the polls check them in
                // order.
                s.getOutputStream().write(frame(1, 5, 0, voice));
                s.getOutputStream().write(frame(1, 3, 0, new byte[]{1, 2}));
                s.getOutputStream().write(frame(1, 1, 0, new byte[]{9}));
                assertEquals(512, got.poll(10, TimeUnit.SECONDS).length);
                // The 2-byte frame, too short to hold the header, arrives unchanged.
                assertEquals(2, got.poll(10, TimeUnit.SECONDS).length);
                // The frame after it still arrives, so the short one did not end the connection.
                assertArrayEquals(new byte[]{9}, got.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            conn.stop();
        }
    }

    /** 连上时监听者发的请求在先, 录音线程一见已连接就发的数据在后 */
    @Test
    public void theListenersRequestLeadsOnANewConnection() throws Exception {
        ClientConn conn = new ClientConn(new ClientConn.Listener() {
            public void onVideo(byte[] data, int channel, int type, int encode) {}
            public void onVoice(byte[] data, int encode) {}
            public void onData(String s) {}
            public void onConnectStatus(ClientConn c, int status) {
                if (status != ClientConn.Connected) return;
                // The 300 ms sleep inside the connected callback gives the spinning voice thread
                // ample time to get its 'v' out first, unless sends are held back until the
                // callback is done.
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                c.sendMsg(new byte[]{'R'});
            }
        });
        // Keeps retrying while sendMsg returns a negative value, and stops when interrupted.
        Thread voice = new Thread(() -> { while (conn.sendMsg(new byte[]{'v'}) < 0 && !Thread.interrupted()) Thread.yield(); });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientConn.Configuration config = new ClientConn.Configuration();
            config.host = server.getInetAddress().getHostAddress();
            config.port = server.getLocalPort();
            // Started before connect, so it is already spinning when sending first becomes
            // possible.
            voice.start();
            conn.connect(config);
            try (Socket s = server.accept()) {
                // 'R' arriving before 'v' shows that the listener's request led on the new
                // connection.
                assertEquals('R', s.getInputStream().read());
                assertEquals('v', s.getInputStream().read());
            }
        } finally {
            voice.interrupt();
            conn.stop();
        }
    }

    /** onVideo: 通道在列表中的位置, 没有为 -1 */
    @Test
    public void channelToItsPlaceInTheCameraLine() {
        String[] line = "1, 2,3,4,5,6,7,8".split(",");
        // The split leaves " 2" with its space, and it is still found at index 1; 8 is the last of
        // eight entries, index 7.
        assertEquals(1, CommonUtil.indexOf(line, 2));
        assertEquals(7, CommonUtil.indexOf(line, 8));
        assertEquals(-1, CommonUtil.indexOf(line, 9));
        // A null line gives -1 rather than an exception.
        assertEquals(-1, CommonUtil.indexOf(null, 1));
    }
}
