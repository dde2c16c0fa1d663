/*
 * Turns a spectrum and its sample count into decoded values using masks derived from the
 * frequency, an AES key and a token; the class is marked deprecated. decodeSpec builds two 16-bit
 * masks by XOR-mixing the frequency's float bits with the token and key. It XORs the first half of
 * the samples with one mask and the rest with the other. It also byte-swaps the count and XORs it
 * with a fixed value. decodeSpec4Str parses string and int inputs and delegates, and Result
 * narrows the output to ints. Everything is static and keeps no state between calls.
 */
package com.calrorel.upper_tool.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

@Deprecated
public class SpecDecoder {

    /**
     * All-ones masks: AND with MAX_UINT16 (0xFFFF) keeps the low 16 bits, AND with MAX_UINT32
     * keeps the low 32 bits.
     */
    private static final BigInteger MAX_UINT64 = BigInteger.valueOf(2).pow(64).subtract(BigInteger.ONE);

    private static final BigInteger MAX_UINT32 = BigInteger.valueOf(2).pow(32).subtract(BigInteger.ONE);

    private static final BigInteger MAX_UINT16 = BigInteger.valueOf(2).pow(16).subtract(BigInteger.ONE);

    /**
     * Fixed value XORed into the byte-swapped sample count at the end of decodeSpec.
     */
    private static final BigInteger UINT16_8848 = new BigInteger("8848");

    /**
     * ByteBuffer defaults to big-endian, so 200f gives bytes 43 48 00 00.
     */
    private static byte[] floatToBytes(float v) {
        int bits = Float.floatToIntBits(v);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(bits);
        return buffer.array();
    }

