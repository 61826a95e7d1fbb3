/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): a contactless reader,
 * by device name; getInstance() is the "USERCARD" reader. A search answers when the stand-in card
 * is tapped (StandInCard.tap), or at once while one is in the field.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.exception.RequestException;

import java.util.HashMap;
import java.util.Map;

public class RFCardReader {
    private static final Map<String, RFCardReader> readers = new HashMap<String, RFCardReader>();
    private final String name;
    private final RFCpuCardDriver driver;
    private final Search<OnSearchListener> search = new Search<OnSearchListener>() {
        @Override
        void found(OnSearchListener listener, StandInCard card) {
            listener.onCardPass(card.getRfType());
        }
    };

    public interface OnSearchListener extends Search.Listener {
        void onCardPass(int cardType);
    }

    public interface OnSearchListenerEx extends OnSearchListener {
    }

    public interface OnActiveListener {
        void onCardActivate(RFDriver driver);

        void onActivateError(int reason);

        void onUnsupport(String type);

        void onCrash();
    }

    private RFCardReader(String name) {
        this.name = name;
        this.driver = new RFCpuCardDriver(name);
    }

    public static RFCardReader getInstance() {
        return getOtherInstance(StandInCard.DEFAULT_READER);
    }

    public static synchronized RFCardReader getOtherInstance(String name) {
        RFCardReader reader = readers.get(name);
        if (reader == null) {
            reader = new RFCardReader(name);
            readers.put(name, reader);
        }
        return reader;
    }

    public void searchCard(OnSearchListener listener) throws RequestException {
        search.start(listener);
        answer();
    }

    public void stopSearch() throws RequestException {
        search.stop();
    }

    public RFDriver getDriver(String type) {
        return driver;
    }

    public void activate(final String type, final OnActiveListener listener) throws RequestException {
        final StandInCard card = StandInCard.inField(name);
        StandInCard.post(new Runnable() {
            @Override
            public void run() {
                if (card == null) {
                    listener.onActivateError(0);
                } else if (card.isCrashed()) {
                    listener.onCrash();
                } else if (card.isUnsupported()) {
                    listener.onUnsupport(type);
                } else if (card.getActivateError() != 0) {
                    listener.onActivateError(card.getActivateError());
                } else {
                    listener.onCardActivate(driver);
                }
            }
        });
    }

    void answer() {
        search.answer(StandInCard.inField(name));
    }
}
