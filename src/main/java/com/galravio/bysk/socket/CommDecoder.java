/*
 * Reads one command frame from a stream. It skips bytes until two 0xFD in a row, then reads 9
 * header bytes, a body sized by the header's last two bytes (big-endian), and a 2-byte tail it
 * does not inspect. It blocks until the bytes arrive, and end of stream throws EOFException.
 */
package com.galravio.bysk.socket;

import com.galravio.bysk.utils.FormatUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 指令帧：FD FD，6 字节终端号，1 字节类型，2 字节长度，消息体，00 0D
 */
public class CommDecoder {

    public BaseMsg decodeMsg(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        // 找到帧头 FD FD
        int last = 0;
        // last starts at 0, so the loop exits only after two consecutive 0xFD bytes; input 00 FD
        // FD stops on its third byte.
        for (int b = in.readUnsignedByte(); last != 0xFD || b != 0xFD; b = in.readUnsignedByte()) {
            last = b;
        }
        byte[] header = new byte[9];
        in.readFully(header);
        // Example: length bytes 00 05 give a 5-byte body, and 00 00 an empty one.
        byte[] body = new byte[FormatUtil.byteToInt(header[7], header[8])];
        in.readFully(body);
        in.readFully(new byte[2]);
        return new BaseMsg(body);
    }
}
