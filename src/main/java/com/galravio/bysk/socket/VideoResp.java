/*
 * Decodes a video message body into header fields and payload inside the constructor, so the
 * fields are ready once it returns. The body is five one-byte fields, an 8-byte timestamp, an
 * 8-byte id, and the rest as payload starting at offset 21.
 */
package com.galravio.bysk.socket;

import com.galravio.bysk.utils.FormatUtil;

import java.util.Arrays;

/**
 * 视频消息
 */
public class VideoResp extends BaseMsgWrapper {
    public int timestamp; // 时间戳(秒)
    public int channel;   // 通道号
    public int dataType;  // 数据类型
    public int encodeFormat;   // 编码方式
    public int resolution; // 分辨率
    public int bitType;   // 码流类型
    public byte[] multimediaId = zeroTimes; // 多媒体id
    public byte[] videoByte;//视频数据

    private final static byte[] zeroTimes = new byte[8];

    public VideoResp(BaseMsg msg) {
        super(msg);
        this.decode();
    }

    public void decode() {
        Reader reader = new Reader(bodyData);

        channel = reader.readByte(); // 通道号
        dataType = reader.readByte(); // 数据类型
        encodeFormat = reader.readByte();   // 编码方式
        resolution = reader.readByte(); // 分辨率
        bitType = reader.readByte();   // 码流类型
        // Integer division by 1000, so 12345 becomes 12.
        timestamp = (int) (FormatUtil.byteToLong(reader.readBytes(8)) / 1000); //时间戳(秒)
        multimediaId = reader.readBytes(8); //多媒体id
        videoByte = reader.readBytes(reader.leftSize());//视频数据
    }

    @Override
    public String toString() {
        return "VideoResp{" +
                ", channel=" + channel +
                ", dataType=" + dataType +
                ", encodeFormat=" + encodeFormat +
                ", resolution=" + resolution +
                ", bitType=" + bitType +
                ", timestamp=" + timestamp +
                ", multimediaId=" + Arrays.toString(multimediaId) +
                '}';
    }
}
