/*
 * Decodes G.726 32 kbit/s codes. decoder splits each byte into two 4-bit codes. decode forms the
 * pole and zero predictions from the history in a caller-owned G726_state_s and rebuilds the
 * difference through stepSize and reconstruct. update then adapts coefficients, scale factors and
 * speed control for the next code. A state must come from g726_init and stay with one continuous
 * stream, since every code changes it.
 */
package com.galravio.bysk.G726;

import java.util.Arrays;

/**
 * ITU-T G.726 32 kbit/s 解码器, 输出 16 位小端线性 PCM.
 * 每字节两个 4 位码字, 按 RFC 3551 顺序: 第一个码字在低 4 位, 第二个在高 4 位.
 */
public class G726_32k {

    /** 反量化表 log2|dq| - y, 单位 1/128, 按码字索引 */
    private static final int[] DQLN = {-2048, 4, 135, 213, 273, 323, 373, 425,
            425, 373, 323, 273, 213, 135, 4, -2048};
    /** 尺度因子乘数 W(I), 单位 1/16 */
    private static final int[] WI = {-12, 18, 41, 64, 112, 198, 355, 1122,
            1122, 355, 198, 112, 64, 41, 18, -12};
    /** 速度控制 F(I) << 9 */
    private static final int[] FI = {0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00,
            0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0};

    /** 返回标准复位值的状态 */
    public static G726_state_s g726_init() {
        // yl starts at 64 times yu (34816 = 64 * 544), and 32 is the float form of zero, so the dq
        // and sr histories begin at zero magnitude.
        G726_state_s s = new G726_state_s();
        s.yl = 34816;
        s.yu = 544;
        Arrays.fill(s.dq, 32);
        Arrays.fill(s.sr, 32);
        return s;
    }

    /**
     * 解码 len 个字节 (2 个码字/字节), 写满 pcmOut 即停止.
     *
     * @return 写入的 PCM 字节数
     */
    public static int decoder(G726_state_s state, byte[] pcmOut, byte[] in, int off, int len) {
        int out = 0;
        for (int i = 0; i < 2 * len && out + 2 <= pcmOut.length; i++) {
            // Even i reads the low 4 bits and odd i the high 4 bits of byte off + i / 2.
            int code = (in[off + i / 2] >> ((i & 1) * 4)) & 0x0F;
            int v = Math.max(-32768, Math.min(32767, decode(state, code) << 2)); // 14 位 -> 16 位, 过载时饱和
            pcmOut[out++] = (byte) v;
            pcmOut[out++] = (byte) (v >> 8);
        }
        return out;
    }

    /** 解码一个码字, 返回重建信号 sr */
    private static int decode(G726_state_s s, int i) {
        int sezi = 0;
        // Zero-predictor sum: each b coefficient, scaled down by 4, times its stored dq; sez keeps
        // this part alone.
        for (int k = 0; k < 6; k++) {
            sezi += fmult(s.b[k] >> 2, s.dq[k]);
        }
        int sez = (short) sezi >> 1; // ACCUM: SEZI 与 SEI 为 16 位补码
        // se adds the two pole terms, from a1 and a2 and the last two reconstructed samples, to
        // the same sum.
        int se = (short) (sezi + fmult(s.a[1] >> 2, s.sr[1]) + fmult(s.a[0] >> 2, s.sr[0])) >> 1;
        int y = stepSize(s);
        int dq = reconstruct((i & 8) != 0, DQLN[i], y);
        int sr = (short) (dq < 0 ? se - (dq & 0x3FFF) : se + dq); // ADDB: 16 位补码
        // sr - se + sez equals dq + sez before the 16-bit wrap; update tracks its sign in pk.
        update(s, y, WI[i] << 5, FI[i], dq, sr, sr - se + sez);
        return sr;
    }

    /** 有效位数 (标准中与 2 的幂表比较), 最大 15 */
    private static int quan(int v) {
        return Math.min(15, 32 - Integer.numberOfLeadingZeros(v));
    }

    /** FMULT: 预测系数 an 与浮点格式信号 srn 相乘 */
    private static int fmult(int an, int srn) {
        int mag = an > 0 ? an : (-an) & 0x1FFF;
        int exp = quan(mag) - 6;
        // mant is the magnitude normalized to 6 bits (32..63) by shifting it by exp; a zero
        // magnitude uses 32.
        int mant = mag == 0 ? 32 : exp >= 0 ? mag >> exp : mag << -exp;
        // The signal exponent sits in bits 6..9 of srn. Subtracting 0x400 for negatives leaves
        // those bits intact, and the sign comes from the an ^ srn test.
        int wexp = exp + ((srn >> 6) & 0xF) - 13;
        // Multiplies the two 6-bit mantissas, adding 0x30 before >> 4 to round.
        int wmant = (mant * (srn & 0x3F) + 0x30) >> 4;
        int r = wexp >= 0 ? (wmant << wexp) & 0x7FFF : wmant >> -wexp;
        return (an ^ srn) < 0 ? -r : r;
    }

    /** FLOAT A/B: 幅度转 4 位指数 + 6 位尾数, 负数减 0x400 */
    private static int toFloat(int mag, boolean neg) {
        int exp = quan(mag);
        // Example: mag 100 gives exp 7 and f = 448 + (6400 >> 7) = 498. f stays below 0x400, so
        // subtracting 0x400 turns negatives into negative ints.
        int f = mag == 0 ? 0x20 : (exp << 6) + ((mag << 6) >> exp);
        return neg ? f - 0x400 : f;
    }

