/*
 * Models one BER-TLV item as tag bytes plus value bytes; the length is never stored but is derived
 * from the value when the item is written. parse reads items from raw TLV bytes for TLVDataList,
 * and fromRawData pairs a DOL entry with a slice of packed values. getRawData and toString write
 * the item back as tag, encoded length and value.
 */
package com.landicorp.pbocengine.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * One BER-TLV item: a tag of one or more bytes, its length and its value.
 */
public final class TLVData {

    private final byte[] tag;
    private final byte[] value;

    private TLVData(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public static TLVData fromData(String tag, byte[] value) {
        // A null value is kept as an empty array, so getLength gives 0 and getRawData writes the
        // length byte 00.
        return new TLVData(BytesUtil.hexString2Bytes(tag), value == null ? new byte[0] : value);
    }

    /**
     * Tag and length are read from a DOL-style list at i, the value from a packed value buffer at
     * j. A value buffer that runs short gives a shorter value.
     */
    public static TLVData fromRawData(byte[] tagLengths, int i, byte[] values, int j) {
        int tagLen = tagLength(tagLengths, i);
        int[] len = readLength(tagLengths, i + tagLen);
        // Both ends are clipped to the buffer: with 4 bytes left at j and a declared length of 6,
        // the value holds 4 bytes, and a j past the end gives an empty value.
        int start = Math.min(j, values.length);
        int end = Math.min(j + len[0], values.length);
        return new TLVData(BytesUtil.subBytes(tagLengths, i, tagLen), BytesUtil.subBytes(values, start, end - start));
    }

    /**
     * Reads one item from raw TLV bytes at offset; returns the item and the offset after it.
     */
    static TLVData parse(byte[] data, int[] offset) {
        // offset is a one-element array used for both input and output, so the caller's loop
        // learns where the next item starts.
        int i = offset[0];
        int tagLen = tagLength(data, i);
        int[] len = readLength(data, i + tagLen);
        int start = i + tagLen + len[1];
        // A declared length that runs past the end is refused here, while a tag or length byte
        // past the end raises ArrayIndexOutOfBoundsException instead.
        if (start + len[0] > data.length) {
            throw new IllegalArgumentException("TLV data too short at " + i);
        }
        offset[0] = start + len[0];
        return new TLVData(BytesUtil.subBytes(data, i, tagLen), BytesUtil.subBytes(data, start, len[0]));
    }

    /** A first byte with its low five bits set is followed by bytes that end with bit 8 clear. */
    private static int tagLength(byte[] data, int i) {
        // 9F 02 gives 2, since 9F has its low five bits set and 02 has bit 8 clear; 5A gives 1.
        int n = 1;
        if ((data[i] & 0x1F) == 0x1F) {
            while ((data[i + n] & 0x80) != 0) {
                n++;
            }
            n++;
        }
        return n;
    }

    /** Returns the length value and the number of bytes it takes (1, or 2 to 4 after 81 to 83). */
    private static int[] readLength(byte[] data, int i) {
        int first = data[i] & 0xFF;
        if ((first & 0x80) == 0) {
            return new int[]{first, 1};
        }
        // 81 C8 gives a length of 200 taking two bytes, and 0C gives 12 taking one.
        int count = first & 0x7F;
        int len = 0;
        for (int k = 1; k <= count; k++) {
            len = (len << 8) | (data[i + k] & 0xFF);
        }
        return new int[]{len, count + 1};
    }

    private static byte[] encodeLength(int len) {
        // A 200-byte value writes 81 C8, and a 300-byte value writes 82 01 2C.
        if (len < 0x80) {
            return new byte[]{(byte) len};
        } else if (len <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) len};
        }
        return new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
    }

    public String getTag() {
        return BytesUtil.bytes2HexString(tag);
    }

    public int getLength() {
        return value.length;
    }

    public int getTLLength() {
        // Tag 9F02 with a six-byte value gives 3: two tag bytes and one length byte.
        return tag.length + encodeLength(value.length).length;
    }

    public byte[] getBytesValue() {
        return value;
    }

    public byte getByteValue() {
        // Throws ArrayIndexOutOfBoundsException when the value is empty.
        return value[0];
    }

    /**
     * The value's digit text packed as BCD: the text "20161231" gives 20 16 12 31.
     */
    public byte[] getBCDValue() {
        return BytesUtil.hexString2Bytes(ByteUtil.fromBytes(value));
    }

    /**
     * The value's BCD digits as GBK text: 00 00 00 10 00 00 gives the bytes of "000000100000".
     */
    public byte[] getGBKNumberValue() {
        return ByteUtil.toGBK(BytesUtil.bytes2HexString(value));
    }

    public byte[] getRawData() {
        byte[] len = encodeLength(value.length);
        byte[] raw = new byte[tag.length + len.length + value.length];
        System.arraycopy(tag, 0, raw, 0, tag.length);
        System.arraycopy(len, 0, raw, tag.length, len.length);
        System.arraycopy(value, 0, raw, tag.length + len.length, value.length);
        return raw;
    }

    @Override
    public String toString() {
        return BytesUtil.bytes2HexString(getRawData());
    }
}
