package com.galravio.bysk.utils;

/**
 * ITU-T G.711 A-law 编解码, 线性端为 16 位小端 PCM.
 */
public class G711A {

    /** A-law 码字 -> 16 位线性值 (取量化区间中点) */
    private static int alaw2linear(int a) {
        a ^= 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }

    /** 16 位线性值 -> A-law 码字 (先截成 13 位) */
    private static int linear2alaw(int pcm) {
        int mask = 0xD5;
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 7 && pcm >= (0x20 << seg)) {
            seg++;
        }
        int mant = (pcm >> (seg < 2 ? 1 : seg)) & 0x0F;
        return ((seg << 4) | mant) ^ mask;
    }

    /**
     * A-law 解码, 每个输入字节输出 2 字节 PCM, 写满 pcmOut 即停止.
     *
     * @return 写入的 PCM 字节数
     */
    public static int decoder(byte[] in, int off, int len, byte[] pcmOut) {
        int n = Math.min(len, pcmOut.length / 2);
        for (int i = 0; i < n; i++) {
            int s = alaw2linear(in[off + i] & 0xFF);
            pcmOut[2 * i] = (byte) s;
            pcmOut[2 * i + 1] = (byte) (s >> 8);
        }
        return n * 2;
    }

    /**
     * A-law 编码, len 为 PCM 字节数, 每个样本输出 1 字节.
     *
     * @return 写入的 A-law 字节数
     */
    public static int encoder(byte[] pcmIn, int off, int len, byte[] alawOut) {
        int n = Math.min(len / 2, alawOut.length);
        for (int i = 0; i < n; i++) {
            int p = off + 2 * i;
            alawOut[i] = (byte) linear2alaw((short) ((pcmIn[p] & 0xFF) | (pcmIn[p + 1] << 8)));
        }
        return n;
    }
}
