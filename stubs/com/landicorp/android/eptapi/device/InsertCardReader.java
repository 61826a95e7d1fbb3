/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the chip card slot. A
 * search answers when the stand-in card is inserted (StandInCard.insert), or at once while one is
 * in the slot.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.exception.RequestException;

public class InsertCardReader {
    private static final InsertCardReader instance = new InsertCardReader();
    private final InsertCpuCardDriver driver = new InsertCpuCardDriver();
    private final Search<OnSearchListener> search = new Search<OnSearchListener>() {
        @Override
        void found(OnSearchListener listener, StandInCard card) {
            listener.onCardInsert();
        }
    };

    public interface OnSearchListener extends Search.Listener {
        void onCardInsert();
    }

    public static InsertCardReader getInstance() {
        return instance;
    }

    public InsertCpuCardDriver getDriver(String type) {
        return driver;
    }

    public void searchCard(OnSearchListener listener) throws RequestException {
        search.start(listener);
        answer();
    }

    public void stopSearch() throws RequestException {
        search.stop();
    }

    void answer() {
        search.answer(StandInCard.inSlot());
    }
}
