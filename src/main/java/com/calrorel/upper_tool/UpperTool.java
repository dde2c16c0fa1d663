/*
 * Decodes encoded spectrum readings for JavaScript callers by way of native methods in UpperUtils.
 * Each decode call parses its JSON parameters and packs them into fixed-width byte arrays with
 * EncryptedData. It then runs decodeSpecJNI and feeds the resulting spectrum to photoWrapperJNI. A
 * successful call replies {status:"2000", data:{data:spec, value:value}, message:"success"}, and
 * any exception replies status "2006" with the exception text. The two decode methods differ only
 * in how exInfo is parsed (hex or decimal) and where the beginWl argument comes from.
 */
package com.calrorel.upper_tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calrorel.upper_tool.entity.EncryptedData;
import com.calrorel.upper_tool.utils.UpperUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.math.BigInteger;

public class UpperTool extends UniModule {
    /**
     * Envelope keys and status codes shared by both response builders below.
     */
    public static final String DATA = "data";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";
    public static final String STATUS_SUCCESS = "2000";
    public static final String STATUS_UNKNOWN_ERROR = "2006";

    @UniJSMethod(uiThread = true)
    public void ceshiStart(JSONObject object, UniJSCallback callback) {
        callSuccessBack(callback, UpperUtils.testFromJNI());
    }


    @UniJSMethod(uiThread = true)
    public void decodeSpecWithoutConvertExInfo(JSONObject params, UniJSCallback callback) {
        try {
            String hexExInfo = params.getString("exInfo");
            // Hex parse: "ff" gives 255. Non-hex text throws NumberFormatException, which the
            // catch below answers as a failure.
            BigInteger exInfo = new BigInteger(hexExInfo, 16);  // 按16进制解析
            // A missing inN or expTime is a null Short or Float, and unboxing it throws. Here that
            // is caught and answered as a failure.
            short inN = params.getShort("inN");
            float expTime = params.getFloat("expTime");
            Integer beginWl = params.getInteger("beginWl");
            // Decimal parse; a missing sn gives new BigInteger(null), which throws and is answered
            // as a failure. Only the low 4 bytes survive getSn.
            BigInteger sn = new BigInteger(params.getString("sn"));
            // A missing inSpec makes size() throw, and a null element fails when unboxed for
            // valueOf; both end in the catch. Each value is later cut to 2 bytes, so 70000 (bytes
            // 01 11 70) becomes 11 70.
            JSONArray inSpecJsonArray = params.getJSONArray("inSpec");
            BigInteger[] inBigIntSpec = new BigInteger[inSpecJsonArray.size()];
            for (int i = 0; i < inSpecJsonArray.size(); i++) {
                inBigIntSpec[i] = BigInteger.valueOf(inSpecJsonArray.getInteger(i));
            }
            // The constructor only stores the values; the byte packing happens in the getters
            // called next.
            EncryptedData encryptedData = new EncryptedData(inBigIntSpec, inN, expTime, sn, exInfo);
            float[] spec = UpperUtils.decodeSpecJNI(
                    encryptedData.getInBigIntSpec(),
                    encryptedData.getInN(),
                    encryptedData.getExpTime(),
                    encryptedData.getSn(),
                    encryptedData.getExInfo());  // 光密度数据
            // beginWl is the caller's value here, where decodeSpec passes a fixed 340.
            float[] value = UpperUtils.photoWrapperJNI(spec, beginWl, 1);  // 三线数据
            // The spec and value arrays are nested inside the envelope's data field, so the caller
            // reads data.data and data.value.
            JSONObject result = new JSONObject();
            result.put(DATA, spec);
            result.put("value", value);
            callSuccessBack(callback, result);
        } catch (Exception e) {
            // e.toString() carries the exception class and message, e.g.
            // "java.lang.NumberFormatException: ..." for bad numeric text.
            callBack(callback, STATUS_UNKNOWN_ERROR, e.toString(), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void decodeSpec(JSONObject params, UniJSCallback callback) {
        try {
            // Decimal parse here. Any parse or missing-key exception is answered as a failure.
            BigInteger exInfo = new BigInteger(params.getString("exInfo"));
            short inN = params.getShort("inN");
            float expTime = params.getFloat("expTime");
            BigInteger sn = new BigInteger(params.getString("sn"));
            JSONArray inSpecJsonArray = params.getJSONArray("inSpec");
            BigInteger[] inBigIntSpec = new BigInteger[inSpecJsonArray.size()];
            for (int i = 0; i < inSpecJsonArray.size(); i++) {
                inBigIntSpec[i] = BigInteger.valueOf(inSpecJsonArray.getInteger(i));
            }
            EncryptedData encryptedData = new EncryptedData(inBigIntSpec, inN, expTime, sn, exInfo);
            float[] spec = UpperUtils.decodeSpecJNI(
                    encryptedData.getInBigIntSpec(),
                    encryptedData.getInN(),
                    encryptedData.getExpTime(),
                    encryptedData.getSn(),
                    encryptedData.getExInfo());  // 光密度数据
            // Same pipeline as decodeSpecWithoutConvertExInfo, but the second argument is fixed at
            // 340 instead of being read from params.
            float[] value = UpperUtils.photoWrapperJNI(spec, 340, 1);  // 三线数据
            JSONObject result = new JSONObject();
            result.put(DATA, spec);
            result.put("value", value);
            callSuccessBack(callback, result);
        } catch (Exception e) {
            callBack(callback, STATUS_UNKNOWN_ERROR, e.toString(), false);
        }
    }

    private void callBack(UniJSCallback uniJSCallback, JSONObject jsonObject, Boolean keepAlive) {
        if (uniJSCallback != null) {
            if (keepAlive) {
                uniJSCallback.invokeAndKeepAlive(jsonObject);
            } else {
                uniJSCallback.invoke(jsonObject);
            }
        }
    }

    private void callBack(UniJSCallback uniJSCallback, String status, String message, Boolean keepAlive) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(STATUS, status);
        jsonObject.put(MESSAGE, message);
        callBack(uniJSCallback, jsonObject, keepAlive);
    }

    private void callSuccessBack(UniJSCallback uniJSCallback, Object data) {
        callSuccessBack(uniJSCallback, data, false);
    }

    private void callSuccessBack(UniJSCallback uniJSCallback, Object data, Boolean keepAlive) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(STATUS, STATUS_SUCCESS);
        jsonObject.put(DATA, data);
        jsonObject.put(MESSAGE, "success");
        callBack(uniJSCallback, jsonObject, keepAlive);
    }

}
