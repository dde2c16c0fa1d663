/*
 * Checks that a light reading reaches the callback only between start and stop. One shadow light
 * sensor is registered and the module is initialised with a Replies collector. A 12 lux event sent
 * after start must come back as the next reply, and a 250 lux event sent after stop must leave no
 * reply at all.
 */
package com.calrorel.upper_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import tech.calrorel.flameeye.Replies;

@RunWith(RobolectricTestRunner.class)
public class LightSensorToolTest {
    @Test
    public void readingsReachTheCallbackOnlyWhileStarted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(sensor);
        LightSensorTool light = new LightSensorTool();
        // The module is given a page object before init, as in the host example.
        light.mUniSDKInstance = new UniSDKInstance(context);
        Replies replies = new Replies();

        light.init(new JSONObject(), replies);
        light.start(new JSONObject());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{12f}).build());
        assertEquals(12f, replies.next());

        light.stop(new JSONObject());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{250f}).build());
        // The reading sent after stop must not have produced any reply.
        assertTrue(replies.none());
    }
}
