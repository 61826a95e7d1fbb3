package com.landicorp.pbocengine.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.pbocengine.model.SwipedCardData;

/**
 * The interface class of magnetic, IC, RF card reading
 *
 */
public final class CardReader {

    /**
     * Eager singleton; the three searchers are shared singletons too, so every caller drives the
     * same readers.
     */
    private static final CardReader instance = new CardReader();
    private MagCardSearcher magCardSearcher = MagCardSearcher.getInstance();
    IcCardSearcher icCardSearcher = IcCardSearcher.getInstance();
    RfCardSearcher rfCardSearcher = RfCardSearcher.getInstance();
    /**
     * The timeout is posted on the main looper, so onTimeout is delivered on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutTask;

    /**
     * The listener interface for receiving card-reading callback information
     */
    public interface CardSearchListener {
        /**
         * Returns information of swiped card
         *
         * @param cardData the information of swiped card
         */
        void onMagCard(SwipedCardData cardData);

        /**
         * IC card power-up complete, return ATR
         *
         * @param state ATR valid/invalid status, {@see InsertCpuCardDriver}
         * @param atr   ATR data in the format of byte[]
         */
        void onIcCard(int state, byte[] atr);

        /**
         * RF card activation complete
         *
         * @param driver RF private driver
         */
        void onRfCard(RFDriver driver);

        /**
         * Mag card reading error
         *
         * @param code    Error code
         * @param message Error message
         */
        void onMagError(int code, String message);

        /**
         * IC card reading error
         *
         * @param code    Error code
         * @param message Error message
         */
        void onIcError(int code, String message);

        /**
         * RF card reading error
         *
         * @param code    Error code
         * @param message Error message
         */
        void onRfError(int code, String message);
    }

    /**
     * Card search listener that is also notified of the timeout
     */
    public interface CardReadListener extends CardSearchListener {
        void onTimeout();
    }

    private CardReader() {
    }

    public static CardReader getInstance() {
        return instance;
    }

    /**
     * Card search API. Supports to search any card type
     * Card status change will be notified in the Callback
     *
     * @param params    Card search configurations:
     *                  <p>
     *                  check if supports to search mag card, key "supportMagCard"
     *                  <p>
     *                  check if supports to search IC card, key "supportICCard"
     *                  <p>
     *                  check if supports to search RF card, key "supportRFCard"
     *                  <p>
     *                  RF device type, key "rfDeviceType"
     *                  <p>
     *                  RF device name, key "rfDeviceName"
     * @param timeout   Max timeout in second, 30s default
     * @param listener Card search callback
     */
    public final void searchCards(Bundle params, int timeout, final CardReadListener listener) {
        // A timeout of zero or less falls back to 30 seconds; for example, 0 gives a delay of 30 *
        // 1000 = 30000 ms.
        int time = timeout > 0 ? timeout : 30;

        // Drops a timeout left pending from an earlier search, so only the latest search can time
        // out.
        CardReader.this.cancelTimeout();
        timeoutTask = new TimeoutTask(this, listener);
        handler.postDelayed(timeoutTask, time * 1000);

        // Every result and error removes the pending timeout before being forwarded, so a
        // delivered card outcome is not followed by that timeout.
        final CardSearchListener searchListener = new CardSearchListener() {
            public void onMagCard(SwipedCardData cardData) {
                cancelTimeout();
                listener.onMagCard(cardData);
            }

            public void onIcCard(int code, byte[] atr) {
                cancelTimeout();
                listener.onIcCard(code, atr);
            }

            public void onRfCard(RFDriver driver) {
                cancelTimeout();
                listener.onRfCard(driver);
            }

            public void onMagError(int code, String message) {
                cancelTimeout();
                listener.onMagError(code, message);
            }

            public void onIcError(int code, String message) {
                cancelTimeout();
                listener.onIcError(code, message);
            }

            public void onRfError(int code, String message) {
                cancelTimeout();
                listener.onRfError(code, message);
            }
        };

        // Missing keys default to true, so an empty Bundle searches all three card types.
        boolean supportMag = params.getBoolean("supportMagCard", true);
        boolean supportIC = params.getBoolean("supportICCard", true);
        boolean supportRF = params.getBoolean("supportRFCard", true);

        if (supportMag) {
            magCardSearcher.searchCard(new MagSearchCallback(this, searchListener));
        }

        if (supportIC) {
            icCardSearcher.searchCard(new IcSearchCallback(this, searchListener));
        }

        // rfDeviceType defaults to 0, which selects the default reader; rfDeviceName may be null
        // and is only read for type 1.
        if (supportRF) {
            RfCardSearcher.RfDeviceConfig config = new RfCardSearcher.RfDeviceConfig();
            config.type = params.getInt("rfDeviceType", 0);
            config.name = params.getString("rfDeviceName");
            rfCardSearcher.searchCard(config, new RfSearchCallback(this, searchListener));
        }
    }

    /**
     * Stop card search and cancel the timeout
     */
    public final void stop() {
        cancelTimeout();
        stopAll();
    }

