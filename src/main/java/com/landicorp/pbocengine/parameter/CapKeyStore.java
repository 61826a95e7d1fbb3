/*
 * Keeps CA public keys as PublicKeyInfo records in a ParameterStore, each keyed by its RID bytes
 * followed by its index byte. One shared instance serves callers. The package-private constructor
 * lets GmCapKeyStore subclass it with the same keying.
 */
package com.landicorp.pbocengine.parameter;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CA public keys, keyed by RID and key index.
 */
public class CapKeyStore extends ParameterStore {
    private static final CapKeyStore instance = new CapKeyStore();

    public static CapKeyStore getInstance() {
        return instance;
    }

    CapKeyStore() {
    }

    public static byte[] buildKey(byte[] rid, byte index) {
        // A RID of A0 00 00 03 33 with index 03 gives the six-byte key A0 00 00 03 33 03.
        byte[] key = Arrays.copyOf(rid, rid.length + 1);
        key[rid.length] = index;
        return key;
    }

    /**
     * Removes every key of the RID; true if one was there.
     */
    public boolean removeByRid(final byte[] rid) {
        // Keys are collected during the scan and removed only afterwards; every record must be a
        // PublicKeyInfo or the cast fails.
        final List<Object> keys = new ArrayList<Object>();
        scan(new RecordScanner.AidCallback() {
            @Override
            public boolean accept(Object record) {
                if (Arrays.equals(((PublicKeyInfo) record).getRid(), rid)) {
                    keys.add(keyOf(record));
                }
                return true;
            }
        });
        for (Object key : keys) {
            remove(key);
        }
        return !keys.isEmpty();
    }

    @Override
    protected final Object keyOf(Object value) {
        PublicKeyInfo info = (PublicKeyInfo) value;
        return buildKey(info.getRid(), info.getIndex());
    }
}
