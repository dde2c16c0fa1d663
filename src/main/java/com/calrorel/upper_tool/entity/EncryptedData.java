/*
 * Holds the inputs to the native spectrum decoder and turns them into fixed-width big-endian byte
 * arrays: 2 bytes per spectrum value, 4 for sn and 8 for exInfo.
 */
package com.calrorel.upper_tool.entity;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class EncryptedData {
    BigInteger[] inBigIntSpec;
    short inN;
    float expTime;
    BigInteger sn;
    BigInteger exInfo;

    public EncryptedData(BigInteger[] inBigIntSpec, short inN, float expTime, BigInteger sn, BigInteger exInfo) {
        this.inBigIntSpec = inBigIntSpec;
        this.inN = inN;
        this.expTime = expTime;
        this.sn = sn;
        this.exInfo = exInfo;
    }

    /**
     * Right-aligns toByteArray's output. For 255 the output is 00 FF, so size 4 gives 00 00 00 FF.
     * Longer input keeps only the low-order bytes.
     */
    public static byte[] bigInteger2FixedSizeByteArray(BigInteger b, int arrayLength) {
        byte[] resultBytes = new byte[arrayLength];
        byte[] bigBytes = b.toByteArray();
        System.arraycopy(bigBytes, bigBytes.length <= arrayLength ? 0 : bigBytes.length - arrayLength, resultBytes,
                bigBytes.length <= arrayLength ? arrayLength - bigBytes.length : 0, Math.min(bigBytes.length, arrayLength));
        return resultBytes;
    }

    public byte[] getInBigIntSpec() {
        // Two bytes per value, so an empty array yields an empty byte array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.inBigIntSpec.length * 2);
        for (BigInteger bigInteger : this.inBigIntSpec) {
            byteBuffer.put(bigInteger2FixedSizeByteArray(bigInteger, 2));
        }
        return byteBuffer.array();
    }

    public short getInN() {
        return inN;
    }

    public float getExpTime() {
        return expTime;
    }

    public byte[] getSn() {
        return bigInteger2FixedSizeByteArray(this.sn, 4);
    }

    public byte[] getExInfo() {
        return bigInteger2FixedSizeByteArray(this.exInfo, 8);
    }
}
