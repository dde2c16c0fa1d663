/*
 * Drives SerialMethod, the JS module, the way the uni-app host would. setUp runs the app hook,
 * gives the module a page instance, and plugs in a two-port SerialChip with permission. Every
 * module call answers through a Replies callback. Effects on the hardware are read back from
 * SerialChip: the control transfers it received, the bytes written to each port, and the data or
 * SERIAL_STATE notifications it is told to send. Tests that need an open port call open(), which
 * runs enumDevice before openDevice.
 */
package com.telroto.serial_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.record.ModemRecordStore;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tech.calrorel.flameeye.Replies;
import tech.calrorel.flameeye.usb.SerialChip;

/**
 * The serial jobs through SerialMethod, as the host joins it, on the USB chip stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialMethodTest {
    /**
     * Vendor and product ids of the chip the library drives.
     * enumDeviceListsOnlyTheChipsTheLibraryDrives shows that another product of the same vendor is
     * not listed.
     */
    private static final int WCH = 0x1A86;
    private static final int CH342 = 0x55D2;
    /**
     * Parity-error bit of the CDC SERIAL_STATE bitmap. The other bits used below are 0x01 DCD,
     * 0x02 DSR, 0x08 ring, 0x10 framing and 0x40 overrun.
     */
    private static final int PARITY_ERROR = 0x20;

    private Application app;
    private SerialMethod serial;
    private SerialChip chip;
    private JSONObject device;

    @Before
    public void setUp() {
        // The app hook runs first, as the host calls it at start. That is how WCHUARTManager hears
        // the USB broadcasts the tests send.
        app = RuntimeEnvironment.getApplication();
        new SerialPluginAppProxy().onCreate(app);
        serial = new SerialMethod();
        // The host sets mUniSDKInstance on a module, so the test sets it by hand. Its getContext
        // and runOnUiThread are what the module reaches the app and the main thread through.
        serial.mUniSDKInstance = new UniSDKInstance(app);
        chip = new SerialChip(WCH, CH342, 2);
        chip.attach(true);
        // Holds only the chip's device id. params merges it into every request, so tests that put
        // another id here also redirect every later params call.
        device = new JSONObject().fluentPut(Const.DEVICE_ID, chip.device.getDeviceId());
    }

    @After
    public void tearDown() {
        // WCHUARTManager.getInstance() is one manager for the whole run, so the setUp chip's
        // connection is closed after each test. Chips made inside a test are disconnected by that
        // test.
        WCHUARTManager.getInstance().disconnect(chip.device);
    }

    /**
     * putAll copies the device id last, so it overrides any deviceId written in the JSON.
     */
    private JSONObject params(String json) {
        JSONObject params = JSON.parseObject(json);
        params.putAll(device);
        return params;
    }

    /**
     * Reads the next reply in order and asserts STATUS_SUCCESS. The whole reply is used as the
     * failure message.
     */
    private static JSONObject success(Replies replies) throws InterruptedException {
        JSONObject reply = replies.nextJson();
        assertEquals(reply.toJSONString(), Const.STATUS_SUCCESS, reply.getString(Const.STATUS));
        return reply;
    }

    /**
     * The null callback makes enumDevice's own answer go nowhere. Only openDevice's reply is
     * checked, and its "flag" must be true.
     */
    private void open() throws InterruptedException {
        serial.enumDevice(null);
        Replies replies = new Replies();
        serial.openDevice(device, replies);
        assertTrue(success(replies).getJSONObject(Const.DATA).getBoolean("flag"));
    }

    /**
     * controls keeps transfers in arrival order, so this is the latest one. It throws if the chip
     * has received none.
     */
    private SerialChip.Control lastControl() {
        return chip.controls.get(chip.controls.size() - 1);
    }

    @Test
    public void appHookForwardsAttachPermissionAndDetach() {
        List<String> events = new ArrayList<>();
        WCHUARTManager.getInstance().setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                events.add("attach " + usbDevice.getDeviceId());
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                events.add("detach " + usbDevice.getDeviceId());
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
                events.add("permission " + usbDevice.getDeviceId() + " " + granted);
            }
        });
        int id = chip.device.getDeviceId();
        // SerialChip.attach sends no broadcast, so the attach intent is sent by hand.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, chip.device));
        // The chip was attached with permission, so the listener hears it granted.
        WCHUARTManager.getInstance().requestPermission(app, chip.device);
        chip.detach();
        // Running the main looper delivers the queued broadcasts and the permission answer before
        // the events are compared. The list must show attach, permission and detach in that order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("attach " + id, "permission " + id + " true", "detach " + id), events);
    }

    @Test
    public void usbFeatureSupportedFollowsTheSystemFeature() throws Exception {
        Replies replies = new Replies();
        serial.usbFeatureSupported(replies);
        // Robolectric's package manager starts without FEATURE_USB_HOST, so the first answer is
        // false. Both answers go to one Replies and are read in call order.
        assertEquals(false, success(replies).get(Const.DATA));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        serial.usbFeatureSupported(replies);
        assertEquals(true, success(replies).get(Const.DATA));
    }

    @Test
    public void enumDeviceListsOnlyTheChipsTheLibraryDrives() throws Exception {
        // Two more chips with permission: one of another vendor, and one of the same vendor with
        // another product. Neither may appear in the list.
        new SerialChip(0x0403, 0x6001, 1).attach(true);
        new SerialChip(WCH, 0x7523, 1).attach(true);
        Replies replies = new Replies();
        serial.enumDevice(replies);
        // The payload is written to JSON and parsed back, so its fields are read by name whatever
        // class the module put in the reply.
        JSONArray beans = JSON.parseArray(JSON.toJSONString(success(replies).get(Const.DATA)));
        assertEquals(1, beans.size());
        assertEquals(chip.device.getDeviceId(), beans.getJSONObject(0).getIntValue("deviceId"));
        assertEquals(CH342, beans.getJSONObject(0).getIntValue("productId"));
    }

    @Test
    public void openDeviceAsksPermissionThenOpensThenRefusesASecondOpen() throws Exception {
        // This second chip is plugged in without permission, and device is switched to its id.
        SerialChip locked = new SerialChip(WCH, CH342, 2);
        locked.attach(false);
        device.put(Const.DEVICE_ID, locked.device.getDeviceId());
        serial.enumDevice(null);
        Replies replies = new Replies();
        serial.openDevice(device, replies);
        // The first open answers NO_PERMISSION. The second open succeeds, so the permission asked
        // for on the way was granted by the system, as requestPermissionIsAnsweredByTheSystem
        // shows directly.
        assertEquals(Const.NO_PERMISSION, replies.nextJson().getString(Const.STATUS));

        serial.openDevice(device, replies);
        JSONObject opened = success(replies).getJSONObject(Const.DATA);
        assertTrue(opened.getBoolean("flag"));
        // serialCount matches the two ports the chip was built with.
        assertEquals(2, opened.getIntValue("serialCount"));

        serial.openDevice(device, replies);
        // The device is already open, so a further open answers STATUS_FAIL_CONNECT.
        assertEquals(Const.STATUS_FAIL_CONNECT, replies.nextJson().getString(Const.STATUS));
        // tearDown only disconnects the setUp chip, so this chip's connection is closed here.
        WCHUARTManager.getInstance().disconnect(locked.device);
    }

    @Test
    public void requestPermissionIsAnsweredByTheSystem() {
        SerialChip locked = new SerialChip(WCH, CH342, 2);
        locked.attach(false);
        device.put(Const.DEVICE_ID, locked.device.getDeviceId());
        serial.enumDevice(null);
        serial.requestPermission(device);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The permission must reach the system UsbManager, not just be recorded by the library.
        assertTrue(usbManager.hasPermission(locked.device));
    }

    @Test
    public void setSerialParameterSendsTheLineCodingAndKeepsTheFlow() throws Exception {
        open();
        Replies replies = new Replies();
        serial.setSerialParameter(params("{serialNumber: 1, baud: 9600, data: 8, stop: 1, parity: 0, flow: false}"), replies);
        assertEquals(true, success(replies).get(Const.DATA));
        SerialChip.Control control = lastControl();
        // CDC SET_LINE_CODING is a class request to an interface, sent host to device (0x21) with
        // code 0x20. Index 2 is port 1's communication interface, whose id SerialChip sets to 2 *
        // port.
        assertEquals(0x21, control.requestType);
        assertEquals(0x20, control.request);
        assertEquals(2, control.index);
        // Seven bytes: baud 9600 = 0x2580 little-endian as 80 25 00 00, then stop byte 0 for one
        // stop bit, parity 0 for none, and 8 data bits.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, control.data);

        serial.setSerialParameter(params("{serialNumber: 0, baud: 115200, data: 7, stop: 2, parity: 2, flow: true}"), replies);
        success(replies);
        assertEquals(0, lastControl().index);
        // 115200 = 0x1C200 gives 00 C2 01 00. In CDC terms stop byte 2 means two stop bits, and
        // parity 2 means even parity. Port 0 goes to interface 0.
        assertArrayEquals(new byte[]{0, (byte) 0xC2, 0x01, 0, 2, 2, 7}, lastControl().data);
        // Flow control is not part of the line coding. It is kept per device and port in
        // ModemRecordStore.
        assertTrue(ModemRecordStore.getInstance().getFlow(chip.device, 0));
    }

    @Test
    public void setRTSRaisesBitOneOfTheControlLineState() throws Exception {
        open();
        Replies replies = new Replies();
        serial.setRTS(params("{serialNumber: 1, valid: true}"), replies);
        assertEquals(true, success(replies).get(Const.DATA));
        // CDC SET_CONTROL_LINE_STATE (0x22) has bit 0 for DTR and bit 1 for RTS. RTS alone on port
        // 1 therefore sends 0x02 to interface 2.
        assertEquals(0x22, lastControl().request);
        assertEquals(2, lastControl().index);
        assertEquals(0x02, lastControl().value);
    }

    @Test
    public void setDTRKeepsTheOtherLineOfThePort() throws Exception {
        open();
        Replies replies = new Replies();
        serial.setRTS(params("{serialNumber: 0, valid: true}"), replies);
        serial.setDTR(params("{serialNumber: 0, valid: true}"), replies);
        // This reads setRTS's reply. The next line reads setDTR's reply, whose transfer carries
        // both lines: 0x03.
        success(replies);
        assertEquals(true, success(replies).get(Const.DATA));
        assertEquals(0x03, lastControl().value);
        serial.setRTS(params("{serialNumber: 0, valid: false}"), replies);
        success(replies);
        // Dropping RTS keeps DTR, so the value becomes 0x01.
        assertEquals(0x01, lastControl().value);
        // The other port's lines are its own.
        serial.setDTR(params("{serialNumber: 1, valid: true}"), replies);
        success(replies);
        // Port 1's RTS was never raised, so DTR alone gives 0x01, sent to interface 2.
        assertEquals(0x01, lastControl().value);
        assertEquals(2, lastControl().index);
    }

    @Test
    public void setBreakSendsBreakOnAndOff() throws Exception {
        open();
        Replies replies = new Replies();
        serial.setBreak(params("{serialNumber: 0, valid: true}"), replies);
        assertEquals(true, success(replies).get(Const.DATA));
        // CDC SEND_BREAK (0x23) with 0xFFFF holds the break until a request with 0 ends it.
        assertEquals(0x23, lastControl().request);
        assertEquals(0xFFFF, lastControl().value);
        serial.setBreak(params("{serialNumber: 0, valid: false}"), replies);
        success(replies);
        assertEquals(0, lastControl().value);
    }

    @Test
    public void writeDataWritesTheHexBytesToThePort() throws Exception {
        open();
        Replies replies = new Replies();
        // The hex string becomes five bytes. The reply gives the count written.
        serial.writeData(params("{serialNumber: 1, data: '48656C6C6F'}"), replies);
        assertEquals(5, success(replies).get(Const.DATA));
        assertEquals("Hello", new String(chip.written(1)));
        // Only port 1 received the bytes; port 0 got nothing.
        assertEquals(0, chip.written(0).length);
    }

    @Test
    public void dataGoesToTheDefaultCallbackUntilTheDeviceHasItsOwn() throws Exception {
        open();
        Replies defaultData = new Replies();
        Replies deviceData = new Replies();
        // The default registration's own answer goes to a Replies that is never read.
        serial.registerDefaultDataChangeCallback(defaultData, new Replies());
        // This registration carries isDefault: true and the device id. The next assertion shows it
        // does not take port 0's data away from the default callback.
        serial.registerDataChangeCallback(params("{isDefault: true}"), deviceData);
        chip.send(0, new byte[]{0x4F, 0x4B});
        // Data comes as one upper-case two-digit hex string per byte: 0x4F and 0x4B give "4F" and
        // "4B".
        assertEquals(List.of("4F", "4B"), JSON.parseArray(JSON.toJSONString(success(defaultData).get(Const.DATA)), String.class));

        // Registering with only the device id moves the device's data to deviceData. The default
        // callback then hears nothing more.
        serial.registerDataChangeCallback(device, deviceData);
        chip.send(1, new byte[]{0x01, (byte) 0xFE});
        assertEquals(List.of("01", "FE"), JSON.parseArray(JSON.toJSONString(success(deviceData).get(Const.DATA)), String.class));
        assertTrue(defaultData.none());
    }

    @Test
    public void serialStateReachesTheModemStatusCallback() throws Exception {
        open();
        Replies replies = new Replies();
        serial.registerModemStatusChangeCallback(device, replies);
        // 0x02 | 0x20 is DSR raised plus a parity error. It gives two payloads in order:
        // onStatusChanged with the four line flags, then onParityError.
        chip.sendSerialState(1, 0x02 | PARITY_ERROR);
        JSONObject status = success(replies).getJSONObject(Const.DATA);
        assertEquals("onStatusChanged", status.getString(Const.TYPE));
        assertEquals(1, status.getIntValue(Const.SERIAL_NUMBER));
        assertEquals(List.of(false, true, false, false), List.of(status.getBoolean(Const.IS_DCD_RAISED),
                status.getBoolean(Const.IS_DSR_RAISED), status.getBoolean(Const.IS_CTS_RAISED), status.getBoolean(Const.IS_RING_RAISED)));
        JSONObject error = success(replies).getJSONObject(Const.DATA);
        assertEquals("onParityError", error.getString(Const.TYPE));
        assertEquals("parity", error.getString(Const.SERIAL_ERROR_TYPE));
        assertTrue(replies.none());
    }

    @Test
    public void errorsAreCountedPerPortAndType() throws Exception {
        open();
        Replies status = new Replies();
        serial.registerModemStatusChangeCallback(device, status);
        chip.sendSerialState(0, PARITY_ERROR);
        chip.sendSerialState(0, 0x01 | 0x08 | 0x10 | 0x40 | PARITY_ERROR);
        // Eight payloads in all. Port 0 parity alone gives a status change plus a parity error.
        // Port 0 with DCD, ring, framing, overrun and parity gives a status change plus frame,
        // parity and overrun errors. Port 1 with overrun gives a status change plus an overrun
        // error. That is 2 + 4 + 2.
        chip.sendSerialState(1, 0x40);
        // The two ports are read by threads of their own, so only the port's own order holds.
        List<String> types = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            JSONObject payload = success(status).getJSONObject(Const.DATA);
            if (payload.getIntValue(Const.SERIAL_NUMBER) == 0)
                types.add(payload.getString(Const.TYPE));
        }
        assertEquals(List.of("onStatusChanged", "onParityError", "onStatusChanged", "onFrameError", "onParityError",
                "onOverrunError"), types);

        // Rows hold port, error type and expected count. Port 0 saw parity twice, and frame and
        // overrun once each. Port 1 saw one overrun and no parity error.
        String[][] expected = {{"0", "PARITY", "2"}, {"0", "FRAME", "1"}, {"0", "OVERRUN", "1"},
                {"1", "OVERRUN", "1"}, {"1", "PARITY", "0"}};
        Replies replies = new Replies();
        for (String[] row : expected) {
            serial.querySerialErrorCount(params("{serialNumber: " + row[0] + ", serialErrorType: '" + row[1] + "'}"), replies);
            assertEquals(String.join(" ", row), Integer.parseInt(row[2]), success(replies).get(Const.DATA));
        }
        // The lower-case name of the status payloads is taken too.
        serial.querySerialErrorCount(params("{serialNumber: 0, serialErrorType: 'parity'}"), replies);
        assertEquals(2, success(replies).get(Const.DATA));
    }

    @Test
    public void detachCallbackFiresOnEveryDetach() throws Exception {
        SerialChip other = new SerialChip(WCH, 0x55D3, 1);
        other.attach(true);
        Replies detached = new Replies();
        Replies replies = new Replies();
        // The registration answers success itself; that reply is read before any detach.
        serial.registerUsbDeviceDetachCallback(detached, replies);
        success(replies);
        chip.detach();
        other.detach();
        assertEquals(chip.device.getDeviceId(), success(detached).getJSONObject(Const.DATA).getIntValue("deviceId"));
        // Each detach gives its own reply, in unplug order, carrying that device's id.
        assertEquals(other.device.getDeviceId(), success(detached).getJSONObject(Const.DATA).getIntValue("deviceId"));
    }

    @Test
    public void closeDeviceLetsTheDeviceBeOpenedAgain() throws Exception {
        open();
        Replies replies = new Replies();
        serial.closeDevice(device, replies);
        success(replies);
        // After closeDevice the library no longer reports the chip connected, and open() must
        // succeed again.
        assertFalse(WCHUARTManager.getInstance().isConnected(chip.device));
        open();
    }

    @Test
    public void callsOnADeviceThatIsNotOpenOrNotDrivenAreAnsweredAsFailures() throws Exception {
        Replies replies = new Replies();
        // Nothing is opened here, so each port call must fail rather than reach the chip.
        serial.enumDevice(null);
        serial.setRTS(params("{serialNumber: 0, valid: true}"), replies);
        assertEquals(Const.STATUS_UNKNOWN_ERROR, replies.nextJson().getString(Const.STATUS));
        serial.writeData(params("{serialNumber: 0, data: '00'}"), replies);
        assertEquals(Const.STATUS_UNKNOWN_ERROR, replies.nextJson().getString(Const.STATUS));
        serial.querySerialErrorCount(params("{serialNumber: 0, serialErrorType: 'PARITY'}"), replies);
        assertEquals(Const.STATUS_UNKNOWN_ERROR, replies.nextJson().getString(Const.STATUS));
        serial.closeDevice(device, replies);
        // Closing a device that was never opened answers STATUS_FAIL_NO_DEVICE.
        assertEquals(Const.STATUS_FAIL_NO_DEVICE, replies.nextJson().getString(Const.STATUS));
        SerialChip foreign = new SerialChip(0x0403, 0x6001, 1);
        foreign.attach(true);
        device.put(Const.DEVICE_ID, foreign.device.getDeviceId());
        serial.openDevice(device, replies);
        // A chip of a vendor the library does not drive answers STATUS_UN_SUPPORT at open.
        assertEquals(Const.STATUS_UN_SUPPORT, replies.nextJson().getString(Const.STATUS));
        assertTrue(replies.none());
        // One reply per call and no extra replies; no control transfer reached the setUp chip.
        assertTrue(chip.controls.isEmpty());
    }
}