    /** 量化器尺度因子 y: yu 与 yl 按 ap 混合 */
    private static int stepSize(G726_state_s s) {
        if (s.ap >= 256) {
            return s.yu;
        }
        // yl holds 64 times the slow factor, hence the >> 6. al (below 64 here) weights the move
        // toward yu, and + 0x3F rounds negative steps toward zero. After reset, yl >> 6 = 544 =
        // yu, so y = 544.
        int y = s.yl >> 6;
        int dif = s.yu - y;
        int al = s.ap >> 2;
        if (dif > 0) {
            y += (dif * al) >> 6;
        } else if (dif < 0) {
            y += (dif * al + 0x3F) >> 6;
        }
        return y;
    }

    /** 反量化: 对数域加 y 后取反对数, 负值以 dq - 0x8000 表示 (符号-幅度) */
    private static int reconstruct(boolean neg, int dqln, int y) {
        // Example: code 7 after reset gives dql = 425 + 136 = 561, dex 4, dqt = 128 + 49 = 177,
        // and dq = (177 << 7) >> 10 = 22.
        int dql = dqln + (y >> 2);
        // A negative log value means zero magnitude. For codes 0 and 15, the -2048 entry keeps dql
        // negative while y >> 2 is below 2048.
        if (dql < 0) {
            return neg ? -0x8000 : 0;
        }
        int dex = (dql >> 7) & 15;
        int dqt = 128 + (dql & 127);
        int dq = (dqt << 7) >> (14 - dex);
        return neg ? dq - 0x8000 : dq;
    }

    /** 状态更新: 尺度因子, 二极点/六零点预测器, 单音/跳变检测, 速度控制 */
    private static void update(G726_state_s s, int y, int wi, int fi, int dq, int sr, int dqsez) {
        int pk0 = dqsez < 0 ? 1 : 0;
        int mag = dq & 0x7FFF;
        // TRANS: 检测数据信号的跳变
        int ylint = s.yl >> 15;
        // The threshold's shift comes from yl >> 15, and the next 5 bits are added to 32; above
        // shift 9 it is fixed at 31 << 10. A transition needs td set and mag above three quarters
        // of the threshold.
        int thr1 = (32 + ((s.yl >> 10) & 0x1F)) << ylint;
        int thr2 = ylint > 9 ? 31 << 10 : thr1;
        boolean tr = s.td != 0 && mag > (thr2 + (thr2 >> 1)) >> 1;
        // 尺度因子自适应
        s.yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
        // yl loses 1/64 of itself and gains yu each code, settling at 64 * yu, which is why
        // stepSize uses >> 6.
        s.yl += s.yu + ((-s.yl) >> 6);
        int a2p = 0;
        if (tr) {
            // On a transition all coefficients restart at zero and a2p stays 0, so td clears, and
            // ap is set to 256 below.
            Arrays.fill(s.a, 0);
            Arrays.fill(s.b, 0);
        } else {
            int pks1 = pk0 ^ s.pk[0];
            // UPA2 + LIMC
            a2p = s.a[1] - (s.a[1] >> 7);
            if (dqsez != 0) {
                int fa1 = pks1 != 0 ? s.a[0] : -s.a[0];
                a2p += fa1 < -8191 ? -0x100 : fa1 > 8191 ? 0xFF : fa1 >> 5;
                a2p += (pk0 ^ s.pk[1]) != 0 ? -0x80 : 0x80;
                a2p = Math.max(-12288, Math.min(12288, a2p));
            }
            s.a[1] = a2p;
            // UPA1 + LIMD
            s.a[0] -= s.a[0] >> 8;
            if (dqsez != 0) {
                s.a[0] += pks1 == 0 ? 192 : -192;
            }
            int a1ul = 15360 - a2p;
            s.a[0] = Math.max(-a1ul, Math.min(a1ul, s.a[0]));
            // UPB
            for (int k = 0; k < 6; k++) {
                // Each b leaks by 1/256 and, for a nonzero dq, moves by 128 according to whether
                // dq's sign matches the stored dq[k].
                s.b[k] -= s.b[k] >> 8;
                if (mag != 0) {
                    s.b[k] = (short) (s.b[k] + ((dq ^ s.dq[k]) >= 0 ? 128 : -128)); // 16 位补码
                }
            }
        }
        // The histories shift only after UPB, which must compare against the old dq[k]. arraycopy
        // moves the overlapping range correctly and drops the oldest value.
        System.arraycopy(s.dq, 0, s.dq, 1, 5);
        s.dq[0] = toFloat(mag, dq < 0);
        s.sr[1] = s.sr[0];
        s.sr[0] = toFloat(Math.abs(sr) & 0x7FFF, sr < 0);
        s.pk[1] = s.pk[0];
        s.pk[0] = pk0;
        // TONE
        s.td = !tr && a2p < -11776 ? 1 : 0;
        // 速度控制
        s.dms += (fi - s.dms) >> 5;
        s.dml += ((fi << 2) - s.dml) >> 7;
        if (tr) {
            s.ap = 256;
        } else if (y < 1536 || s.td == 1 || Math.abs((s.dms << 2) - s.dml) >= (s.dml >> 3)) {
            s.ap += (0x200 - s.ap) >> 4;
        } else {
            s.ap += (-s.ap) >> 4;
        }
    }
}
