package com.landicorp.pbocengine.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.pbocengine.PBOCData;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.PBOCFactory;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the engine: a chip card purchase that goes online and is approved, then a
 * contactless UnionPay card read. The cards are the stand-in's (stubs/), put in front of the
 * terminal with StandInCard. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    @Test
    public void run() throws InterruptedException {
        PBOCFactory.init(RuntimeEnvironment.getApplication());
        // The default AID, key and terminal parameters are loaded before the engine is fetched, so
        // the transactions below have them to read.
        PBOCParameterManager.me().loadDefaultParameter();
        final PBOCEngine engine = PBOCFactory.getDefault();

        // A chip card with a UnionPay debit application that asks for the online PIN (8E rule 42)
        StandInCard.insert(new StandInCard().atr("3B6500002063CBA000")
                .addApp(new StandInCard.App("A000000333010101").label("PBOC DEBIT")
                        .put("5A", "6212345678901234").put("57", "6212345678901234D25122201234567890F")
                        .put("5F34", "01").put("5F24", "251231").put("8E", "00000000000000004203")));

        // Detection has to come before startPBOC; the listener only prints, and the transaction
        // below does not depend on which callback fired.
        engine.checkCard(new Bundle(), 30, new PBOCEngine.CheckCardListener() {
            public void onCardPowerUp() { System.out.println("checkCard: chip card powered up"); }
            public void onCardActivate() { System.out.println("checkCard: contactless card activated"); }
            public void onTimeout() { System.out.println("checkCard: timeout"); }
            public void onCardSwiped(Bundle track) { System.out.println("checkCard: swiped " + track); }
            public void onError(int retCode, String message) { System.out.println("checkCard: error " + retCode + " " + message); }
        });
        // Runs the tasks queued on the main looper, so the checkCard callbacks are delivered
        // before the purchase is started.
        shadowOf(Looper.getMainLooper()).idle();

        // Counted down by the online request or by a final result, whichever comes first, so the
        // wait below ends on either path.
        final CountDownLatch online = new CountDownLatch(1);
        Bundle params = new Bundle();
        params.putInt("cardType", PBOCEngine.CARD_INSERT);
        engine.startPBOC(PBOCEngine.PURCHASE, params, new PBOCEngine.PBOCHandler() {
            public void onSelectApplication(List<String> names) {
                System.out.println("select application from " + names);
                engine.importAppSelect(1);
            }
            public void onRequestAmount() {
                System.out.println("amount: 12.34");
                // 1234 is in the currency's smallest unit, printed above as 12.34.
                engine.importAmount(1234);
            }
            public void onConfirmCardInfo(Bundle info) {
                System.out.println("card: " + info.getString(PBOCData.PAN) + ", expires " + info.getString(PBOCData.EXPIRED_DATE));
                engine.importCardConfirmResult(true);
            }
            public void onConfirmCertInfo(String type, String identify) {
                engine.importCertConfirmResult(PBOCEngine.OPTION_CONFIRM);
            }
            // With the 8E list given to the card above, the first rule's code is 0x02, so the
            // engine asks for an online PIN and this handler supplies it.
            public void onRequestInputPIN(boolean isOnlinePin, int leftCount) {
                System.out.println("PIN (online " + isOnlinePin + ")");
                engine.importPin(1, "123456".getBytes());
            }
            public void onRequestOnlineProcess(Bundle tlvs) {
                System.out.println("online request, field 55: " + tlvs.getString(PBOCData.ARQC_TLV));
                online.countDown();
            }
            public void onTransactionResult(int result, Bundle info) {
                System.out.println("result " + result + " " + info);
                online.countDown();
            }
        });
        // The return value of await is ignored, so after 10 seconds the host reply is sent even if
        // neither callback arrived.
        online.await(10, TimeUnit.SECONDS);

        Bundle reply = new Bundle();
        // Response code 00 with an authorisation code is the host reply this example treats as an
        // approval.
        reply.putString("respCode", "00");
        reply.putString("authCode", "123456");
        engine.inputOnlineResult(reply, new PBOCEngine.OnlineResultHandler() {
            public void onProccessResult(int result, Bundle info) {
                System.out.println("online result " + result + " (0 = approved), result TLV " + info.getString(PBOCData.RESULT_TLV));
            }
        });

        // A contactless UnionPay card
        StandInCard.takeAway();
        // The contact card is taken away first, so only this contactless card is in front of the
        // terminal for the second checkCard.
        StandInCard.tap(new StandInCard().rfType(4).addApp(new StandInCard.App("A000000333010101")
                .put("5A", "6212345678901235").put("57", "6212345678901235D25122201234567890F")
                .put("5F34", "02").put("5F24", "261231")));
        // A second detection is needed to activate the contactless card before readUPCard can read
        // it; only activation and errors are printed.
        engine.checkCard(new Bundle(), 30, new PBOCEngine.CheckCardListener() {
            public void onCardPowerUp() { }
            public void onCardActivate() { System.out.println("checkCard: contactless card activated"); }
            public void onTimeout() { }
            public void onCardSwiped(Bundle track) { }
            public void onError(int retCode, String message) { System.out.println("checkCard: error " + retCode + " " + message); }
        });
        // Delivers the activation callback before the read starts.
        shadowOf(Looper.getMainLooper()).idle();
        engine.readUPCard(new PBOCEngine.UPCardListener() {
            public void onRead(Bundle result) {
                System.out.println("UnionPay card: " + result.getString(PBOCData.PAN) + ", track 2 "
                        + result.getString(PBOCData.TRACK2) + ", card SN " + result.getString(PBOCData.CARD_SN));
            }
            public void onError(int retCode, String message) {
                System.out.println("readUPCard: error " + retCode + " " + message);
            }
        });
    }
}
