/*
 * Covers the TLV helpers. TLVDataList.fromBinary parses a hex string of BER-TLV entries into an
 * ordered list that prints back to the same hex. TLVData builds single entries from raw bytes and
 * converts values to BCD or digit form. Lookup works by position or by tag, with null for a
 * missing tag.
 */
package com.landicorp.pbocengine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TLVDataTest {

    @Test
    public void parsesMultiByteTagsAndLongLengths() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 0x90; i++) {
            value.append("AB");
        }
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 0x101; i++) {
            big.append("CD");
        }
        // 9F02 with 6 bytes; DF02 with 8190, where one length byte follows and gives 0x90; 5F2A
        // with 2 bytes; 71 with 820101, where two length bytes give 0x101.
        String hex = "9F0206000000000100" + "DF02819" + "0" + value + "5F2A020156" + "71820101" + big;
        TLVDataList list = TLVDataList.fromBinary(hex);
        assertEquals(4, list.size());
        assertEquals("9F02", list.getTLV(0).getTag());
        assertEquals(0x90, list.getTLV("DF02").getLength());
        // Two tag bytes plus two length bytes make 4.
        assertEquals(4, list.getTLV("DF02").getTLLength());
        assertEquals(0x101, list.getTLV("71").getLength());
        // One tag byte plus three length bytes also make 4.
        assertEquals(4, list.getTLV("71").getTLLength());
        // Printing reproduces the long length forms exactly.
        assertEquals(hex, list.toString());
        // getByteValue gives the first value byte of 0156.
        assertEquals(0x01, list.getTLV("5F2A").getByteValue());
        // The entry declares 6 bytes but only 4 follow, so parsing throws.
        assertThrows(IllegalArgumentException.class, () -> TLVDataList.fromBinary("9F020600000000"));
    }

    @Test
    public void getTLVsKeepsListOrderAndRemoveDropsTheTag() {
        TLVDataList list = TLVDataList.fromBinary("9F090200309F0802002050024142");
        TLVDataList versions = list.getTLVs("9F08", "9F09");
        assertEquals(2, versions.size());
        // Results follow list order, where 9F09 comes first, not the order in which the tags are
        // asked for.
        assertEquals("9F09", versions.getTLV(0).getTag());
        // Tag lookup ignores case, so the lowercase tag still removes 9F09.
        list.remove("9f09");
        assertFalse(list.contains("9F09"));
        assertEquals("9F0802002050024142", list.toString());
        assertNull(list.getTLV("8A"));
    }

    @Test
    public void fromRawDataTakesTagAndLengthFromTheListAndValueFromTheBuffer() {
        byte[] format = ByteUtil.hexString2Bytes("9A039F2103");
        byte[] values = ByteUtil.hexString2Bytes("161231" + "235959");
        TLVData date = TLVData.fromRawData(format, 0, values, 0);
        // The offsets advance by the first entry's tag-and-length size, 2, in the format, and by
        // its value length, 3, in the values.
        TLVData time = TLVData.fromRawData(format, date.getTLLength(), values, date.getLength());
        assertEquals("9A03161231", date.toString());
        assertEquals("9F2103235959", time.toString());
    }

    @Test
    public void bcdAndGbkNumberValues() {
        TLVData expiry = TLVData.fromData("DF05", "20161231".getBytes());
        // Eight ASCII digits pack two per byte into four BCD bytes.
        assertArrayEquals(new byte[]{0x20, 0x16, 0x12, 0x31}, expiry.getBCDValue());
        TLVData limit = TLVDataList.fromBinary("9F7B06000000100000").getTLV(0);
        // The six value bytes come back as the ASCII text of their twelve hex digits.
        assertArrayEquals("000000100000".getBytes(), limit.getGBKNumberValue());
    }
}
