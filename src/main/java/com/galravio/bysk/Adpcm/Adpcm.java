/*
 * Decodes 4-bit ADPCM codes into 16-bit little-endian samples, one nibble at a time. The predictor
 * and step index live in static fields, so a stream split over several calls decodes as one
 * continuous stream. Both start at zero, and nothing here resets them.
 */
package com.galravio.bysk.Adpcm;

/**
 * IMA/DVI ADPCM 解码 (4 位/样本, 每字节先低 4 位后高 4 位), 输出 16 位小端 PCM.
 * 预测值和步长索引保存在静态字段中, 多次调用视为同一路连续码流.
 */
public class Adpcm {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
            253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
            1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
            3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
            12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static int predictor;
    private static int index;

    /**
     * 解码 len 个字节 (2 个样本/字节), 写满 pcmOut 即停止.
     *
     * @return 写入的 PCM 字节数
     */
    public static synchronized int decoder(byte[] in, int off, int len, byte[] pcmOut) {
        int out = 0;
        // Stops after 2 * len nibbles, or when fewer than 2 bytes remain in pcmOut, so a short
        // output buffer leaves the rest of the input undecoded.
        for (int i = 0; i < 2 * len && out + 2 <= pcmOut.length; i++) {
            // Even i takes the low nibble of byte off + i / 2 and odd i the high nibble; the 0x0F
            // mask drops the sign bits from widening the byte.
            int code = (in[off + i / 2] >> ((i & 1) * 4)) & 0x0F;
            int step = STEP_TABLE[index];
            // Example at index 0 (step 7) with code 5: diff = 7 >> 3 = 0, plus 7 for the 4 bit,
            // plus 7 >> 2 = 1 for the 1 bit, giving +8. The index then moves by INDEX_TABLE[5] =
            // 4.
            int diff = step >> 3;
            if ((code & 4) != 0) diff += step;
            if ((code & 2) != 0) diff += step >> 1;
            if ((code & 1) != 0) diff += step >> 2;
            predictor += (code & 8) != 0 ? -diff : diff;
            predictor = Math.max(-32768, Math.min(32767, predictor));
            // Clamping to 0..88 keeps the index inside the 89-entry step table.
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code & 7]));
            pcmOut[out++] = (byte) predictor;
            pcmOut[out++] = (byte) (predictor >> 8);
        }
        return out;
    }
}
