/*
 * Keeps one shared store of AID parameter records, keyed by their AID bytes, and looks records up
 * by a requested AID. findAid scans with ExactAidMatcher first and runs PartialAidMatcher only
 * when that finds nothing. The sorted flag is serialized through writeState and readState.
 */
package com.landicorp.pbocengine.parameter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class AidParameterStore extends ParameterStore {
    private static AidParameterStore instance;
    private boolean sorted;

    static {
        instance = new AidParameterStore();
    }

    public static AidParameterStore getInstance() {
        return instance;
    }

    private AidParameterStore() {
        sorted = true;
    }

    @Override
    public final boolean load(String storeName) {
        return super.load(storeName);
    }

    // 先找完全匹配，再找部分匹配
    public final AidParameter findAid(byte[] aid) {
        // If an exact record (partSelect 0) and a prefix record both fit, the exact one is
        // returned even when the prefix record comes first.
        ExactAidMatcher exact = new ExactAidMatcher(this, aid);
        scan(exact);
        if (exact.getMatch() != null) {
            return exact.getMatch();
        }

        PartialAidMatcher match = new PartialAidMatcher(this, aid);
        scan(match);
        return match.getMatch();
    }

    @Override
    protected final void writeState(ObjectOutputStream stream) throws IOException {
        stream.writeObject(sorted);
    }

    @Override
    protected final void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The flag was written as a boxed Boolean object, so it is cast back and unboxed.
        boolean sorted = (Boolean) stream.readObject();
        this.sorted = sorted;
        save();
    }

    @Override
    protected final Object keyOf(Object value) {
        AidParameter aidParameter = (AidParameter)value;
        return aidParameter.getAID();
    }

    @Override
    public final Object find(Object key) {
        // A key that is not a byte[] throws ClassCastException.
        return findAid((byte[])key);
    }
}
