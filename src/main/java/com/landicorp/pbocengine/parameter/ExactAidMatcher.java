/*
 * Scan callback that keeps a record only when its partSelect is 0 and its AID equals the requested
 * AID exactly.
 */
package com.landicorp.pbocengine.parameter;

import java.util.Arrays;

final class ExactAidMatcher implements RecordScanner.AidCallback {
    final AidParameterStore store;
    private final byte[] aid;
    private AidParameter match;

    ExactAidMatcher(AidParameterStore store, byte[] aid) {
        this.store = store;
        this.aid = aid;
    }

    public final AidParameter getMatch() {
        return match;
    }

    @Override
    public final boolean accept(Object o) {
        AidParameter aidParameter = (AidParameter) o;
        // Arrays.equals also compares length, so a record AID that is only a prefix never matches
        // here.
        if (aidParameter.getPartSelect() == 0 && Arrays.equals(aidParameter.getAID(), aid)) {
            match = aidParameter;
            return false;
        }

        return true;
    }
}
