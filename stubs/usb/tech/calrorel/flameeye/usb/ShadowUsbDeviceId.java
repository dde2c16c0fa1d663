package tech.calrorel.flameeye.usb;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's device ids (Robolectric gives 0 to every device): bus * 1000 +
 * address, from a name such as /dev/bus/usb/001/002.
 */
@Implements(UsbDevice.class)
public class ShadowUsbDeviceId {
    @Implementation
    protected static int getDeviceId(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
