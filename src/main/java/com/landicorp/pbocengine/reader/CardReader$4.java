package com.landicorp.pbocengine.reader;

/**
 * IC search callback
 */
final class CardReader$4 implements IcCardSearcher.IcSearchListener {
	final CardReader outer;

	CardReader$4(final CardReader this$0, CardReader.CardSearchListener listener) {
        this.outer = this$0;
		this.listener = listener;
    }

    @Override
    public void onCardInsert() {
        // Mask 5 stops the mag and RF searches; the card is then powered up and its ATR or error
        // is forwarded.
        this.outer.stopByMask(5);
        this.outer.icCardSearcher.powerUp(new CardReader$4$1(this, listener));
    }

    @Override
    public void onSearchError(final int code, final String message) {
        this.outer.stopByMask(5);
        listener.onIcError(code, message);
    }

	private final CardReader.CardSearchListener listener;
}
