package com.galravio.bysk.record;

public interface RecordStreamListener {
    /**
     * 一段 G.711 A-law 编码的录音
     */
    void onRecording(byte[] data, int offset, int length);

    void finishRecord();
}
