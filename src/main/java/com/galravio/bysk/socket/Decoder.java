/*
 * Reads one media frame from a stream. It finds the four-byte head, reads 10 more header bytes
 * whose last four give the body length N (big-endian), then N body bytes and a 2-byte tail it does
 * not inspect. End of stream throws EOFException.
 */
package com.galravio.bysk.socket;

import com.galravio.bysk.utils.FormatUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 媒体数据帧：FD FD 0F 00，6 字节，4 字节数据长度 N，N 字节数据，2 字节帧尾
 */
public class Decoder {
    private static final int[] HEAD = {0xFD, 0xFD, 0x0F, 0x00};

    public BaseMsg decodeMsg(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        // 找到帧头
        for (int matched = 0; matched < HEAD.length; ) {
            int b = in.readUnsignedByte();
            if (b == HEAD[matched]) {
                matched++;
            } else {
                matched = b == HEAD[0] ? 1 : 0;
            }
        }
        byte[] header = new byte[10];
        in.readFully(header);
        // A first length byte of 0x80 or more makes size negative, and new byte[] then throws
        // NegativeArraySizeException.
        int size = FormatUtil.byteToInt(header[6], header[7], header[8], header[9]);
        byte[] body = new byte[size];
        in.readFully(body);
        in.readFully(new byte[2]);
        return new BaseMsg(body);
    }
}
