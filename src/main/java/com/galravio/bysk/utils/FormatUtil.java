/*
 * Byte helpers for the frame protocol: big-endian integer reads, a search for the FD FD frame
 * head, and packing voice data into an upload frame.
 */
package com.galravio.bysk.utils;

import java.io.UnsupportedEncodingException;

public class FormatUtil {

    public static int byteToInt(byte b) {
        return b & 0xff;
    }

    public static int byteToInt(byte b1, byte b2) {
        // Big-endian: 0x01, 0x02 gives 258.
        return (b1 & 0xff) << 8 | (b2 & 0xff);
    }

    public static int byteToInt(byte b1, byte b2, byte b3, byte b4) {
        // A first byte of 0x80 or more makes the result negative.
        return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8 | (b4 & 0xff);
    }

    /**
     * 首个帧头 FD FD 的位置；没有时停在最后一个字节（它可能是下一个帧头的前半）
     */
    public static int headIndex(byte[] data) {
        int start = 0;
        while (start < data.length - 1 && ((data[start] & 0xff) != 0xfd || (data[start + 1] & 0xff) != 0xfd)) start++;
        return start;
    }

    /**
     * 大端字节转 long
     */
    public static long byteToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // With more than 8 bytes, the earliest bytes shift out of the 64-bit value.
            value = value << 8 | (b & 0xff);
        }
        return value;
    }

    /**
     * 组装语音上行包：FD FD，BCD 终端号(6 字节)，类型，2 字节长度，语音数据，00 0D
     *
     * @param type 十六进制类型，如 "02"
     */
    public static byte[] generalPackage2(byte[] data, String terminalNo, String type) throws UnsupportedEncodingException {
        // 13 bytes of framing: 2 head, 6 terminal, 1 type, 2 length and 2 tail.
        byte[] pack = new byte[data.length + 13];
        pack[0] = (byte) 0xFD;
        pack[1] = (byte) 0xFD;
        // Reads terminalNo as hex digit pairs, so "013800" gives 01 38 00. A shorter string leaves
        // the remaining bytes 0, and non-hex text throws NumberFormatException.
        for (int i = 0; i < 6 && 2 * i + 1 < terminalNo.length(); i++) {
            pack[2 + i] = (byte) Integer.parseInt(terminalNo.substring(2 * i, 2 * i + 2), 16);
        }
        pack[8] = (byte) Integer.parseInt(type, 16);
        // The length is big-endian in two bytes, so data longer than 65535 bytes does not fit.
        pack[9] = (byte) (data.length / 256);
        pack[10] = (byte) (data.length % 256);
        System.arraycopy(data, 0, pack, 11, data.length);
        pack[pack.length - 2] = 0;
        pack[pack.length - 1] = 13;
        return pack;
    }
}
