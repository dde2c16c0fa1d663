/*
 * Identifies supported chips by one shared vendor ID plus a product ID for each chip, and gives
 * each chip's port count.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbDevice;

/**
 * WCH的CDC串口芯片，按产品ID区分，并给出各自的串口数。
 */
public enum ChipType2 {
    CH342(0x55D2, 2),
    CH343(0x55D3, 1),
    CH9102(0x55D4, 1);

    private static final int VENDOR_ID = 0x1A86;

    private final int productId;
    private final int serialCount;

    ChipType2(int productId, int serialCount) {
        this.productId = productId;
        this.serialCount = serialCount;
    }

    public int getSerialCount() {
        return serialCount;
    }

    /**
     * The chip the device is, or null for a device (or none) that this library does not drive.
     */
    public static ChipType2 of(UsbDevice device) {
        // Example: vendor 0x1A86 with product 0x55D2 gives CH342 with two ports. A null device or
        // another vendor gives null without the product IDs being checked.
        if (device != null && device.getVendorId() == VENDOR_ID) {
            for (ChipType2 type : values()) {
                if (type.productId == device.getProductId())
                    return type;
            }
        }
        return null;
    }
}
