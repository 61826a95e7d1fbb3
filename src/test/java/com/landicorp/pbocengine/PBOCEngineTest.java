/*
 * Runs the PBOCEngine from PBOCFactory.getDefault() under Robolectric against cards that
 * StandInCard inserts, taps or swipes. One PBOCHandler logs each callback as a string in events
 * and answers it at once from the test's fields. A test therefore sets those fields, starts a flow
 * and reads the events in order through next(). Online flows are completed through onlineResult(),
 * and startPBOC first waits for the thread of the previous flow.
 */
package com.landicorp.pbocengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVDataList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of PBOCEngine through the engine that PBOCFactory gives, on cards the stand-in presents.
 */
@RunWith(RobolectricTestRunner.class)
public class PBOCEngineTest {

    /**
     * Values for card tag 8E, passed through app(); the tests expect ONLINE_PIN to bring an online
     * PIN request, OFFLINE_PIN an offline one and CERT_ID a cardholder ID check.
     */
    static final String ONLINE_PIN = "0000000000000000" + "4203";
    static final String OFFLINE_PIN = "0000000000000000" + "4103";
    static final String CERT_ID = "0000000000000000" + "6003";

    /**
     * Not final: rejectingTheCardEndsTheFlowOnEitherEngine swaps it, and the handler always
     * answers whichever engine the field holds.
     */
    PBOCEngine engine = PBOCFactory.getDefault();
    /**
     * Callbacks may arrive on a thread other than the test's, so a blocking queue hands the events
     * across to next().
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    Bundle online;
    Bundle result;
    /**
     * Picks the second listed application: with DEBIT and CREDIT, the candidate becomes
     * A000000333010102, as gettersAfterATransaction checks.
     */
    int appChoice = 2;
    /**
     * Answered to onRequestAmount; 1000 shows up in the ARQC data as 9F02 000000001000.
     */
    long amount = 1000;
    int certAnswer = PBOCEngine.OPTION_CONFIRM;
    boolean cardConfirm = true;
    String pin = "123456";
    /**
     * Used for the first PIN request only and then cleared, so a wrong first PIN can be followed
     * by pin.
     */
    String firstPin;
    /**
     * Static because JUnit makes a new instance per test, so the thread of the previous test's
     * flow is still known; volatile because callbacks write it and the test thread reads it.
     */
    static volatile Thread flowThread;

    final PBOCEngine.PBOCHandler handler = new PBOCEngine.PBOCHandler() {
        public void onSelectApplication(List<String> names) {
            events.add("select " + names);
            engine.importAppSelect(appChoice);
        }
        public void onRequestAmount() {
            events.add("amount");
            engine.importAmount(amount);
        }
        public void onConfirmCardInfo(Bundle info) {
            events.add("card " + info.getString(PBOCData.PAN) + " " + info.getString(PBOCData.CARD_SN));
            engine.importCardConfirmResult(cardConfirm);
        }
        public void onConfirmCertInfo(String type, String identify) {
            events.add("cert " + type + " " + identify);
            engine.importCertConfirmResult(certAnswer);
        }
        public void onRequestInputPIN(boolean isOnlinePin, int leftCount) {
            events.add("pin " + isOnlinePin + " " + leftCount);
            String given = firstPin != null ? firstPin : pin;
            firstPin = null;
            engine.importPin(1, given.getBytes());
            // A second answer to the same request is ignored.
            engine.importPin(1, given.getBytes());
        }
        public void onRequestOnlineProcess(Bundle tlvs) {
            // Kept so the test can read ARQC_TLV and the other online data before answering
            // through inputOnlineResult.
            online = tlvs;
            flowThread = Thread.currentThread();
            events.add("online " + tlvs.getInt(PBOCData.PBOC_RESULT));
        }
        public void onTransactionResult(int code, Bundle info) {
            result = info;
            flowThread = Thread.currentThread();
            events.add("result " + code);
        }
    };

