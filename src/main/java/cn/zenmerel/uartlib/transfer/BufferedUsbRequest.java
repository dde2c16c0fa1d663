/*
 * Subclasses UsbRequest so that queue(ByteBuffer, int) first writes the buffer and the length into
 * UsbRequest's private mBuffer and mLength fields through reflection, then queues as usual. Any
 * reflection failure is rethrown as a RuntimeException, so the request is not queued. The field
 * names are package-visible so SingleRequestManager can reuse them.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class BufferedUsbRequest extends UsbRequest {
    static final String bufferFieldName = "mBuffer";
    static final String lengthFieldName = "mLength";

    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        // Sets the hidden buffer and length fields of UsbRequest before queueing
        try {
            Field bufferField = UsbRequest.class.getDeclaredField(bufferFieldName);
            Field lengthField = UsbRequest.class.getDeclaredField(lengthFieldName);
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }
}
