/*
 * Holds one port's line settings, with a getter and a setter for each field. Nothing is checked,
 * so any value passes through unchanged. The fields start at zero or false until they are set.
 */
package com.telroto.serial_plugin.entity;

/**
 * 串口参数：波特率、数据位、停止位、校验位及流控。
 */
public class SerialBaudBean {
    private int baud;
    private int data;
    private int stop;
    private int parity;
    private boolean flow;

    public int getBaud() {
        return baud;
    }

    public void setBaud(int baud) {
        this.baud = baud;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public boolean isFlow() {
        return flow;
    }

    public void setFlow(boolean flow) {
        this.flow = flow;
    }
}
