/*
 * Drives TransactionCallback, the flow that selects an app and reads its log, against cards built
 * with StandInCard. Every callback is recorded as text in events, so each test compares one
 * ordered string. The anonymous reader answers a choice prompt at once with the field choice, so a
 * test must set choice before it calls startTransaction. setUp leaves no card in place and only
 * the default AID list loaded.
 */
package com.landicorp.pbocengine.impl;

import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;
import com.landicorp.pbocengine.util.TLVDataList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionCallbackTest {

    /**
     * A TLV log format with tags 9A, 9F21 and 9F02 and value lengths 3, 3 and 6, which is why
     * RECORD is 12 bytes.
     */
    static final String LOG_FORMAT = "9A039F21039F0206";
    static final String RECORD = "161231" + "120000" + "000000000100";

    private final List<String> events = new ArrayList<String>();
    private int choice = 1;

    private final TransactionCallback reader = new TransactionCallback() {
        protected void promptChoice(List<String> appList, PBOCTransaction.SelectAppCallback callback) {
            events.add("choose " + appList);
            // The index is passed through unchanged; with choice 2 the second listed app, CREDIT,
            // is taken.
            callback.accept(choice);
        }
        protected void onTransactionEnd() { events.add("end"); }
        protected void onNoCandidates() { events.add("none"); }
        protected void onError(int errorCode) { events.add("error " + Integer.toHexString(errorCode)); }
        protected void onRecords(List<TLVDataList> recordList) {
            for (TLVDataList record : recordList) {
                // Each record prints as tag, length and value, in the order set by the log format.
                events.add(record.toString());
            }
        }
    };

    @Before
    public void setUp() {
        // Removes any card an earlier test left in place, so a test sees only the card it presents
        // itself.
        StandInCard.takeAway();
        PBOCParameterManager.me().init(RuntimeEnvironment.getApplication());
        // Needed because loadDefaultParameter seeds only an empty store; without it, AIDs added by
        // other tests would stay.
        PBOCParameterManager.me().clearAID();
        PBOCParameterManager.me().loadDefaultParameter();
    }

    static StandInCard.App loggedApp(String aid, String label) {
        // Every app gets the same log format, so records from either app print alike.
        return new StandInCard.App(aid).label(label).put("9F4D", "0B0A").put("9F4F", LOG_FORMAT);
    }

    @Test
    public void twoApplicationsAskForAChoice() {
        StandInCard.insert(new StandInCard()
                .addApp(loggedApp("A000000333010101", "DEBIT").log(RECORD))
                .addApp(loggedApp("A000000333010102", "CREDIT").log("170101" + "080000" + "000000000200")));
        choice = 2;
        reader.startTransaction(0, false);
        // The expected record is the CREDIT app's log cut by LOG_FORMAT: 9A03 170101, then 9F2103
        // 080000, then 9F0206 000000000200.
        assertEquals("[choose [DEBIT, CREDIT], 9A031701019F21030800009F0206000000000200]", events.toString());
    }

    @Test
    public void noCandidatesAndFailingSelection() {
        // A0000009991010 matches no default AID, so the first run reports none; with the card
        // gone, the second run reports an error code printed in hex.
        StandInCard.insert(new StandInCard().addApp(loggedApp("A0000009991010", "OTHER").log(RECORD)));
        reader.startTransaction(0, false);
        StandInCard.takeAway();
        reader.startTransaction(0, false);
        assertEquals("[none, error e1]", events.toString());
    }

    @Test
    public void loadLogRecordsStartWithAdData() {
        String ad = "0102030405060708090A0B0C0D0E";
        StandInCard.tap(new StandInCard().addApp(new StandInCard.App("A000000333010101")
                .put("DF4D", "0C0A").put("DF4F", "9A03").loadLog(ad + "161231")));
        reader.startTransaction(1, true);
        // Expected event: tag AD with length 0E covers the 14 bytes of ad, followed by 9A03 taken
        // from DF4F and the remaining 3 bytes.
        assertEquals("[AD0E" + ad + "9A03161231]", events.toString());
    }
}
