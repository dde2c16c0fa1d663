package com.calrorel.upper_tool.utils;

public class UpperUtils {

    static {
        // Loads the native library on first use of this class. If it is missing,
        // UnsatisfiedLinkError is thrown and none of these methods can run.
        System.loadLibrary("upper");
    }

    /**
     * 频谱解码接口
     *
     * @param spec      输入频谱
     * @param n         频谱采样点个数
     * @param frequency 频率
     * @param key       aes秘钥
     * @param token     令牌
     * @return 返回一个float类型数组
     */
    public static native float[] decodeSpecJNI(byte[] spec, short n, float frequency, byte[] key, byte[] token);

    /**
     * 三线数据接口
     *
     * @param spec    解码得到的光谱
     * @param beginWl 光谱的起始波长
     * @return float类型数组
     */
    public static native float[] photoWrapperJNI(float[] spec, int beginWl, int key);

    /**
     * 在C中的测试接口
     *
     * @return 整数
     */
    public static native int testFromJNI();
}
