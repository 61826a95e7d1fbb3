package com.landicorp.pbocengine.impl;

/**
 * Runnable that requests a PIN and then runs the pending action
 *
 */
final class EmvTransaction$16 implements Runnable {

	final EmvTransaction outer;
	private final EmvTransaction.PendingAction action;

	/**
	 * Holds the transaction and the pending action; the action runs after the PIN request ends,
	 * whatever its outcome.
	 */
	EmvTransaction$16(EmvTransaction this$0, EmvTransaction.PendingAction action) {
		this.outer = this$0;
		this.action = action;
	}

	public final void run() {
		outer.listener.onCardHolderValidateOnlinePin(new EmvTransaction$16$1(this, action));
	}
}