    private static byte[] shortToBytes(short v) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(v);
        return buffer.array();
    }

    /**
     * Reads the first four bytes as a big-endian float; fewer than four bytes throw
     * BufferUnderflowException.
     */
    private static float bytesToFloat(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getFloat();
    }

    /**
     * Returns a reversed copy and leaves the input unchanged, turning big-endian order into
     * little-endian; {1,2,3,4} gives {4,3,2,1}, and an empty array gives an empty array.
     */
    private static byte[] swapByteArray(byte[] array) {
        int len = array.length;
        byte[] temp = new byte[len];
        for (int i = 0; i < len ; i++ ){
            temp[i] = array[len - i - 1];
        }
        return temp;
    }

    public static Result decodeSpec(BigInteger[] inSpec, short inN, float inFreq, BigInteger inAesKey, BigInteger inToken) throws Exception {
        // A token equal to 2^64-1 skips decoding; samples and count come back unchanged apart from
        // Result's int narrowing.
        if (inToken.equals(MAX_UINT64)) {
            return new Result(inN, inSpec);
        }

        BigInteger tokenHigh = inToken.shiftRight(16);

        // 200f has bits 43 48 00 00; reversed to 00 00 48 43, which BigInteger reads as 0x4843. A
        // reversed array whose first byte is 0x80 or more reads as negative, because BigInteger
        // treats bytes as signed two's complement.
        byte[] outFreqBytes = swapByteArray(floatToBytes(inFreq));

        BigInteger outFreqBits = new BigInteger(outFreqBytes);

        // Only the low 32 bits of this XOR survive into outFreq; higher token bits are dropped
        // there.
        outFreqBits = outFreqBits.xor(tokenHigh);

        // The low 32 bits, as four big-endian bytes.
        float outFreq = bytesToFloat(ByteBuffer.allocate(4).putInt(outFreqBits.intValue()).array());

        BigInteger tokenAes = inToken.xor(inAesKey);

        // segNum is the low 16 bits of token XOR key, so it lies in 0..65535.
        BigInteger segNum = tokenAes.and(MAX_UINT16);

        System.out.println(segNum);

        // Uses big-endian bytes, unlike the swapped bytes above, so 200f gives 0x43480000; a
        // negative frequency gives a negative BigInteger.
        BigInteger inFreqKey = new BigInteger(floatToBytes(inFreq));

        BigInteger outFreqKey = new BigInteger(floatToBytes(outFreq));

        inFreqKey = inFreqKey.xor(inAesKey);

        // AND works on two's complement, so this also turns a negative value into its unsigned
        // 32-bit form.
        inFreqKey = inFreqKey.and(MAX_UINT32);

        outFreqKey = outFreqKey.xor(segNum);

        // Same 32-bit truncation for the other key.
        outFreqKey = outFreqKey.and(MAX_UINT32);

        // Each value mixes halves of the two 32-bit values. With inFreqKey 0x12345678 and a low
        // half of 0xABCD in outFreqKey, x1 = 0x1234 ^ 0xABCD = 0xB9F9.
        BigInteger x1 = inFreqKey.shiftRight(16).xor(outFreqKey.and(MAX_UINT16));

        x1 = x1.and(MAX_UINT16);

        // Mirrors x1 with the roles of the two keys swapped: high half of outFreqKey against low
        // half of inFreqKey.
        BigInteger y1 = outFreqKey.shiftRight(16).xor(inFreqKey.and(MAX_UINT16));

        y1 = y1.and(MAX_UINT16);

        int len = inSpec.length;
        // With an odd length the middle sample falls in the second half; for length 5, halfLen is
        // 2, so indices 0-1 use x1 and 2-4 use y1.
        int halfLen = len / 2;

        BigInteger[] outSpec = new BigInteger[len];
        for (int i = 0; i < len; i++) {
            // The masks are at most 16 bits wide, so bits above 16 in a sample pass through
            // unchanged; a null sample throws NullPointerException.
            outSpec[i] = inSpec[i].xor(i < halfLen ? x1 : y1);
        }

        // The count's two bytes are swapped and read as signed, so 0x0102 becomes 0x0201, and a
        // low byte of 0x80 or more gives a negative value.
        BigInteger outNValue = new BigInteger(swapByteArray(shortToBytes(inN)));

        outNValue = outNValue.xor(UINT16_8848);

        // shortValue keeps only the low 16 bits, so the result wraps into -32768..32767.
        short outN = outNValue.shortValue();

        return new Result(outN, outSpec);
    }

    /**
     * The three strings are parsed as decimal, and malformed text throws NumberFormatException;
     * inN must also fit in -32768..32767 for Short.parseShort.
     */
    public static Result decodeSpec4Str(int[] inSpec, String inN, float inFreq, String inAesKey, String inToken) throws Exception {
        BigInteger[] inBigIntSpec = new BigInteger[inSpec.length];
        for (int i = 0; i < inSpec.length; i++) {
            inBigIntSpec[i] = BigInteger.valueOf(inSpec[i]);
        }
        return decodeSpec(inBigIntSpec, Short.parseShort(inN), inFreq, new BigInteger(inAesKey), new BigInteger(inToken));
    }

    /**
     * Holds the decoded count and samples; the constructor narrows each BigInteger with intValue,
     * which keeps only its low 32 bits.
     */
    public static class Result {

        private short outN;

        private int[] outSpec;

        public Result(short outN, BigInteger[] outSpec) {
            this.outN = outN;
            int[] outIntSpec = new int[outSpec.length];
            for (int i = 0; i < outSpec.length; i++) {
                outIntSpec[i] = outSpec[i].intValue();
            }
            this.outSpec = outIntSpec;
        }

        public short getOutN() {
            return outN;
        }

        public void setOutN(short outN) {
            this.outN = outN;
        }

        /**
         * Returns the stored array itself, so changes made by the caller show up in this Result.
         */
        public int[] getOutSpec() {
            return outSpec;
        }

        public void setOutSpec(int[] outSpec) {
            this.outSpec = outSpec;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "outN=" + outN +
                    ", outSpec=" + Arrays.toString(outSpec) +
                    '}';
        }
    }

    /**
     * Runs decodeSpec4Str once on fixed sample inputs and prints the Result.
     */
    public static void main(String[] args) throws Exception {
        Result result = decodeSpec4Str(new int[]{11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11151, 11150, 11148, 11144, 11166, 11156, 11174, 11184, 11227, 11242, 11255, 11011, 11051, 11086, 11119, 10882, 10949, 10771, 10633, 10517, 10476, 12285, 11879, 11373, 8455, 9604, 14639, 13071, 13429, 706, 7967, 27235, 31436, 18700, 24268, 41613, 46739, 39714, 59770, 63794, 62676, 50099, 51021, 51010, 50155, 52125, 65507, 60832, 40374, 36569, 49151, 44934, 24367, 19736, 29067, 25939, 28333, 5959, 7725, 1050, 506, 3517, 2344, 13367, 14000, 12476, 12809, 13221, 15500, 15775, 16073, 16149, 16267, 14350, 14494, 14665, 14620, 14604, 14622, 14685, 14538, 14461, 16225, 15815, 13231, 12553, 13835, 2741, 3635, 145, 6865, 5109, 27635, 25286, 31030, 30509, 19804, 23213, 20661, 44924, 42374, 48580, 46604, 34830, 33722, 32797, 34553, 34430, 34461, 32905, 35905, 34834, 46355, 45926, 47392, 42905, 44737, 21985, 23581, 23387, 16860, 20376, 30121, 29466, 30974, 25891, 25012, 28053, 27095, 5481, 4157, 4897, 7777, 6372, 6801, 1401, 1911, 170, 758, 3170, 3580, 3743, 2126, 2316, 2774, 2998, 13456, 13706, 14203, 12396, 12610, 12852, 13088, 15396, 15651, 15927, 16221, 14459, 14507, 14824, 14898, 15017, 15122, 15269, 9281, 9223, 9427, 9409, 9453, 9236, 9329, 15106, 15071, 14790, 14350, 16007, 15721, 12969, 12382, 13668, 2546, 3359, 163, 7131, 7552, 6109, 26756, 25018, 31303, 29210, 18952, 16904, 23280, 21175, 43781, 44228, 42713, 47602, 48428, 45625, 45128, 46912, 46919, 45132, 45659, 48259, 47356, 42156, 41403, 44856, 21840, 21315, 22814, 18371, 19867, 29813, 29303, 32662, 26089, 25443, 26677, 5469, 4541, 7783, 6758, 1469, 325, 3088, 3892, 2457, 13352, 14048, 12516, 12817, 15477, 15862, 16024, 14426, 14648, 14905, 15178, 9313, 9403, 9474, 9848, 9955, 10110, 9991, 10155, 8266, 8420, 8343, 62647, 62494, 62564, 63408, 63260, 63342, 63138, 63226, 63027, 63882, 63951, 63758, 63819, 63646, 63697, 63530, 63587, 64432, 64271, 64334, 64140, 64179, 64247, 64052, 64126, 64934, 64977, 64799, 64842, 64890, 64682, 64728, 64522, 64574, 64603, 64634, 65435, 65466, 65478, 65518, 65288, 65320, 65357, 65369, 65376, 65158, 65199, 65214, 65207, 65221, 65240, 65260, 65272, 65027, 65062, 65102, 65117, 65110, 65132, 65130, 65124, 65121, 65148, 65150, 65149, 65151, 65145, 65140, 65142, 65136, 65137, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65090, 65353, 64550, 64816, 64032, 64263, 63526, 63629, 63913, 63357, 62544, 62808, 62014, 62287, 62385, 62359, 61561, 61566, 62400, 62265, 62120, 61954, 62862, 62972, 62614, 63400, 63163, 63926, 63638, 63490, 63598, 64455, 64144, 64918, 64814, 64668, 64762, 65420, 65280, 65395, 65243, 65237, 65184, 65247, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139, 65139}, "-26846", 200, "900213", "72594280198324");
        System.out.println(result);
    }

}
