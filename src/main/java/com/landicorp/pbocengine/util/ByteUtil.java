/*
 * Wraps the platform hex converters and fixes the charsets used for text: GBK for card and host
 * text, and ISO-8859-1 for single-byte text, where each byte becomes exactly one char.
 */
package com.landicorp.pbocengine.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.nio.charset.Charset;

/**
 * Hex and text conversions. Text on the card and in the host data is GBK.
 */
public final class ByteUtil {

    private static final Charset GBK = Charset.forName("GBK");

    public static byte[] hexString2Bytes(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    public static String bytes2HexString(byte[] data) {
        return BytesUtil.bytes2HexString(data);
    }

    public static String fromGBK(byte[] data) {
        return new String(data, GBK);
    }

    public static byte[] toGBK(String text) {
        return text.getBytes(GBK);
    }

    /** Single-byte text, such as the merchant and terminal numbers. */
    public static String fromBytes(byte[] data) {
        return new String(data, Charset.forName("ISO-8859-1"));
    }

    /** Hex without the F padding at its end (PAN, track 2); null stays null. */
    public static String trimPadding(String hex) {
        if (hex == null) {
            return null;
        }
        int end = hex.length();
        // Only uppercase F is removed, and a string made only of F becomes empty: 1234FF gives
        // 1234.
        while (end > 0 && hex.charAt(end - 1) == 'F') {
            end--;
        }
        return hex.substring(0, end);
    }
}
