package com.landicorp.pbocengine.impl;

/**
 * Runnable that requests a PIN and then posts the pending action
 *
 */
final class EmvTransaction$17 implements Runnable {

	final EmvTransaction outer;
	private final EmvTransaction.PendingAction action;

	EmvTransaction$17(EmvTransaction this$0, EmvTransaction.PendingAction action) {
		this.outer = this$0;
		this.action = action;
	}

	/**
	 * Same PIN request as the direct-run variant, but the callback hands the action to postTask
	 * instead of running it.
	 */
	public final void run() {
		outer.listener.onCardHolderValidateOnlinePin(new EmvTransaction$17$1(this, action));
	}
}
