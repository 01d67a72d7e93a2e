/*
 * Decodes H.264 with a MediaCodec that renders straight onto a SurfaceHolder's surface. The call
 * order is startCodec, then any number of onFrame calls, then stopCodec. All three lock the
 * instance, so a frame never reaches a codec that is being stopped; after a failed start or a
 * stop, mCodec is null and onFrame returns false.
 */
package com.galravio.bysk.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * H.264 解码并显示到 SurfaceHolder 的 Surface
 */
public class MediaCodecUtil {
    private static final String TAG = "MediaCodecUtil";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private final SurfaceHolder holder;
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MediaCodecUtil(SurfaceHolder holder) {
        this.holder = holder;
    }

    public synchronized void startCodec() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, 352, 288);
            mCodec = MediaCodec.createDecoderByType(MIME);
            mCodec.configure(format, holder.getSurface(), null, 0);
            mCodec.start();
        } catch (Exception e) {
            LogUtil.w(TAG, "startCodec " + e);
            mCodec = null;
        }
    }

    public synchronized void stopCodec() {
        if (mCodec == null) return;
        try {
            mCodec.stop();
            mCodec.release();
        } catch (Exception e) {
            LogUtil.w(TAG, "stopCodec " + e);
        }
        mCodec = null;
    }

    /**
     * 送入一帧并渲染已解码的画面
     */
    public synchronized boolean onFrame(byte[] data, int offset, int length, int flag) {
        if (mCodec == null) return false;
        // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer; if none
        // frees up, the frame is dropped and false is returned.
        int inputIndex = mCodec.dequeueInputBuffer(10000);
        if (inputIndex < 0) return false;
        ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
        inputBuffer.clear();
        inputBuffer.put(data, offset, length);
        // The whole frame is queued as one unit, timestamped in microseconds from System.nanoTime;
        // length must fit the buffer's capacity or put throws.
        mCodec.queueInputBuffer(inputIndex, 0, length, System.nanoTime() / 1000, 0);
        // Drains every output already ready without waiting and renders each one to the surface; a
        // negative index ends the loop, so pictures can lag behind their input.
        int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0) {
            mCodec.releaseOutputBuffer(outputIndex, true);
            outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
        return true;
    }
}
