/*
 * Polls the read endpoints of a list of SerialChannel objects in turn, using blocking bulk
 * transfers, and passes each result to a DataListener. collectEndpoints() must run before run(),
 * because it fills the endpoint list and sets the running flag; without it run() exits at once.
 * The lock keeps stop() from clearing the list while run() is iterating over it. After each pass
 * the thread sleeps 10 ms if any read returned, otherwise 50 ms.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.chip.serial.SerialChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class EndpointPoller implements Runnable {
    private DataListener listener;
    private List<UsbEndpoint> endpoints = new ArrayList<>();
    private volatile boolean running = false;
    private final ReentrantLock lock = new ReentrantLock();
    private UsbDeviceConnection connection;
    private ArrayList<SerialChannel> channels;

    public EndpointPoller(UsbDeviceConnection connection
            , ArrayList<SerialChannel> channels) {
        this.connection = connection;
        this.channels = channels;
    }

    private void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Channels without a read endpoint are skipped. Each call appends again, so calling it twice
     * lists every endpoint twice.
     */
    public void collectEndpoints() {
        for (SerialChannel channel : channels) {
            UsbEndpoint endpoint = channel.getReadEndpoint();
            if (endpoint == null)
                continue;
            endpoints.add(endpoint);
        }
        running = true;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Waits on the lock for any pass in progress, which the running check inside the loop cuts
     * short. Clearing channels also empties the caller's list, because that same list object was
     * stored.
     */
    public void stop() {
        running = false;
        channels.clear();
        lock.lock();
        try {
            endpoints.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        while (running) {
            boolean dataRead = false;

            lock.lock();
            try {
                for (UsbEndpoint endpoint : endpoints) {
                    if (!running)
                        break;
                    int packetSize = endpoint.getMaxPacketSize();
                    byte[] readBuff = new byte[packetSize];
                    // Reads at most one max-size packet per endpoint and waits up to 500 ms each.
                    // If three endpoints are all idle, one pass takes about 1500 ms before its
                    // sleep.
                    int rl = connection.bulkTransfer(endpoint, readBuff, readBuff.length, 500);
                    // A zero-length result also reaches the listener and sets dataRead.
                    if (rl >= 0) {
                        // Copies into an array of exactly rl bytes so the listener gets no
                        // padding.
                        byte[] bytes = new byte[rl];
                        System.arraycopy(readBuff, 0, bytes, 0, rl);
                        if (listener != null)
                            listener.onDataReceived(endpoint, bytes, rl);
                        dataRead = true;
                    }
                }
            } finally {
                lock.unlock();
                if (dataRead) {
                    sleep(10, 0);
                } else {
                    sleep(50, 0);
                }
            }
        }
    }

    public interface DataListener {
        void onDataReceived(UsbEndpoint endpoint, byte[] data, int len);
    }
}
