/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the magnetic stripe
 * reader. A search waits for a swipe of the stand-in card (StandInCard.swipe).
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

public class MagCardReader {
    private static final MagCardReader instance = new MagCardReader();
    private int trackMask = 7;
    private final Search<OnSearchListener> search = new Search<OnSearchListener>() {
        @Override
        void found(OnSearchListener listener, StandInCard card) {
            boolean[] check = new boolean[3];
            String[] track = new String[3];
            for (int i = 0; i < 3; i++) {
                check[i] = (trackMask & (1 << i)) != 0 && card.getTracks()[i] != null;
                track[i] = check[i] ? card.getTracks()[i] : "";
            }
            listener.onCardStriped(check, track);
        }
    };

    public interface OnSearchListener extends Search.Listener {
        void onCardStriped(boolean[] check, String[] track);
    }

    public static MagCardReader getInstance() {
        return instance;
    }

    /** Bit 0, 1 and 2 enable tracks 1, 2 and 3. */
    public void enableTrack(int mask) throws RequestException {
        trackMask = mask;
    }

    public void searchCard(OnSearchListener listener) throws RequestException {
        search.start(listener);
        answer();
    }

    public void stopSearch() throws RequestException {
        search.stop();
    }

    /** A swipe is taken by the search that waits for it, or kept for the next one. */
    void answer() {
        if (search.isWaiting()) {
            search.answer(StandInCard.takeSwiped());
        }
    }
}
