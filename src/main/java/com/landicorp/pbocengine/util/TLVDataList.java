/*
 * Keeps TLVData items in insertion order, duplicates included. fromBinary parses hex text item by
 * item with TLVData.parse, and the lookups scan the list linearly. toString writes each item's raw
 * hex back to back, so fromBinary can read the text again.
 */
package com.landicorp.pbocengine.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of TLV items, parsed from or written to hex text.
 */
public final class TLVDataList {

    private final List<TLVData> items = new ArrayList<TLVData>();

    public static TLVDataList fromBinary(String hex) {
        TLVDataList list = new TLVDataList();
        byte[] data = BytesUtil.hexString2Bytes(hex);
        int[] offset = {0};
        // Empty hex gives an empty list; malformed data throws from TLVData.parse, and no list is
        // returned.
        while (offset[0] < data.length) {
            list.addTLV(TLVData.parse(data, offset));
        }
        return list;
    }

    /** The first item with the tag, or null. */
    public TLVData getTLV(String tag) {
        for (TLVData item : items) {
            if (item.getTag().equalsIgnoreCase(tag)) {
                return item;
            }
        }
        return null;
    }

    public TLVData getTLV(int index) {
        return items.get(index);
    }

    /** The items with any of the tags, in list order. */
    public TLVDataList getTLVs(String... tags) {
        TLVDataList list = new TLVDataList();
        // Tags are uppercased here and compared with equals against item.getTag(), unlike getTLV,
        // which ignores case.
        List<String> wanted = new ArrayList<String>();
        for (String tag : Arrays.asList(tags)) {
            wanted.add(tag.toUpperCase());
        }
        for (TLVData item : items) {
            if (wanted.contains(item.getTag())) {
                list.addTLV(item);
            }
        }
        return list;
    }

    public boolean contains(String tag) {
        return getTLV(tag) != null;
    }

    /** Removes every item with the tag. */
    public void remove(String tag) {
        // Each pass rescans from the start and removes the first match by identity, until no item
        // with the tag is left.
        while (contains(tag)) {
            items.remove(getTLV(tag));
        }
    }

    public int size() {
        return items.size();
    }

    public void addTLV(TLVData tlv) {
        items.add(tlv);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TLVData item : items) {
            sb.append(item.toString());
        }
        return sb.toString();
    }
}
