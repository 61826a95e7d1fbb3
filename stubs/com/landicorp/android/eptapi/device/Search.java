/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): what the stand-in
 * readers share, one waiting search answered on the main looper from the card.
 */
package com.landicorp.android.eptapi.device;

abstract class Search<L extends Search.Listener> {

    /** The failure answers every search listener has. */
    public interface Listener {
        void onFail(int reason);

        void onCrash();
    }

    private L waiting;

    void start(L listener) {
        waiting = listener;
    }

    void stop() {
        waiting = null;
    }

    boolean isWaiting() {
        return waiting != null;
    }

    /**
     * Answers the waiting listener from the card, unless the search is stopped first: the card's
     * crash, its failure code, else found.
     */
    void answer(final StandInCard card) {
        final L listener = waiting;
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
                    found(listener, card);
                }
            }
        });
    }

    abstract void found(L listener, StandInCard card);
}
