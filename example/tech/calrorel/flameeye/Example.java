/*
 * Drives the three plugin modules through one shared page object, the way page script would,
 * inside a Robolectric test. Every callback prints its name and payload as JSON and raises a
 * shared counter, and awaitPayloads idles the main looper until that counter reaches a target. The
 * run feeds spec data to UpperTool and light readings to LightSensorTool. It then takes
 * SerialMethod through a plug-in without permission, opening, port setup, a write, received data,
 * a modem-state notification and detach, using a SerialChip on the shadowed USB system. The app
 * hook runs first, and each module is given the page before any of its methods is called.
 */
package tech.calrorel.flameeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrorel.upper_tool.LightSensorTool;
import com.calrorel.upper_tool.UpperTool;
import com.telroto.serial_plugin.SerialMethod;
import com.telroto.serial_plugin.SerialPluginAppProxy;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicInteger;

import tech.calrorel.flameeye.usb.SerialChip;

/**
 * The uni-app host's part and no more: starts the app hook, puts the three modules on a page and
 * calls their JS methods as the page would, printing every callback payload. The phone around it
 * (a USB serial chip, the light sensor) is Robolectric's, with the USB chip stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts every payload printed so far, from any thread. awaitPayloads compares against it, so
     * each target is the current count plus the number of payloads expected next.
     */
    private final AtomicInteger payloads = new AtomicInteger();

    /**
     * Both delivery methods print the same way, so a one-shot reply and a kept-alive stream look
     * alike in the output and both raise the count.
     */
    private UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                show(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                show(name, data);
            }
        };
    }

    /**
     * Synchronized so that payloads arriving at the same time from the main thread and from read
     * threads each print one whole line, with the count raised after its line.
     */
    private synchronized void show(String name, Object data) {
        System.out.println(name + ": " + JSON.toJSONString(data));
        payloads.incrementAndGet();
    }

    /** Runs the app's main thread until as many payloads in all have been printed. */
    private void awaitPayloads(int count) throws InterruptedException {
        // Gives up after five seconds and returns quietly, so a missing payload shows up as absent
        // output rather than as a failed assertion here.
        long deadline = System.currentTimeMillis() + 5000;
        while (payloads.get() < count && System.currentTimeMillis() < deadline) {
            // Idling runs the work and broadcasts posted to the main thread, and the short sleep
            // gives background read threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The page's config object: the device's, with these keys beside. */
    private static JSONObject params(JSONObject device, String json) {
        JSONObject params = JSON.parseObject(json);
        // Device keys are copied in last, so they win over any key of the same name in json. With
        // device holding only deviceId, {serialNumber: 1, ...} simply gains deviceId.
        params.putAll(device);
        return params;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app hook is started on the Robolectric application before any module is created.
        new SerialPluginAppProxy().onCreate(app);
        UniSDKInstance page = new UniSDKInstance(app);
        SerialMethod serial = new SerialMethod();
        UpperTool upper = new UpperTool();
        LightSensorTool light = new LightSensorTool();
        // All three modules share one page, and it is set directly before any of their methods is
        // called.
        serial.mUniSDKInstance = page;
        upper.mUniSDKInstance = page;
        light.mUniSDKInstance = page;

        // UpperTool
        JSONObject spec = JSON.parseObject("{exInfo: '72594280198324', inN: -26846, expTime: 200, sn: '900213',"
                + " inSpec: [11151, 11150, 11148, 11144, 11166, 11156, 11174, 11184, 11227, 11242]}");
        upper.decodeSpec(spec, print("decodeSpec"));
        spec.put("exInfo", "42062c48b0b4");
        spec.put("beginWl", 380);
        upper.decodeSpecWithoutConvertExInfo(spec, print("decodeSpecWithoutConvertExInfo"));
        upper.ceshiStart(new JSONObject(), print("ceshiStart"));

        // LightSensorTool: two readings while started, one after stop that must not arrive
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(lightSensor);
        light.init(new JSONObject(), print("lightSensor"));
        light.start(new JSONObject());
        for (float lux : new float[]{12f, 250f}) {
            // The shadow manager pushes each event to its registered listeners, with the lux value
            // as the event's first value.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(lightSensor).setValues(new float[]{lux}).build());
        }
        light.stop(new JSONObject());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(lightSensor).setValues(new float[]{999f}).build());

        // SerialMethod: a two-port chip, plugged in before the app has permission for it
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Vendor 0x1A86 with product 0x55D2 matches ChipType2.CH342, whose two ports agree with
        // the count given here.
        SerialChip chip = new SerialChip(0x1A86, 0x55D2, 2);
        chip.attach(false);
        serial.usbFeatureSupported(print("usbFeatureSupported"));
        serial.enumDevice(print("enumDevice"));
        JSONObject device = new JSONObject();
        // The page identifies the device by its system device ID, and every later call reuses this
        // object.
        device.put("deviceId", chip.device.getDeviceId());
        serial.openDevice(device, print("openDevice"));
        // Idling between the first and second openDevice delivers whatever the first call posted
        // to the main thread before the next attempt is made.
        shadowOf(Looper.getMainLooper()).idle();
        serial.openDevice(device, print("openDevice"));
        serial.openDevice(device, print("openDevice"));

        // Port 1 gets its own parameters, lines and break, and the write then goes to port 0, so
        // both ports are exercised.
        JSONObject port1 = params(device, "{serialNumber: 1, baud: 9600, data: 8, stop: 1, parity: 0, flow: false, valid: true}");
        serial.setSerialParameter(port1, print("setSerialParameter"));
        serial.setRTS(port1, print("setRTS"));
        serial.setDTR(port1, print("setDTR"));
        serial.setBreak(port1, print("setBreak"));
        serial.writeData(params(device, "{serialNumber: 0, data: '48656C6C6F'}"), print("writeData"));

        // This takes two callbacks: one printed as defaultData and one printed as the
        // registration's own reply.
        serial.registerDefaultDataChangeCallback(print("defaultData"), print("registerDefaultDataChangeCallback"));
        serial.registerDataChangeCallback(params(device, "{isDefault: true}"), print("unusedDeviceData"));
        chip.send(0, new byte[]{0x4F, 0x4B});
        // Waits for one more payload, the two bytes sent on port 0, before the device callback is
        // registered, so that data cannot reach the later callback.
        awaitPayloads(payloads.get() + 1);
        serial.registerDataChangeCallback(device, print("deviceData"));
        chip.send(1, new byte[]{0x01, 0x02, (byte) 0xFE});
        awaitPayloads(payloads.get() + 1);

        serial.registerModemStatusChangeCallback(device, print("modemStatus"));
        // In the SERIAL_STATE bitmap, 0x02 is DSR and 0x20 is a parity error, so onNotification
        // calls onStatusChanged and then onParityError: two payloads, which is why the wait is for
        // two.
        chip.sendSerialState(0, 0x02 | 0x20); // DSR and a parity error
        awaitPayloads(payloads.get() + 2);
        // onNotification counts the parity error before calling back, so once both payloads are
        // in, port 0's PARITY count already includes it.
        serial.querySerialErrorCount(params(device, "{serialNumber: 0, serialErrorType: 'PARITY'}"),
                print("querySerialErrorCount"));

        // The detach callback is registered before the device is closed and unplugged.
        serial.registerUsbDeviceDetachCallback(print("usbDeviceDetach"), print("registerUsbDeviceDetachCallback"));
        serial.closeDevice(device, print("closeDevice"));
        chip.detach();
        // The final idle delivers the detach broadcast on the main thread, where the
        // usbDeviceDetach callback can print it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
