/*
 * Scan callback that keeps a record whose partSelect is 1 and whose AID is a prefix of the
 * requested AID.
 */
package com.landicorp.pbocengine.parameter;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.Arrays;

final class PartialAidMatcher implements RecordScanner.AidCallback {
    final AidParameterStore store;
    private final byte[] aid;
    private AidParameter match;

    PartialAidMatcher(AidParameterStore store, byte[] aid) {
        this.store = store;
        this.aid = aid;
    }

    public final AidParameter getMatch() {
        return match;
    }

    @Override
    public final boolean accept(Object o) {
        AidParameter aidParameter = (AidParameter) o;
        // Only the first getAID().length bytes of the requested AID are compared, so a 5-byte
        // record AID matches a 7-byte request that begins with those same 5 bytes.
        if (aidParameter.getPartSelect() == 1 &&
                Arrays.equals(aidParameter.getAID(), BytesUtil.subBytes(aid, 0, aidParameter.getAID().length))) {
            match = aidParameter;
            return false;
        }

        return true;
    }
}
