package com.landicorp.pbocengine.reader;

/**
 * RF search callback
 */
final class CardReader$5 implements RfCardSearcher.RfDetectListener {
	final CardReader outer;

	CardReader$5(final CardReader this$0, CardReader.CardSearchListener listener) {
        this.outer = this$0;
		this.listener = listener;
    }

    @Override
    public void onDetected(String rfType) {
        // Mask 3 stops the mag and IC searches; the timeout stays armed until activation reports
        // back through the listener.
        this.outer.stopByMask(3);
        this.outer.rfCardSearcher.activate(rfType, new CardReader$5$1(this, listener));
    }

    @Override
    public void onDetectError(final int code, final String message) {
        this.outer.stopByMask(3);
        listener.onRfError(code, message);
    }

	private final CardReader.CardSearchListener listener;
}
