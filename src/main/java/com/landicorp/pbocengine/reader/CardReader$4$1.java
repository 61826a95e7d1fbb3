package com.landicorp.pbocengine.reader;

/**
 * IC power on callback
 */
final class CardReader$4$1 implements IcCardSearcher.IcPowerupListener {
    final CardReader$4 outer;

    CardReader$4$1(final CardReader$4 this$1, CardReader.CardSearchListener listener) {
		this.outer = this$1;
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
