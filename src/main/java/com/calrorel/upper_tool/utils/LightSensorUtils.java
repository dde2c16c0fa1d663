/*
 * Keeps one shared listener for the device's light sensor, forwards each reading to a uni-app JS
 * callback, and caches the latest lux value and a bright/dark flag. Callers get the object from
 * getInstance and call init(context) to obtain the SensorManager and check for a light sensor,
 * then call registerSensor to start readings. registerCallback may be set before or after
 * registration. Readings flow through onSensorChanged into the callback and into lux and isBright,
 * which getLux and getBright return. unRegisterSensor stops delivery.
 */
package com.calrorel.upper_tool.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Iterator;
import java.util.List;

public class LightSensorUtils implements SensorEventListener {

    /**
     * Created lazily by getInstance under mLock and shared by every caller.
     */
    private static LightSensorUtils instance = null;
    private static final Object mLock = new Object();
    private List<Sensor> mList;
    private SensorManager mSensorManager;
    private static Context mContext;
    /**
     * Set true by init only when the sensor list holds a TYPE_LIGHT sensor; registerSensor will
     * not register without it.
     */
    private boolean mIsContains = false;

    private UniJSCallback uniJSCallback;

    private Float lux = 0f ;

    /**
     * Stays null until the first light reading arrives, so getBright returns null before then.
     */
    private Boolean isBright ;

    /**
     * Readings strictly above 40 count as bright, so a reading of exactly 40 is dark.
     */
    private final Float criticalValue = 40f;

    private LightSensorUtils() {

    }

    /**

     * 初始化

     *

     * @param context 上下文

     */

    public void init(Context context) {

        mContext = context;

        // If init has not run, mSensorManager stays null and registerSensor and unRegisterSensor
        // do nothing.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        Iterator<Sensor> iterator = mList.iterator();

        while (iterator.hasNext()) {

            Sensor sensor = iterator.next();

            // Because of the early return, the print below runs only when no light sensor exists,
            // and it then prints false.
            if (Sensor.TYPE_LIGHT == sensor.getType()) {

                this.mIsContains = true;

                return;

            }

        }

        System.out.println(this.mIsContains);

    }

    public static LightSensorUtils getInstance() {

        if (instance == null) {

            synchronized (mLock) {

                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null) {

                    instance = new LightSensorUtils();

                }

            }

        }

        return instance;

    }

    /**

     * 注册

     */

    public void registerSensor() {

        if (mSensorManager != null) {

            Sensor sensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            if (sensor != null && this.mIsContains) {

                // Readings arrive as often as the device delivers them.
                this.mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

            }

        }

    }

    public void registerCallback(UniJSCallback uniJSCallback) {

        // Replaces any earlier callback; with null, readings are still cached but not forwarded.
        this.uniJSCallback = uniJSCallback ;

    }

    /**

     * 取消注册

     */

    public void unRegisterSensor() {

        if (mSensorManager != null) {

            mSensorManager.unregisterListener(this);

        }

    }

    @Override

    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {

            if (uniJSCallback != null){

                // invokeAndKeepAlive keeps the callback usable, so the same JS function fires on
                // every later reading.
                uniJSCallback.invokeAndKeepAlive(sensorEvent.values[0]);

            }

            lux = sensorEvent.values[0];

            // For example, 40.0 gives false and 40.5 gives true.
            isBright = sensorEvent.values[0] > criticalValue;

        }

    }

    /**
     * Accuracy changes are ignored; only readings matter.
     */
    @Override

    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public Float getLux() {

        return lux;

    }

    public Boolean getBright() {

        return isBright;

    }
}
