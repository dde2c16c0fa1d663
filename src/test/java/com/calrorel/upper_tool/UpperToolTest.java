/*
 * Checks UpperTool's JS-facing spectrum calls against SpecDecoder called directly, plus its
 * ceshiStart call. Each UpperTool call answers through a Replies callback. The tests read that
 * reply, take status "2000" as success, and take the spectrum from its "data" object. Every
 * request is built by params: it carries the same fixed inN, expTime, sn and beginWl, and only
 * exInfo and the raw spectrum change from test to test.
 */
package com.calrorel.upper_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrorel.upper_tool.utils.SpecDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

import tech.calrorel.flameeye.Replies;

/**
 * Runs under Robolectric: the native library loads into one class loader per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UpperToolTest {
    /**
     * Raw spectrum of eight entries fed to both UpperTool and SpecDecoder. Only the equality of
     * the two results matters, not these values.
     */
    private static final int[] SPEC = {11151, 11150, 11148, 11144, 11166, 11156, 11174, 11184};

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own UpperTool.
     */
    private final UpperTool upper = new UpperTool();

    /**
     * fluentPut returns the object it was called on, so the chain yields the parsed base request
     * with exInfo and inSpec added. The parsed values are the same ones
     * decodeSpecGivesSpecDecodersSpectrum passes to SpecDecoder by hand.
     */
    private static JSONObject params(String exInfo, int... spec) {
        return JSON.parseObject("{inN: -26846, expTime: 200, sn: '900213', beginWl: 340}")
                .fluentPut("exInfo", exInfo).fluentPut("inSpec", spec);
    }

    /**
     * Fails unless the reply is a success whose "value" holds exactly three floats. The casts only
     * work if UpperTool put float arrays themselves into the reply rather than JSON arrays.
     */
    private static float[] decoded(JSONObject reply) {
        assertEquals("2000", reply.getString("status"));
        JSONObject result = reply.getJSONObject("data");
        assertEquals(3, ((float[]) result.get("value")).length);
        return (float[]) result.get("data");
    }

    @Test
    public void decodeSpecGivesSpecDecodersSpectrum() throws Exception {
        // The expected spectrum is rebuilt from SpecDecoder with the request's own values. inN is
        // narrowed to short, which -26846 fits without change; sn and exInfo become BigIntegers.
        // Each int of outSpec is widened to float, and the delta of 0 demands exact equality.
        Replies replies = new Replies();
        upper.decodeSpec(params("72594280198324", SPEC), replies);

        BigInteger[] spec = new BigInteger[SPEC.length];
        float[] expected = new float[SPEC.length];
        for (int i = 0; i < SPEC.length; i++)
            spec[i] = BigInteger.valueOf(SPEC[i]);
        int[] outSpec = SpecDecoder.decodeSpec(spec, (short) -26846, 200, BigInteger.valueOf(900213),
                new BigInteger("72594280198324")).getOutSpec();
        for (int i = 0; i < SPEC.length; i++)
            expected[i] = outSpec[i];
        assertArrayEquals(expected, decoded(replies.nextJson()), 0);
    }

    /**
     * decodeSpec reads exInfo as decimal, and decodeSpecWithoutConvertExInfo is given a hex
     * string. Equal spectra show that the second method reads exInfo as hex.
     */
    @Test
    public void decodeSpecWithoutConvertExInfoReadsExInfoInHex() throws Exception {
        Replies decimal = new Replies();
        Replies hex = new Replies();
        upper.decodeSpec(params("72594280198324", SPEC), decimal);
        upper.decodeSpecWithoutConvertExInfo(params("42062c48b0b4", SPEC), hex);
        assertArrayEquals(decoded(decimal.nextJson()), decoded(hex.nextJson()), 0);
    }

    /**
     * "not hex" cannot be read as hex, and the hex string with letters cannot be read as decimal.
     * Both replies go to one Replies and are read in call order. Each must carry status "2006"
     * with the exception name in its message.
     */
    @Test
    public void badExInfoIsAnsweredAsAFailureByBothMethods() throws Exception {
        Replies replies = new Replies();
        upper.decodeSpecWithoutConvertExInfo(params("not hex", SPEC), replies);
        upper.decodeSpec(params("42062c48b0b4", SPEC), replies);
        for (int i = 0; i < 2; i++) {
            JSONObject reply = replies.nextJson();
            assertEquals("2006", reply.getString("status"));
            assertTrue(reply.getString("message"), reply.getString("message").contains("NumberFormatException"));
        }
    }

    /**
     * 70000 is 0x11170, and 70000 & 0xFFFF is 0x1170 = 4464. Identical spectra show that
     * everything above bit 15 of an entry is dropped.
     */
    @Test
    public void onlyTheLow16BitsOfAnEntryArePacked() throws Exception {
        Replies wide = new Replies();
        Replies low = new Replies();
        upper.decodeSpec(params("72594280198324", 70000, 1), wide);
        upper.decodeSpec(params("72594280198324", 70000 & 0xFFFF, 1), low);
        assertArrayEquals(decoded(low.nextJson()), decoded(wide.nextJson()), 0);
    }

    @Test
    public void ceshiStartRepliesTheNativeTestNumber() throws Exception {
        Replies replies = new Replies();
        upper.ceshiStart(new JSONObject(), replies);
        JSONObject reply = replies.nextJson();
        assertEquals("2000", reply.getString("status"));
        // The data is compared as a boxed Integer, so the reply must hold an int 42, not a string
        // or a long.
        assertEquals(42, reply.get("data"));
    }
}
