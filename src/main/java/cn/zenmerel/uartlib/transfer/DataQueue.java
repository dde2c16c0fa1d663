/*
 * A static FIFO of DataPacket objects, shared by every caller in the process. enqueue blocks while
 * 2000 packets are waiting, and dequeue returns null at once when the queue is empty. The fairness
 * flag makes blocked producers proceed in arrival order.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.ArrayBlockingQueue;

public class DataQueue {
    private static ArrayBlockingQueue<DataPacket> queue = new ArrayBlockingQueue<>(2000, true);

    public static void clear() {
        queue.clear();
    }

    public static void enqueue(UsbEndpoint endpoint, byte[] data, int len) {
        DataPacket packet = new DataPacket(endpoint, data, len);
        try {
            queue.put(packet);
        } catch (InterruptedException e) {
        }
    }

    public static DataPacket dequeue() {
        return queue.poll();
    }


    public static int size() {
        return queue.size();
    }

}
