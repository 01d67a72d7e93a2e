/*
 * Base for message wrappers, keeping a BaseMsg's body bytes. Its nested Reader walks a byte array
 * from the start with a moving position.
 */
package com.galravio.bysk.socket;

public class BaseMsgWrapper {
    protected byte[] bodyData;

    public BaseMsgWrapper(BaseMsg msg) {
        bodyData = msg.bodyData;
    }

    /**
     * 顺序读取消息体
     */
    public static class Reader {
        private final byte[] data;
        private int pos;

        public Reader(byte[] data) {
            this.data = data;
        }

        public int readByte() {
            // Returns 0..255 and advances one byte; reading past the end throws
            // ArrayIndexOutOfBoundsException.
            return data[pos++] & 0xff;
        }

        public byte[] readBytes(int n) {
            byte[] bytes = new byte[n];
            // Throws IndexOutOfBoundsException when fewer than n bytes remain, leaving the
            // position unchanged.
            System.arraycopy(data, pos, bytes, 0, n);
            pos += n;
            return bytes;
        }

        public int leftSize() {
            // Count of unread bytes; check it before reading to avoid those exceptions.
            return data.length - pos;
        }
    }
}
