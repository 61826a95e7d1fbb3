package com.landicorp.pbocengine.reader;

import com.landicorp.pbocengine.model.SwipedCardData;

/**
 * Mag card callback
 */
final class CardReader$3 implements MagCardSearcher.MagSearchListener {
	final CardReader outer;

	CardReader$3(final CardReader this$0, CardReader.CardSearchListener listener) {
        this.outer = this$0;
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
