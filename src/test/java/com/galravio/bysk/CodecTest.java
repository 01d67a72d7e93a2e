package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.G711A;

import org.junit.Test;

import java.util.Arrays;

public class CodecTest {

    private static int[] pcm(byte[] b) {
        int[] s = new int[b.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
        return s;
    }

    /** G.711: D5=8, 55=-8, AA=32256, 2A=-32256; 1000,-1000,100 编为 FA,7A,D3, 解为 1008,-1008,104 */
    @Test
    public void alawBothWays() {
        byte[] codes = {(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0xFA, 0x7A, (byte) 0xD3};
        byte[] out = new byte[14];
        assertEquals(14, G711A.decoder(codes, 0, 7, out));
        assertArrayEquals(new int[]{8, -8, 32256, -32256, 1008, -1008, 104}, pcm(out));
        byte[] back = new byte[7];
        assertEquals(7, G711A.encoder(out, 0, 14, back));
        assertArrayEquals(codes, back);
        byte[] in = {(byte) 0xE8, 3, 0x18, (byte) 0xFC, 100, 0};
        assertEquals(3, G711A.encoder(in, 0, 6, back));
        assertEquals(6, G711A.decoder(back, 0, 3, out = new byte[6]));
        assertArrayEquals(new int[]{1008, -1008, 104}, pcm(out));
        assertEquals(4, G711A.decoder(codes, 0, 7, new byte[5]));
    }

    /**
     * 码 7,7,C,2 复位态手算: b,a=0 故 se=0, y=544.
     * 1) 7: dql=425+544/4=561 -> dq=(128+49)*128>>10=22=sr -> 88.
     *    yu=544+(35904-544)>>5=1649, yl=35921, a1=192, a2=128, b=128, ap=32.
     * 2) y=561+(1088*8>>6)=697, dql=599 -> dq=215*128>>10=26 -> 104.
     * 3) C(-3): y=580+(1217*15>>6)=865, dql=429 -> dq=173*128>>11=-10 -> -40.
     * 4) 2: y=585+(316*22>>6)=693, dql=308 -> dq=180*128>>12=5 -> 20.
     * 之后 a1=-1, a2=264, b={-1,255x5}, yu=712, yl=37602, ap=116.
     */
    @Test
    public void g726FromReset() {
        G726_state_s s = G726_32k.g726_init();
        byte[] out = new byte[8];
        assertEquals(8, G726_32k.decoder(s, out, new byte[]{0x77, 0x2C}, 0, 2));
        assertArrayEquals(new int[]{88, 104, -40, 20}, pcm(out));
        assertArrayEquals(new int[]{-1, 264}, s.a);
        assertArrayEquals(new int[]{-1, 255, 255, 255, 255, 255}, s.b);
        assertArrayEquals(new int[]{712, 37602, 116}, new int[]{s.yu, s.yl, s.ap});
        // 极点: a1=0.5, sr=1000 (浮点 10<<6|62): FMULT (32*62+48)>>4<<3=1016, se=508; 码 F 为 -0 -> 2032
        s = G726_32k.g726_init();
        s.a[0] = 8192;
        s.sr[0] = 702;
        assertEquals(2, G726_32k.decoder(s, out = new byte[2], new byte[]{0x0F}, 0, 1)); // 只容 1 样本
        assertEquals(2032, pcm(out)[0]);
        // 0x77 连续过载: SEZI, SEI, b 为 16 位补码 (参考实现的值)
        byte[] in = new byte[695];
        Arrays.fill(in, (byte) 0x77);
        G726_32k.decoder(G726_32k.g726_init(), out = new byte[2780], in, 0, 695);
        int[] s2 = pcm(out);
        assertArrayEquals(new int[]{-19392, 19012, 32744}, new int[]{s2[19], s2[36], s2[1389]});
    }

    /**
     * 静态状态: 16 个 F 推到 index 88 / -32768 饱和, 再 88 个 0 降到 index 0, P 为上个输出.
     * 之后 7,7,C,1,B,0: step 7 -> 0+7+3+1=+11, 16 -> +30, 34 -> -(4+34), 41 -> +(5+10),
     * 37 -> -(4+18+9), 34 -> +4; 比较相对 P 的累计值.
     */
    @Test
    public void imaAdpcmFromIndexZero() {
        byte[] in = new byte[55];
        java.util.Arrays.fill(in, 0, 8, (byte) 0xFF);
        in[52] = 0x77; in[53] = 0x1C; in[54] = 0x0B;
        byte[] out = new byte[220];
        assertEquals(220, Adpcm.decoder(in, 0, 55, out));
        int[] s = pcm(out);
        assertEquals(-32768, s[15]);
        int[] d = {11, 41, 3, 18, -13, -9};
        for (int i = 0; i < 6; i++) assertEquals(d[i], s[104 + i] - s[103]);
        assertEquals(2, Adpcm.decoder(in, 0, 1, new byte[3]));
    }

    /** 语音上行包: FD FD, 终端号 BCD, 类型, 2 字节长度, 数据, 00 0D */
    @Test
    public void voiceUplinkFrame() throws Exception {
        byte[] data = new byte[300];
        data[299] = 7;
        byte[] f = FormatUtil.generalPackage2(data, "013800138000", "02");
        assertArrayEquals(new byte[]{-3, -3, 1, 0x38, 0, 0x13, -128, 0, 2, 1, 0x2C, 0}, Arrays.copyOf(f, 12));
        assertArrayEquals(new byte[]{7, 0, 0x0D}, Arrays.copyOfRange(f, 310, f.length));
    }
}
