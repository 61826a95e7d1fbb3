/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): a byte array that a
 * call fills in.
 */
package com.landicorp.android.eptapi.utils;

public class BytesBuffer {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
