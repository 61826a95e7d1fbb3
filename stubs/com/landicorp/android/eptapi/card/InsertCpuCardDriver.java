/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the driver of the chip
 * card in the slot.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.android.eptapi.exception.RequestException;

public class InsertCpuCardDriver {

    public interface OnPowerupListener {
        void onPowerup(int state, byte[] atr);

        void onFail(int reason);

        void onCrash();
    }

    /** Answers on the main looper: the ATR of the card in the slot, or a failure without one. */
    public void powerup(final OnPowerupListener listener) throws RequestException {
        final StandInCard card = StandInCard.inSlot();
        StandInCard.post(new Runnable() {
            @Override
            public void run() {
                if (card == null || card.getAtr() == null) {
                    listener.onFail(0);
                } else if (card.isCrashed()) {
                    listener.onCrash();
                } else {
                    listener.onPowerup(0, card.getAtr());
                }
            }
        });
    }
}
