package com.landicorp.pbocengine.reader;

/**
 * Card search timeout
 *
 */
final class CardReader$2 implements Runnable {
    final CardReader outer;

    CardReader$2(final CardReader this$0, CardReader.CardReadListener listener) {
    	this.outer = this$0;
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
