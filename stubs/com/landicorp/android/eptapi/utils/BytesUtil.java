/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): byte helpers, with only
 * the members that this project calls.
 */
package com.landicorp.android.eptapi.utils;

public final class BytesUtil {

    /** Hex text to bytes; null gives an empty array. */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Bytes to upper-case hex text; null gives "". */
    public static String bytes2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes from offset on, at most length of them: fewer where the data ends first. */
    public static byte[] subBytes(byte[] data, int offset, int length) {
        length = Math.max(0, Math.min(length, data.length - offset));
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }
}
