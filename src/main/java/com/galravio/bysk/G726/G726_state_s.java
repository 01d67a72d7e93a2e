package com.galravio.bysk.G726;

/**
 * ITU-T G.726 解码器状态, 字段与定标同标准 (dq/sr 为 4 位指数 + 6 位尾数的浮点格式).
 */
public class G726_state_s {
    /** 锁定 (慢速) 量化器尺度因子 */
    public int yl;
    /** 非锁定 (快速) 量化器尺度因子 */
    public int yu;
    /** 码值的短期 / 长期平均 */
    public int dms, dml;
    /** 自适应速度控制 */
    public int ap;
    /** 极点系数 a1, a2 */
    public final int[] a = new int[2];
    /** 零点系数 b1..b6 */
    public final int[] b = new int[6];
    /** p(k-1), p(k-2) 的符号 */
    public final int[] pk = new int[2];
    /** 量化差分信号历史 */
    public final int[] dq = new int[6];
    /** 重建信号历史 */
    public final int[] sr = new int[2];
    /** 单音检测标志 */
    public int td;
}
