/*
 * Keeps every payload a module hands to a JS callback, in arrival order, so tests can read replies
 * one at a time. invoke and invokeAndKeepAlive are treated alike. Reading also runs Robolectric's
 * main looper, where replies posted through runOnUiThread are delivered.
 */
package tech.calrorel.flameeye;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A JS callback that keeps what it is given, as the page would receive it.
 */
public class Replies implements UniJSCallback {
    /**
     * A thread-safe queue, because replies can come from threads other than the test's own.
     */
    private final LinkedBlockingQueue<Object> payloads = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        payloads.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        payloads.add(data);
    }

    /** The next payload, running the main thread while it waits up to 5 s; null if none came. */
    public Object next() throws InterruptedException {
        // Each round runs pending main-looper tasks first, then waits 10 ms on the queue. A
        // payload that arrives while the test waits is taken within that round. After 5 s the
        // result is null, and a caller reading a field from it fails.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Object payload = payloads.poll(10, TimeUnit.MILLISECONDS);
            if (payload != null)
                return payload;
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    public JSONObject nextJson() throws InterruptedException {
        // A payload that is not a JSONObject throws ClassCastException here.
        return (JSONObject) next();
    }

    /** Whether nothing has come so far, once the main thread has run. */
    public boolean none() {
        // Does not wait. A reply still on its way from another thread at this moment is not seen.
        shadowOf(Looper.getMainLooper()).idle();
        return payloads.isEmpty();
    }
}
