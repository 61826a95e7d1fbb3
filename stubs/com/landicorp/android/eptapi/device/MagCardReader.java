/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the magnetic stripe
 * reader. A search waits for a swipe of the stand-in card (StandInCard.swipe).
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

public class MagCardReader {
    private static final MagCardReader instance = new MagCardReader();
    private OnSearchListener waiting;
    private int trackMask = 7;

    public interface OnSearchListener {
        void onCardStriped(boolean[] check, String[] track);

        void onFail(int reason);

        void onCrash();
    }

    public static MagCardReader getInstance() {
        return instance;
    }

    /** Bit 0, 1 and 2 enable tracks 1, 2 and 3. */
    public void enableTrack(int mask) throws RequestException {
        trackMask = mask;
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
        if (listener == null) {
            return;
        }
        final StandInCard card = StandInCard.takeSwiped();
        if (card == null) {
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
                    boolean[] check = new boolean[3];
                    String[] track = new String[3];
                    for (int i = 0; i < 3; i++) {
                        check[i] = (trackMask & (1 << i)) != 0 && card.getTracks()[i] != null;
                        track[i] = check[i] ? card.getTracks()[i] : "";
                    }
                    listener.onCardStriped(check, track);
                }
            }
        });
    }
}
