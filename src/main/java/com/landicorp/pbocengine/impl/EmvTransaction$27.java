package com.landicorp.pbocengine.impl;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread running Looper
 *
 */
final class EmvTransaction$27 extends Thread {

	final EmvTransaction outer;

	EmvTransaction$27(final EmvTransaction this$0) {
		super();
		this.outer = this$0;
	}

	public final void run() {
		synchronized (this) {
			// If the transaction is stopped before this thread gets the lock, no looper is created
			// and startTask never runs.
			if (outer.stopped) {
				return;
			}
			Looper.prepare();
			outer.looper = Looper.myLooper();
			outer.handler = new Handler(outer.looper);
			outer.postTask(outer.startTask);
		}
		// loop() runs outside the lock and blocks this thread until the looper quits.
		Looper.loop();
	}
}
