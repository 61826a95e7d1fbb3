/*
 * Checks the guards PBOCEngine adds over the card reader and the transaction flow. A second
 * checkCard or startPBOC while one is running is ignored, and a card check stopped part-way
 * delivers nothing late. Card checks report through the main looper, which the tests drive by hand
 * with Robolectric's shadow. The transaction flow reports asynchronously, so its test collects
 * events in a blocking queue and waits with time limits.
 */
package com.landicorp.pbocengine.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.PBOCFactory;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the pboc engine adds: one card check and one flow at a time, each result handed over once.
 */
@RunWith(RobolectricTestRunner.class)
public class PBOCEngineImplTest {

    private final PBOCEngine engine = PBOCFactory.getDefault();
    private final List<String> seen = new ArrayList<String>();

    /**
     * Every callback appends the listener name and an event word, so the assertion shows which
     * listener was told what.
     */
    private PBOCEngine.CheckCardListener listener(final String name) {
        return new PBOCEngine.CheckCardListener() {
            public void onCardPowerUp() { seen.add(name + " chip"); }
            public void onCardActivate() { seen.add(name + " rf"); }
            public void onTimeout() { seen.add(name + " timeout"); }
            public void onCardSwiped(Bundle track) { seen.add(name + " mag"); }
            public void onError(int retCode, String message) { seen.add(name + " error"); }
        };
    }

    @Before
    public void setUp() {
        // Removes any card and ends any card check or flow an earlier test left on the shared
        // engine, before re-initialising it with default parameters.
        StandInCard.takeAway();
        engine.stopCheckCard();
        engine.abortPBOC();
        PBOCFactory.init(RuntimeEnvironment.getApplication());
        PBOCParameterManager.me().loadDefaultParameter();
    }

    @Test
    public void aSecondCheckCardWhileOneRunsIsRefused() {
        engine.checkCard(new Bundle(), 30, listener("first"));
        // Refused because the first check is still running; the second listener must never hear
        // anything.
        engine.checkCard(new Bundle(), 30, listener("second"));
        StandInCard.insert(new StandInCard().atr("3B00"));
        // Runs the queued main-looper tasks, so the power-up result reaches the first listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first chip]", seen.toString());
    }

    @Test
    public void aLateReaderCallbackAfterStopCheckCardReachesNoOne() {
        engine.checkCard(new Bundle(), 30, listener("first"));
        StandInCard.insert(new StandInCard().atr("3B00"));
        // Runs only one task, so the power-up result is still queued when the check is stopped.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the card is in: its power-up is under way
        engine.stopCheckCard();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued result is dropped, not delivered to the stopped listener.
        assertEquals("[]", seen.toString());
    }

    @Test
    public void aSecondStartPBOCWhileOneRunsIsRefused() throws InterruptedException {
        StandInCard.insert(new StandInCard()
                .addApp(new StandInCard.App("A000000333010101").label("DEBIT"))
                .addApp(new StandInCard.App("A000000333010102").label("CREDIT")));
        // Callbacks arrive asynchronously; the queue lets the test wait for each one with a bound.
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        class Recorder implements PBOCEngine.PBOCHandler {
            final String name;
            Recorder(String name) { this.name = name; }
            public void onSelectApplication(List<String> names) { events.add(name + " select"); }
            public void onRequestAmount() { events.add(name + " amount"); }
            public void onConfirmCardInfo(Bundle info) { events.add(name + " card"); }
            public void onConfirmCertInfo(String type, String identify) { }
            public void onRequestInputPIN(boolean isOnlinePin, int leftCount) { }
            public void onRequestOnlineProcess(Bundle tlvs) { }
            public void onTransactionResult(int result, Bundle info) { events.add(name + " result"); }
        }
        Bundle bundle = new Bundle();
        // The amount is supplied up front under authAmount.
        bundle.putLong("authAmount", 100);
        engine.startPBOC(PBOCEngine.PURCHASE, bundle, new Recorder("first"));
        // The card has two apps, so the flow stops and asks the first handler to choose.
        assertEquals("first select", events.poll(10, TimeUnit.SECONDS));
        engine.startPBOC(PBOCEngine.PURCHASE, bundle, new Recorder("second"));
        // Hearing nothing from the second handler within 300 ms shows the second start was
        // ignored.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // Resumes the first flow with app 1; it next asks that same handler to confirm the card
        // info.
        engine.importAppSelect(1);
        assertEquals("first card", events.poll(10, TimeUnit.SECONDS));
        // Ends the flow so it does not run on into the next test.
        engine.abortPBOC();
    }
}
