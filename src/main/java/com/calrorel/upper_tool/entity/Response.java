/*
 * Mutable holder pairing a short count with an int array; the array is stored and returned by
 * reference.
 */
package com.calrorel.upper_tool.entity;

public class Response {
    private short outN;
    private int[] outSpec;

    public short getOutN() {
        return outN;
    }

    public void setOutN(short outN) {
        this.outN = outN;
    }

    public int[] getOutSpec() {
        return outSpec;
    }

    public void setOutSpec(int[] outSpec) {
        this.outSpec = outSpec;
    }

    public Response(){

    }
    public Response(short outN, int[] outSpec) {
        this.outN = outN;
        this.outSpec = outSpec;
    }
}
