package com.landicorp.pbocengine.impl;

/**
 * PIN callback that posts the pending action on either result
 *
 */
final class EmvTransaction$17$1 implements PBOCTransaction.PinCallback {

	final EmvTransaction$17 outer;
	private final EmvTransaction.PendingAction action;

	EmvTransaction$17$1(final EmvTransaction$17 this$1, EmvTransaction.PendingAction action) {
		this.outer = this$1;
		this.action = action;
	}

	/**
	 * The PIN is not used; both outcomes pass the action to the transaction's postTask rather than
	 * running it inside this callback.
	 */
	public final void onData(final byte[] encryptedPin) {
		this.outer.outer.postTask(action);
	}

	public final void onEnd() {
		this.outer.outer.postTask(action);
	}
}
