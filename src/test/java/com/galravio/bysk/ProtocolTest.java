/*
 * Checks the wire format against itself. DataService.generalPackage builds a request frame,
 * CommDecoder.decodeMsg reads frames back from a stream that hands them over in pieces, and
 * CommandResp exposes the decoded body as commandStr. Two text helpers are also pinned:
 * CommonUtil.getParams, which builds a query string from a map, and the private
 * DataService.hideToken, reached by reflection, which masks credential values in a request path.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.socket.CommDecoder;
import com.galravio.bysk.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void requestFrameHasBcdTerminalLengthBodyAndTail() {
        byte[] frame = new DataService().generalPackage("13800138000", "/v3/x.do?a=好;");
        byte[] body = "/v3/x.do?a=好;".getBytes(StandardCharsets.UTF_8);
        // The body is 15 bytes here: 11 ASCII characters, 好 as three UTF-8 bytes, then ';'. So the
        // frame is 28 bytes: 11 header bytes before the body and 2 tail bytes after it.
        assertEquals(body.length + 13, frame.length);
        // The terminal number, padded to 12 digits as 013800138000, is packed two digits a byte
        // into 01 38 00 13 80 00. The length that closes the header counts body bytes, not
        // characters, and its high byte is 0 for a body this short.
        assertArrayEquals(new byte[]{(byte) 0xFD, (byte) 0xFD, 0x01, 0x38, 0x00, 0x13, (byte) 0x80, 0x00, 0x01, 0, (byte) body.length},
                java.util.Arrays.copyOf(frame, 11));
        assertEquals("/v3/x.do?a=好;", new String(frame, 11, body.length, StandardCharsets.UTF_8));
        assertEquals(0, frame[frame.length - 2]);
        assertEquals(13, frame[frame.length - 1]);
    }

    @Test
    public void commandDecoderReadsSplitAndBackToBackFrames() throws Exception {
        DataService service = new DataService();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{0x00, 0x11}); // noise before the first frame
        stream.write(service.generalPackage("13800138000", "{\"status\":1}"));
        stream.write(service.generalPackage("13800138000", "{\"status\":2}"));
        byte[] bytes = stream.toByteArray();
        // a stream that hands over at most 3 bytes a read, so frames arrive split
        InputStream in = new InputStream() {
            int pos;

            @Override
            public int read() {
                // Masked so that byte values above 127 come back as 128..255 and are not taken for
                // the -1 that marks end of stream.
                return pos < bytes.length ? bytes[pos++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (pos >= bytes.length) return -1;
                int n = Math.min(Math.min(len, 3), bytes.length - pos);
                System.arraycopy(bytes, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        CommDecoder decoder = new CommDecoder();
        // The two leading noise bytes must be passed over. Each frame also arrives in reads of at
        // most three bytes, so the decoder has to gather a whole frame before it returns one.
        assertEquals("{\"status\":1}", new CommandResp(decoder.decodeMsg(in)).commandStr);
        assertEquals("{\"status\":2}", new CommandResp(decoder.decodeMsg(in)).commandStr);
        try {
            decoder.decodeMsg(in);
            // This is thrown inside the try but is not an EOFException, so it escapes the catch
            // and fails the test if a third decode returns normally.
            throw new AssertionError("end of stream must throw");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void requestTextRules() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("device", "13800138000");
        map.put("begintime", 1764547200L);
        // LinkedHashMap keeps insertion order, so the pairs appear as they were put. The Long
        // value is written without a suffix, and the text ends with ';'.
        assertEquals("?device=13800138000&begintime=1764547200;", CommonUtil.getParams(map));
        String hidden = ReflectionHelpers.callStaticMethod(DataService.class, "hideToken",
                ReflectionHelpers.ClassParameter.from(String.class, "/v3/register.do?token=ab1&clientType=2&userkey=ab1;"));
        assertEquals("/v3/register.do?token=***&clientType=2&userkey=***;", hidden);
    }
}
