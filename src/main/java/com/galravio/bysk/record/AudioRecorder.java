/*
 * Records 8 kHz mono 16-bit microphone audio and delivers it as A-law. createDefaultAudio builds
 * the AudioRecord and sets STATUS_READY. startRecord starts a thread that reads, encodes and
 * delivers blocks while status is STATUS_START. stopRecord changes the status, so the thread then
 * stops and releases the recorder and calls finishRecord. Each recording needs a fresh
 * createDefaultAudio call.
 */
package com.galravio.bysk.record;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galravio.bysk.utils.G711A;
import com.galravio.bysk.utils.LogUtil;

/**
 * 采集 8kHz 单声道麦克风音频，编码为 G.711 A-law 交给监听者
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 8000;
    /**
     * 每次读取 320 个采样（40ms）
     */
    private static final int BUFFER_BYTES = 640;

    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_STOP
    }

    private final RecordStreamListener listener;
    /**
     * volatile so the capture thread sees stopRecord's change on its next loop check.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private String fileName;

    public AudioRecorder(RecordStreamListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    @SuppressLint("MissingPermission")
    public void createDefaultAudio(String fileName) {
        this.fileName = fileName;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_BYTES * 4));
        status = Status.STATUS_READY;
    }

    public void startRecord() {
        // Only a freshly created recorder can start; a second start, or a start after stopRecord,
        // throws.
        if (status != Status.STATUS_READY) {
            throw new IllegalStateException("录音尚未初始化");
        }
        audioRecord.startRecording();
        status = Status.STATUS_START;
        LogUtil.i(TAG, "startRecord " + fileName);
        // The thread keeps its own reference, so it can still stop and release this recorder after
        // stopRecord clears the field.
        final AudioRecord record = audioRecord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm = new byte[BUFFER_BYTES];
                while (status == Status.STATUS_START) {
                    int read = record.read(pcm, 0, pcm.length);
                    if (read > 0) {
                        // Each 2-byte sample becomes one A-law byte, so 640 PCM bytes give 320.
                        byte[] alaw = new byte[read / 2];
                        int length = G711A.encoder(pcm, 0, read, alaw);
                        listener.onRecording(alaw, 0, length);
                    }
                }
                // Runs on the capture thread after the loop ends, so finishRecord is called from
                // that thread.
                record.stop();
                record.release();
                listener.finishRecord();
            }
        }, "AudioRecorder").start();
    }

    public void stopRecord() {
        // Leaving STATUS_START ends the capture loop; createDefaultAudio must run again before the
        // next startRecord.
        status = Status.STATUS_NO_READY;
        audioRecord = null;
    }
}