    /**
     * Clearing the field makes a second cancel a no-op.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * 按掩码停止检卡
     *
     * @param mask 按位组合的卡类型：1 磁卡，2 IC 卡，4 RF 卡
     */
    public final void stopByMask(int mask) {
        // For example, mask 6 stops the IC and RF searches and leaves the mag search running.
        boolean magCard = (mask & 1) != 0;
        boolean icCard = (mask & 2) != 0;
        boolean rfCard = (mask & 4) != 0;

        if (magCard) {
            magCardSearcher.stopSearch();
        }

        if (icCard) {
            icCardSearcher.stopSearch();
        }

        if (rfCard) {
            rfCardSearcher.stopSearch();
        }
    }


    /**
     * 停止所有检卡
     */
    public final void stopAll() {
        // Does not touch the timeout; stop() cancels that as well.
        magCardSearcher.stopSearch();
        icCardSearcher.stopSearch();
        rfCardSearcher.stopSearch();
    }

    /**
     * Card search timeout
     *
     */
    private static final class TimeoutTask implements Runnable {
        final CardReader outer;

        TimeoutTask(final CardReader outer, CardReader.CardReadListener listener) {
            this.outer = outer;
            this.listener = listener;
        }

        /**
         * Stops every searcher first, then reports the timeout to the caller.
         */
        public final void run() {
            outer.stopAll();
            listener.onTimeout();
        }

        private final CardReader.CardReadListener listener;
    }

    /**
     * Mag card callback
     */
    private static final class MagSearchCallback implements MagCardSearcher.MagSearchListener {
        final CardReader outer;

        MagSearchCallback(final CardReader outer, CardReader.CardSearchListener listener) {
            this.outer = outer;
            this.listener = listener;
        }

        @Override
        public void onSwipe(final SwipedCardData cardData) {
            // Mask 6 stops the IC and RF searches, because the mag reader has already produced a
            // result or an error.
            this.outer.stopByMask(6);
            listener.onMagCard(cardData);
        }

        @Override
        public void onSwipeError(final int code, final String message) {
            this.outer.stopByMask(6);
            listener.onMagError(code, message);
        }

        private final CardReader.CardSearchListener listener;
    }

    /**
     * IC search callback
     */
    private static final class IcSearchCallback implements IcCardSearcher.IcSearchListener {
        final CardReader outer;

        IcSearchCallback(final CardReader outer, CardReader.CardSearchListener listener) {
            this.outer = outer;
            this.listener = listener;
        }

        @Override
        public void onCardInsert() {
            // Mask 5 stops the mag and RF searches; the card is then powered up and its ATR or error
            // is forwarded.
            this.outer.stopByMask(5);
            this.outer.icCardSearcher.powerUp(new IcPowerupCallback(listener));
        }

        @Override
        public void onSearchError(final int code, final String message) {
            this.outer.stopByMask(5);
            listener.onIcError(code, message);
        }

        private final CardReader.CardSearchListener listener;
    }

    /**
     * IC power on callback
     */
    private static final class IcPowerupCallback implements IcCardSearcher.IcPowerupListener {

        IcPowerupCallback(CardReader.CardSearchListener listener) {
            this.listener = listener;
        }

        /**
         * The search timeout stays armed during power-up; it is cancelled only when one of these
         * reaches the wrapping listener.
         */
        @Override
        public void onPowerup(final int code, final byte[] atr) {
            listener.onIcCard(code, atr);
        }

        @Override
        public void onPowerupError(final int code, final String message) {
            listener.onIcError(code, message);
        }

        private final CardReader.CardSearchListener listener;
    }

    /**
     * RF search callback
     */
    private static final class RfSearchCallback implements RfCardSearcher.RfDetectListener {
        final CardReader outer;

        RfSearchCallback(final CardReader outer, CardReader.CardSearchListener listener) {
            this.outer = outer;
            this.listener = listener;
        }

        @Override
        public void onDetected(String rfType) {
            // Mask 3 stops the mag and IC searches; the timeout stays armed until activation reports
            // back through the listener.
            this.outer.stopByMask(3);
            this.outer.rfCardSearcher.activate(rfType, new RfActivateCallback(listener));
        }

        @Override
        public void onDetectError(final int code, final String message) {
            this.outer.stopByMask(3);
            listener.onRfError(code, message);
        }

        private final CardReader.CardSearchListener listener;
    }

    /**
     * RF activation callback
     */
    private static final class RfActivateCallback implements RfCardSearcher.RfActivateListener {

        RfActivateCallback(CardReader.CardSearchListener listener) {
            this.listener = listener;
        }

        /**
         * Both outcomes go to the wrapping listener, which cancels the search timeout before passing
         * on the driver or the error.
         */
        @Override
        public void onActivated(RFDriver driver) {
            listener.onRfCard(driver);
        }

        @Override
        public void onActivateFailed(int code, String message) {
            listener.onRfError(code, message);
        }

        private final CardReader.CardSearchListener listener;
    }
}