    /**
     * Every app carries the same PAN and a track 2 ending in F padding. It also has sequence
     * number 01, expiry 251231 and a cardholder name as hex bytes. Its 9F79 of 000000010000 is
     * what CHECK_BALANCE reports, and a purchase of 100 lowers it to 000000009900.
     */
    static StandInCard.App app(String aid, String label, String cvm) {
        return new StandInCard.App(aid).label(label).put("5A", "6212345678901234")
                .put("57", "6212345678901234D25122201234567890F").put("5F34", "01").put("5F24", "251231")
                .put("5F20", ByteUtil.bytes2HexString("ZHANG SAN".getBytes())).put("8E", cvm)
                .put("9F79", "000000010000");
    }

    @Before
    public void setUp() {
        // Removes what the previous test may have left, namely the card, a running card check and
        // a pending flow, before the factory and default parameters are set up again.
        StandInCard.takeAway();
        engine.stopCheckCard();
        engine.abortPBOC();
        PBOCFactory.init(RuntimeEnvironment.getApplication());
        PBOCParameterManager.me().loadDefaultParameter();
    }

    @After
    public void restoreTerminal() {
        // Runs after every test, so the 9F1A value set by
        // emvDataReachesField55AndGivesTheMerchantDefaults does not carry into the next one.
        engine.setEMVData(Arrays.asList("9F1A020156"));
    }

    /**
     * Starts a flow once the thread that reported the last one has ended, so the engine has
     * finished handing that result over.
     */
    void startPBOC(int transType, Bundle bundle, PBOCEngine.PBOCHandler pbocHandler) {
        Thread last = flowThread;
        // Skipped when called from the flow's own thread; the join is bounded at five seconds,
        // after which the flow starts anyway.
        if (last != null && last != Thread.currentThread()) {
            try {
                last.join(5000);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of starting a flow over a live one.
                throw new AssertionError(e);
            }
        }
        engine.startPBOC(transType, bundle, pbocHandler);
    }

