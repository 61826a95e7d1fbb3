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
    private OnSearchListener waiting;

    public interface OnSearchListener {
        void onCardInsert();

        void onFail(int reason);

        void onCrash();
    }

    public static InsertCardReader getInstance() {
        return instance;
    }

    public InsertCpuCardDriver getDriver(String type) {
        return driver;
    }

    public void searchCard(OnSearchListener listener) throws RequestException {
        waiting = listener;
        answer();
    }

    public void stopSearch() throws RequestException {
        waiting = null;
    }

    void answer() {
        final OnSearchListener listener = waiting;
        final StandInCard card = StandInCard.inSlot();
        if (listener == null || card == null) {
            return;
        }
        StandInCard.post(new Runnable() {
            @Override
            public void run() {
                if (waiting != listener) {
                    return;
                }
                waiting = null;
                if (card.isCrashed()) {
                    listener.onCrash();
                } else if (card.getFailCode() != 0) {
                    listener.onFail(card.getFailCode());
                } else {
                    listener.onCardInsert();
                }
            }
        });
    }
}
