/*
 * Checks SpecDecoder's static rules directly, without Robolectric or UpperTool. The cases are the
 * sample main prints, the all-ones token that passes input through, the split of the spectrum
 * between two masks, the byte swap of the count, and which bits of the token and frequency reach
 * the masks.
 */
package com.calrorel.upper_tool.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

public class SpecDecoderTest {
    @Test
    public void mainPrintsTheDecodedSample() throws Exception {
        // main prints to System.out, so output is redirected into a buffer for the test. It is
        // restored in finally, so a failure inside main still leaves later tests printing
        // normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SpecDecoder.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // inN -26846 is 0x9722: swapped 0x2297, xor 8848 gives 7.
        assertTrue(text, text.contains("Result{outN=7, outSpec=[0, 0, 0, ") && text.contains(" 59452, 60610, 60621, 59492, "));
    }

    @Test
    public void decodeSpecRules() throws Exception {
        // The all-ones token leaves spectrum and count as they are.
        BigInteger maxToken = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
        SpecDecoder.Result passed = SpecDecoder.decodeSpec(new BigInteger[]{BigInteger.valueOf(11151)}, (short) 3, 200, BigInteger.TEN, maxToken);
        assertEquals(3, passed.getOutN());
        assertArrayEquals(new int[]{11151}, passed.getOutSpec());

        // The first half of the entries is xored with one mask, the rest with the other.
        SpecDecoder.Result result = SpecDecoder.decodeSpec4Str(new int[5], "1", 200, "900213", "72594280198324");
        int[] spec = result.getOutSpec();
        assertEquals(spec[0], spec[1]);
        assertEquals(spec[2], spec[4]);
        assertTrue(spec[1] != spec[2]);
        // The count is byte-swapped before the xor: 1 becomes 256, and 256 ^ 8848 = 9104.
        assertEquals(9104, result.getOutN());
    }

    @Test
    public void theFrequencyXorIsReadAsItsLow32Bits() throws Exception {
        // With two zero entries, each output is its mask alone, one entry per half. The expected
        // values are written as xors so the parts of each mask stay visible.
        BigInteger[] zeros = {BigInteger.ZERO, BigInteger.ZERO};
        // 200f is 0x43480000, swapped 0x00004843. A token below 2^16 leaves it as it is, two bytes
        // in its shortest form.
        assertArrayEquals(new int[]{0x4348 ^ 0x4843 ^ 0x1234, 0},
                SpecDecoder.decodeSpec(zeros, (short) 0, 200, BigInteger.ZERO, BigInteger.valueOf(0x1234)).getOutSpec());
        // Token bits 47..16 of 0x80000000 set the top bit: 0x80004843, five bytes in its shortest form.
        assertArrayEquals(new int[]{0x4348 ^ 0x4843, 0x8000},
                SpecDecoder.decodeSpec(zeros, (short) 0, 200, BigInteger.ZERO, BigInteger.ONE.shiftLeft(47)).getOutSpec());
    }
}
