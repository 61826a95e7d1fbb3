package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.RFDriver;

/**
 * RF activation callback
 */
final class CardReader$5$1 implements RfCardSearcher.RfActivateListener {
	final CardReader$5 outer;

	CardReader$5$1(final CardReader$5 this$1, CardReader.CardSearchListener listener) {
        this.outer = this$1;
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
