/*
 * Tests CardReader, which searches for a swiped, inserted or tapped card at the same time and
 * reports the first result to one CardReadListener. It also covers the track-parsing helpers in
 * CardDataUtil and the contactless reader UpCardReader. Results are posted to the main looper, so
 * each test idles the looper before reading events. Errors arrive as a kind code plus a message.
 * Each search outcome stops the other two searches, which several tests check by presenting one
 * card in all three ways.
 */
package com.landicorp.pbocengine.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.pbocengine.model.SwipedCardData;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVDataList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /**
     * The PAN 6212345678901234 comes before the separator, then the expiry 2512 and the service
     * code 220.
     */
    static final String TRACK2 = "6212345678901234=25122201234567890";

    /** A UnionPay contactless card as these tests present it. */
    static StandInCard.App unionPayApp() {
        // The track 2 equivalent uses D as its separator and ends in an F pad.
        return new StandInCard.App("A000000333010101").label("PBOC DEBIT")
                .put("5A", "6212345678901234").put("57", "6212345678901234D25122201234567890F")
                .put("5F34", "01").put("5F24", "251231");
    }

    private final List<String> events = new ArrayList<String>();
    /**
     * Holds the last swipe's data so tests can inspect its parsed fields.
     */
    private SwipedCardData swiped;

    private final CardReader.CardReadListener listener = new CardReader.CardReadListener() {
        public void onTimeout() { events.add("timeout"); }
        public void onMagCard(SwipedCardData data) { swiped = data; events.add("mag"); }
        // IC results print the state and the ATR in hex.
        public void onIcCard(int state, byte[] atr) { events.add("ic " + state + " " + ByteUtil.bytes2HexString(atr)); }
        public void onRfCard(RFDriver driver) { events.add("rf"); }
        public void onMagError(int code, String message) { events.add("magError " + code + " " + message); }
        public void onIcError(int code, String message) { events.add("icError " + code + " " + message); }
        public void onRfError(int code, String message) { events.add("rfError " + code + " " + message); }
    };

    @Before
    public void setUp() {
        StandInCard.takeAway();
        // Stops any search left by an earlier test, so its listener cannot receive this test's
        // card.
        CardReader.getInstance().stop();
    }

    private void search() {
        CardReader.getInstance().searchCards(new Bundle(), 30, listener);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipedStripeGivesTracksAndTrack2Fields() {
        search();
        StandInCard.swipe(new StandInCard().tracks("B6212345678901234^TEST^2512", TRACK2, "99"));
        idle();
        assertEquals("[mag]", events.toString());
        assertEquals(TRACK2, swiped.getTrack2());
        assertEquals("99", swiped.getTrack3());
        assertEquals("6212345678901234", swiped.getPan());
        // The service code is the three digits after the four-digit expiry: 220.
        assertEquals("220", swiped.getServiceCode());
        assertEquals("2512", swiped.getExpiredDate());
    }

    @Test
    public void noCardTimesOutUnlessStopped() {
        CardReader.getInstance().searchCards(new Bundle(), 5, listener);
        // With a 5-second timeout, advancing the clock 5 seconds fires the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[timeout]", events.toString());

        CardReader.getInstance().searchCards(new Bundle(), 5, listener);
        // After stop, neither the expired timeout nor a card inserted later produces an event.
        CardReader.getInstance().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandInCard.insert(new StandInCard().atr("3B00"));
        idle();
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void track2WithoutSeparatorIsRefused() {
        search();
        StandInCard.swipe(new StandInCard().tracks(null, "6212345678901234", null));
        idle();
        // With no separator the track has no PAN boundary, so the swipe becomes a mag error of
        // kind 1.
        assertEquals("[magError 1 磁道数据非法]", events.toString());
    }

    @Test
    public void eachOutcomeStopsTheOtherSearches() {
        // One card that can be swiped, inserted and tapped, so each phase tests which outcome
        // wins.
        StandInCard card = new StandInCard().tracks(null, TRACK2, null).atr("3B00").rfType(4);
        search();
        StandInCard.swipe(card);
        // The swipe is reported first; the insert and tap that follow must add nothing.
        idle();
        StandInCard.insert(card);
        StandInCard.tap(card);
        idle();
        assertEquals("[mag]", events.toString());

        StandInCard.takeAway();
        search();
        StandInCard.insert(card);
        idle();
        StandInCard.swipe(card);
        StandInCard.tap(card);
        idle();
        // With the insert first, only the IC result is added: state 0 and ATR 3B00.
        assertEquals("[mag, ic 0 3B00]", events.toString());

        StandInCard.takeAway();
        search();
        StandInCard.tap(card);
        idle();
        StandInCard.swipe(card);
        StandInCard.insert(card);
        idle();
        assertEquals("[mag, ic 0 3B00, rf]", events.toString());
    }

    /**
     * Runs one search against a single presentation and returns only the first event; which is 0
     * for swipe, 1 for insert and 2 for tap.
     */
    private String outcome(StandInCard card, int which) {
        events.clear();
        StandInCard.takeAway();
        search();
        if (which == 0) StandInCard.swipe(card);
        if (which == 1) StandInCard.insert(card);
        if (which == 2) StandInCard.tap(card);
        idle();
        return events.get(0);
    }

    @Test
    public void failureCodesBecomeEachSearchersMessages() {
        String t2 = TRACK2;
        // Mag failures keep kind 1 and differ only in their message; a service crash gives kind 99
        // instead.
        assertEquals("magError 1 空卡", outcome(new StandInCard().tracks(null, t2, null).failWith(2), 0));
        assertEquals("magError 1 需要重试", outcome(new StandInCard().tracks(null, t2, null).failWith(3), 0));
        assertEquals("magError 1 磁道或数据校验不过", outcome(new StandInCard().tracks(null, t2, null).failWith(65281), 0));
        assertEquals("magError 1 未知错误", outcome(new StandInCard().tracks(null, t2, null).failWith(7), 0));
        assertEquals("magError 99 设备服务异常", outcome(new StandInCard().tracks(null, t2, null).crash(), 0));
        // IC failures 138 and 143 both map to kind 2 with their own messages; a card with no ATR
        // fails at power-up with kind 3.
        assertEquals("icError 2 检测卡片超时", outcome(new StandInCard().atr("3B00").failWith(138), 1));
        assertEquals("icError 2 检测卡失败", outcome(new StandInCard().atr("3B00").failWith(143), 1));
        assertEquals("icError 3 IC卡上电失败", outcome(new StandInCard(), 1));
        String[] rf = {"162 通信错误", "163 卡片返回数据不符合规范要求", "164 感应区内多卡存在", "167 超时无响应", "179 Pro卡或者TypeB卡未激活"};
        for (String codeAndMessage : rf) {
            String[] parts = codeAndMessage.split(" ");
            // Each contactless code, split from the table above, maps to kind 4 and its own
            // message.
            assertEquals("rfError 4 " + parts[1], outcome(new StandInCard().failWith(Integer.parseInt(parts[0])), 2));
        }
        // Activation failures map to kind 5, with a message that depends on how activation failed.
        assertEquals("rfError 5 卡片激活失败", outcome(new StandInCard().rfType(5).failActivation(1, false), 2));
        assertEquals("rfError 5 卡片不支持", outcome(new StandInCard().rfType(4).failActivation(0, true), 2));
    }

    @Test
    public void cardDataUtilSeparatorsAndShortTracks() {
        // With no '=', the 'D' splits the PAN from the expiry.
        assertEquals("6212345678901234", CardDataUtil.getPan("6212345678901234D2512220"));
        assertEquals("2512", CardDataUtil.getExpiryDate("6212345678901234D2512220"));
        // When '=' is present, a D before it stays in the PAN.
        assertEquals("62D1", CardDataUtil.getPan("62D1=2512220"));
        // Only 2512 follows the separator, leaving no three digits for a service code, so the
        // result is empty.
        assertEquals("", CardDataUtil.getServiceCode("6212=2512"));
        // Two digits after the separator are too few for an expiry.
        assertEquals("", CardDataUtil.getExpiryDate("6212=25"));
        assertEquals("", CardDataUtil.getPan("6212"));
        // Two characters gain a leading zero, while a single character is returned as is.
        assertEquals("012", CardDataUtil.padWithZero("12"));
        assertEquals("1", CardDataUtil.padWithZero("1"));
    }

    /**
     * Builds a tapped contactless card with an optional app and reads it with UpCardReader,
     * returning the reader's callbacks as text. crash makes the card fail after the tap, so the
     * failure lands during the read.
     */
    private String upRead(StandInCard.App app, boolean crash) {
        StandInCard card = new StandInCard().rfType(4);
        if (app != null) card.addApp(app);
        StandInCard.takeAway();
        StandInCard.tap(card);
        if (crash) card.crash();
        final List<String> out = new ArrayList<String>();
        new UpCardReader((RFCpuCardDriver) RFCardReader.getInstance().getDriver("CPU")) {
            protected void onDataRead(String pan, String track2, String track3, byte[] cardSN, String expiredDate, TLVDataList list) { out.add("read"); }
            protected void onReadError(int error, String message) { out.add(error + " " + message); }
            protected void onServiceCrash() { out.add("crash"); }
        }.read();
        return out.toString();
    }

    @Test
    public void upCardReaderErrors() {
        // No A000000333 app is present, so the result is error 1.
        assertEquals("[1 未找到银联应用]", upRead(new StandInCard.App("A0000000031010").put("5A", "4111"), false));
        // The app lacks a 5F34 entry, which gives error 2.
        assertEquals("[2 读取卡序列号失败]", upRead(new StandInCard.App("A000000333010101").put("5A", "6212").put("57", "6212D25"), false));
        // 5F34 is present but 57 is missing, which gives error 3.
        assertEquals("[3 读取磁道数据失败]", upRead(new StandInCard.App("A000000333010101").put("5F34", "01").put("5A", "6212"), false));
        assertEquals("[crash]", upRead(unionPayApp(), true));
        // A complete app delivers the read callback.
        assertTrue(upRead(unionPayApp(), false).contains("read"));
    }
}