    String next() throws InterruptedException {
        // Returns the text nothing after ten seconds, so a missing event fails as an assertEquals
        // mismatch instead of blocking.
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    Bundle start(int cardType, long authAmount) {
        Bundle bundle = new Bundle();
        // Contact tests pass 0 here, and tap tests pass 1 through quick(); the tests expect an
        // amount request only when authAmount is 0.
        bundle.putInt("cardType", cardType);
        bundle.putLong("authAmount", authAmount);
        bundle.putBoolean("isSupportEC", true);
        return bundle;
    }

    int onlineResult(String respCode) throws InterruptedException {
        Bundle reply = new Bundle();
        reply.putString("respCode", respCode);
        reply.putString("authCode", "123456");
        // The handler fills codes; poll gives null after ten seconds, and unboxing that null into
        // the int return throws NullPointerException, which fails the test.
        final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        engine.inputOnlineResult(reply, new PBOCEngine.OnlineResultHandler() {
            public void onProccessResult(int code, Bundle info) {
                result = info;
                codes.add(code);
            }
        });
        return codes.poll(10, TimeUnit.SECONDS);
    }

    void contactPurchaseToOnline() throws InterruptedException {
        StandInCard.insert(new StandInCard().atr("3B00")
                .addApp(app("A000000333010101", "DEBIT", ONLINE_PIN))
                .addApp(app("A000000333010102", "CREDIT", ONLINE_PIN)));
        // Two apps bring the selection list, authAmount 0 brings the amount request and ONLINE_PIN
        // brings the online PIN request; the flow then stops at the online request.
        startPBOC(PBOCEngine.PURCHASE, start(0, 0), handler);
        assertEquals("select [DEBIT, CREDIT]", next());
        assertEquals("amount", next());
        // Card sequence number 01 is shown here as 001.
        assertEquals("card 6212345678901234 001", next());
        assertEquals("pin true 0", next());
        assertEquals("online 2", next());
    }

    @Test
    public void contactPurchaseGoesOnlineAndTheHostDecides() throws InterruptedException {
        contactPurchaseToOnline();
        TLVDataList arqc = TLVDataList.fromBinary(online.getString(PBOCData.ARQC_TLV));
        assertEquals("000000001000", ByteUtil.bytes2HexString(arqc.getTLV("9F02").getBytesValue()));
        assertEquals(0x80, arqc.getTLV("9F27").getByteValue() & 0xFF);
        assertTrue(TLVDataList.fromBinary(online.getString(PBOCData.REVERSAL_TLV)).contains("95"));
        assertEquals("CUP", online.getString(PBOCData.CARD_ORG));
        // Host code 00 gives a TC, and its bytes 30 30 appear in RESULT_TLV as 8A023030; a second
        // answer to the same request gives ONLINE_RESULT_ERROR.
        assertEquals(PBOCEngine.ONLINE_RESULT_TC, onlineResult("00"));
        assertTrue(result.getString(PBOCData.RESULT_TLV).contains("8A023030"));
        assertEquals(PBOCEngine.ONLINE_RESULT_ERROR, onlineResult("00"));

        contactPurchaseToOnline();
        // A fresh flow declined with 05 gives an AAC and carries reversal data; the last poll
        // checks that no further callback followed.
        assertEquals(PBOCEngine.ONLINE_RESULT_AAC, onlineResult("05"));
        assertTrue(result.containsKey(PBOCData.REVERSAL_TLV));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void issuerScriptResultsReachTheCaller() throws InterruptedException {
        contactPurchaseToOnline();
        Bundle reply = new Bundle();
        reply.putString("respCode", "00");
        // 71 with script id 9F18 and a PUT DATA of 9F79
        reply.putString("field55", "7114" + "9F180400000001" + "860B04DA9F7906000000020000");
        final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        engine.inputOnlineResult(reply, new PBOCEngine.OnlineResultHandler() {
            public void onProccessResult(int code, Bundle info) {
                result = info;
                codes.add(code);
            }
        });
        assertEquals(Integer.valueOf(PBOCEngine.ONLINE_RESULT_TC), codes.poll(10, TimeUnit.SECONDS));
        // The script result under DF31 ends with the script id 00000001 given in 9F18.
        assertEquals("DF31052000000001", result.getString(PBOCData.SCRIPT_TLV));
    }

    Bundle quick(boolean forceOnline, long authAmount) {
        Bundle bundle = start(1, authAmount);
        // isQPBOCForceOnline sends the flow online even when the card's first answer is TC, as
        // contactlessPurchaseOnAShorterAidSentOnline shows.
        bundle.putBoolean("isSupportQ", true);
        bundle.putBoolean("isQPBOCForceOnline", forceOnline);
        return bundle;
    }

    @Test
    public void quickPurchaseApprovedOfflineLowersTheBalance() throws InterruptedException {
        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)
                .firstAc(StandInCard.App.TC)));
        startPBOC(PBOCEngine.Q_PURCHASE, quick(false, 100), handler);
        // The card answers TC, so no callback comes before the result; 10000 minus 100 leaves
        // 000000009900, reported both in the bundle and by getPBOCData.
        assertEquals("result " + PBOCEngine.QPBOC_TC, next());
        assertEquals("000000009900", result.getString(PBOCData.EC_BALANCE));
        assertEquals("000000009900", engine.getPBOCData(PBOCData.EC_BALANCE));
        assertEquals("6212345678901234", result.getString(PBOCData.PAN));
    }

    @Test
    public void contactlessPurchaseOnAShorterAidSentOnline() throws InterruptedException {
        // The seven-byte AID A0000000031010 is shorter than the eight-byte ones the other tests
        // use.
        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A0000000031010", "VISA", ONLINE_PIN)
                .firstAc(StandInCard.App.TC)));
        startPBOC(PBOCEngine.PURCHASE, quick(true, 1000), handler);
        assertEquals("online " + PBOCEngine.QPBOC_ARQC, next());
        TLVDataList arqc = TLVDataList.fromBinary(online.getString(PBOCData.ARQC_TLV));
        assertEquals("000000001000", ByteUtil.bytes2HexString(arqc.getTLV("9F02").getBytesValue()));
        assertTrue(arqc.contains("9F26"));
        assertEquals(PBOCEngine.ONLINE_RESULT_TC, onlineResult("00"));
    }

    @Test
    public void quickPurchaseAtTheCvmLimitAsksForTheOnlinePinAndOverTheLimitIsRefused() throws InterruptedException {
        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)));
        // With 100000 the test expects an online PIN request and then the online request, which is
        // left waiting and is aborted before the next flow.
        startPBOC(PBOCEngine.Q_PURCHASE, quick(false, 100000), handler);
        assertEquals("pin true 0", next());
        assertEquals("online " + PBOCEngine.QPBOC_ARQC, next());

        engine.abortPBOC();
        // The same tapped card with an amount of 999999999999 is refused before any PIN or online
        // step.
        startPBOC(PBOCEngine.Q_PURCHASE, quick(false, 999999999999L), handler);
        assertEquals("result " + PBOCEngine.EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK, next());
    }

    @Test
    public void ecLogQueryGivesTheRecords() throws InterruptedException {
        StandInCard.insert(new StandInCard().addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)
                .put("9F4D", "0B0A").put("9F4F", "9A039F0206").log("161231000000000100").log("170101000000000200")));
        startPBOC(PBOCEngine.EC_QUERY, start(0, 0), handler);
        assertEquals("result " + PBOCEngine.EMV_EC_QUERY, next());
        assertEquals(2, result.getInt(PBOCData.EC_COUNT));
        assertEquals("9A031612319F0206000000000100", result.getStringArray(PBOCData.EC_RECORDS)[0]);

        StandInCard.insert(new StandInCard());
        startPBOC(PBOCEngine.EC_QUERY, start(0, 0), handler);
        assertEquals("result " + PBOCEngine.EMV_NO_APPLICATION, next());
        assertEquals(PBOCEngine.EMV_NO_APPLICATION, result.getInt(PBOCData.PBOC_RESULT));
        assertEquals("无卡片应用", result.getString(PBOCData.PBOC_ERROR));
    }

    @Test
    public void simpleProcessAndBalanceQueryOnAContactlessCard() throws InterruptedException {
        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)));
        Bundle bundle = quick(false, 0);
        startPBOC(PBOCEngine.SIMPLE_PROCESS, bundle, handler);
        assertEquals("result " + PBOCEngine.EMV_COMPLETE, next());
        // The track 2 of app() comes back with D turned into = and the trailing F removed.
        assertEquals("6212345678901234=25122201234567890", result.getString(PBOCData.TRACK2));
        assertEquals("ZHANG SAN", result.getString(PBOCData.CARD_HOLDER_NAME));

        startPBOC(PBOCEngine.CHECK_BALANCE, bundle, handler);
        assertEquals("result " + PBOCEngine.EMV_COMPLETE, next());
        assertEquals("000000010000", result.getString(PBOCData.EC_BALANCE));
    }

    void certCheck(int answer) {
        certAnswer = answer;
        // 9F61 holds the ID number as hex of its ASCII bytes; the confirm event shows it as text,
        // with the type name for 9F62 00.
        StandInCard.insert(new StandInCard().addApp(app("A000000333010101", "DEBIT", CERT_ID)
                .put("9F62", "00").put("9F61", ByteUtil.bytes2HexString("110101199001011234".getBytes()))));
        // With one app and authAmount 100, the tests expect the card confirmation as the first
        // event.
        startPBOC(PBOCEngine.PURCHASE, start(0, 100), handler);
    }

    @Test
    public void cardholderIdCancelEndsWithAnErrorAndNotMatchingWithAValidateError() throws InterruptedException {
        certCheck(PBOCEngine.OPTION_CANCEL);
        assertEquals("card 6212345678901234 001", next());
        assertEquals("cert 身份证 110101199001011234", next());
        assertEquals("result " + PBOCEngine.EMV_ERROR, next());
        assertEquals("持卡人取消", result.getString(PBOCData.PBOC_ERROR));

        certCheck(PBOCEngine.OPTION_NOTMATCH);
        assertEquals("card 6212345678901234 001", next());
        assertEquals("cert 身份证 110101199001011234", next());
        assertEquals("result " + PBOCEngine.EMV_CARD_HOLDER_VALIDATE_ERROR, next());
    }

    @Test
    public void offlinePinIsCheckedByTheCard() throws InterruptedException {
        // The first PIN, 0000, is wrong for a card set to 1234 with 3 tries, so the second request
        // shows 2 tries left, and pin 1234 then passes.
        firstPin = "0000";
        pin = "1234";
        StandInCard.insert(new StandInCard().addApp(app("A000000333010101", "DEBIT", OFFLINE_PIN)
                .pin("1234", 3).firstAc(StandInCard.App.TC)));
        startPBOC(PBOCEngine.PURCHASE, start(0, 100), handler);
        assertEquals("card 6212345678901234 001", next());
        assertEquals("pin false 3", next());
        assertEquals("pin false 2", next());
        assertEquals("result " + PBOCEngine.AARESULT_TC, next());
        assertEquals("6212345678901234", result.getString(PBOCData.PAN));
    }

    @Test
    public void abortWhileWaitingForAnAnswerEndsTheFlow() throws InterruptedException {
        StandInCard.insert(new StandInCard().addApp(app("A000000333010101", "DEBIT", ONLINE_PIN))
                .addApp(app("A000000333010102", "CREDIT", ONLINE_PIN)));
        // This handler never answers, so the flow stays at application selection until it is
        // aborted.
        PBOCEngine.PBOCHandler silent = new PBOCEngine.PBOCHandler() {
            public void onSelectApplication(List<String> names) { events.add("select"); }
            public void onRequestAmount() { }
            public void onConfirmCardInfo(Bundle info) { }
            public void onConfirmCertInfo(String type, String identify) { }
            public void onRequestInputPIN(boolean isOnlinePin, int leftCount) { }
            public void onRequestOnlineProcess(Bundle tlvs) { events.add("online"); }
            public void onTransactionResult(int code, Bundle info) { events.add("result"); }
        };
        startPBOC(PBOCEngine.PURCHASE, start(0, 100), silent);
        assertEquals("select", next());
        engine.abortPBOC();
        // An answer given after abortPBOC must not wake the ended flow, so no event may arrive
        // within 300 ms.
        engine.importAppSelect(1);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        startPBOC(PBOCEngine.PURCHASE, start(0, 100), handler);
        assertEquals("select [DEBIT, CREDIT]", next());
    }

    @Test
    public void rejectingTheCardEndsTheFlowOnEitherEngine() throws InterruptedException {
        cardConfirm = false;
        // The loop runs the same steps on the factory engine and on a PBOCEngineImpl built
        // directly; assigning engine makes the handler answer the one in use.
        for (PBOCEngine each : new PBOCEngine[]{engine, new com.landicorp.pbocengine.impl.PBOCEngineImpl()}) {
            engine = each;
            StandInCard.insert(new StandInCard().addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)));
            startPBOC(PBOCEngine.PURCHASE, start(0, 100), handler);
            assertEquals("card 6212345678901234 001", next());
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void emvDataReachesField55AndGivesTheMerchantDefaults() throws InterruptedException {
        // Each entry is raw TLV hex: 9F16 08 is followed by the eight bytes of 12345678, and 9F1C
        // 04 by the four bytes of T001.
        engine.setEMVData(Arrays.asList("9F1A020840", "9F1608" + ByteUtil.bytes2HexString("12345678".getBytes()),
                "9F1C04" + ByteUtil.bytes2HexString("T001".getBytes())));
        contactPurchaseToOnline();
        assertTrue(online.getString(PBOCData.ARQC_TLV).contains("9F1A020840"));
        // getPBOCData gives the merchant and terminal values as hex of their bytes.
        assertEquals(ByteUtil.bytes2HexString("12345678".getBytes()), engine.getPBOCData("9F16"));
        assertEquals(ByteUtil.bytes2HexString("T001".getBytes()), engine.getPBOCData("9F1C"));
    }

    @Test
    public void gettersAfterATransaction() throws InterruptedException {
        contactPurchaseToOnline();
        // Read while the flow waits at the online request; 9F0B, which the card lacks, gives an
        // empty string rather than null.
        assertEquals("6212345678901234", engine.getPBOCData(PBOCData.PAN));
        assertEquals("", engine.getPBOCData("9F0B"));
        assertArrayEquals(ByteUtil.hexString2Bytes("01"), engine.getCardData("5F34"));
        // Items come back in the requested order: 5F34 01 01, then 5F24 03 251231.
        assertEquals("5F3401015F2403251231", engine.getAppTLVList(new String[]{"5F34", "5F24"}));
        assertEquals("A000000333010102", ByteUtil.bytes2HexString(engine.getCandidateAppInfo().getAID()));
        assertEquals(2, engine.getCandidateAppList().size());
        onlineResult("00");
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so listener callbacks posted there are
        // delivered before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkCardAndReadUPCardThroughTheEngine() {
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        PBOCEngine.CheckCardListener listener = new PBOCEngine.CheckCardListener() {
            public void onCardPowerUp() { seen.add("chip"); }
            public void onCardActivate() { seen.add("rf"); }
            public void onTimeout() { seen.add("timeout"); }
            public void onCardSwiped(Bundle track) { seen.add("mag " + track.getString(PBOCData.SERVICE_CODE)); }
            public void onError(int retCode, String message) { seen.add("error " + retCode); }
        };
        engine.checkCard(new Bundle(), 30, listener);
        // Service code 220 is the three digits after = and the expiry 2512 in the swiped track 2.
        StandInCard.swipe(new StandInCard().tracks(null, "6212345678901234=25122201234567890", null));
        idle();
        engine.checkCard(new Bundle(), 30, listener);
        StandInCard.insert(new StandInCard().atr("3B00"));
        idle();
        StandInCard.takeAway();
        engine.checkCard(new Bundle(), 30, listener);
        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)));
        idle();
        StandInCard.takeAway();
        engine.checkCard(new Bundle(), 5, listener);
        // No card is presented, so advancing the looper clock by the 5-second timeout brings
        // onTimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[mag 220, chip, rf, timeout]", seen.toString());

        StandInCard.tap(new StandInCard().rfType(4).addApp(app("A000000333010101", "DEBIT", ONLINE_PIN)));
        final Bundle[] read = new Bundle[1];
        // read[0] is asserted right after the call, so the test expects onRead to run before
        // readUPCard returns; expiry 2512 is the first four digits of 5F24 251231.
        engine.readUPCard(new PBOCEngine.UPCardListener() {
            public void onRead(Bundle bundle) { read[0] = bundle; }
            public void onError(int retCode, String message) { }
        });
        assertEquals("6212345678901234", read[0].getString(PBOCData.PAN));
        assertEquals("01", read[0].getString(PBOCData.CARD_SN));
        assertEquals("2512", read[0].getString(PBOCData.EXPIRED_DATE));
    }

    @Test
    public void updateAidAndRidThroughTheEngine() {
        // The removal must be saved: init reloads the parameters, and 9 AIDs remain.
        assertTrue(engine.updateAID(PBOCEngine.OPER_REMOVE, "A000000333010101"));
        PBOCParameterManager.me().init(RuntimeEnvironment.getApplication());
        assertEquals(9, PBOCParameterManager.me().getAllAIDParameter().size());
        assertTrue(engine.updateAID(PBOCEngine.OPER_CLEAR, null));
        // After clearing, one AID record given as TLV hex leaves exactly one AID parameter.
        assertTrue(engine.updateAID(PBOCEngine.OPER_ADD, "9F0605A000000333DF010100" + "9F08020020DF1105D84000A800"
                + "DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF180101"));
        assertEquals(1, PBOCParameterManager.me().getAllAIDParameter().size());

        // The same checks apply to RID parameters: 11 remain after removing A000000065 and
        // reloading, and none remain after clearing and reloading.
        assertTrue(engine.updateRID(PBOCEngine.OPER_REMOVE, "A000000065"));
        PBOCParameterManager.me().init(RuntimeEnvironment.getApplication());
        assertEquals(11, PBOCParameterManager.me().getAllRIDParameter().size());
        assertTrue(engine.updateRID(PBOCEngine.OPER_CLEAR, null));
        PBOCParameterManager.me().init(RuntimeEnvironment.getApplication());
        assertTrue(PBOCParameterManager.me().getAllRIDParameter().isEmpty());
    }
}
