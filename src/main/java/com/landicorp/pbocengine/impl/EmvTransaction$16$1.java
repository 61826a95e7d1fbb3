package com.landicorp.pbocengine.impl;

/**
 * PIN callback that runs the pending action on either result
 *
 */
final class EmvTransaction$16$1 implements PBOCTransaction.PinCallback {
	private final EmvTransaction.PendingAction action;

	EmvTransaction$16$1(final EmvTransaction$16 this$1, EmvTransaction.PendingAction action) {
		this.action = action;
	}

	/**
	 * The PIN bytes are not used here; data and end both run the same action directly on the
	 * callback's thread.
	 */
	public final void onData(final byte[] encryptedPin) {
		action.run();
	}

	public final void onEnd() {
		action.run();
	}
}
