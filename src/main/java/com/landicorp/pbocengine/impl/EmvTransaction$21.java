package com.landicorp.pbocengine.impl;

/**
 * Runnable to display message
 *
 */
final class EmvTransaction$21 implements Runnable {

    final EmvTransaction outer;
    private final int resultCode;
    private final String message;

    EmvTransaction$21(final EmvTransaction this$0, String message) {
        this.outer = this$0;
        // The result code is fixed at 2 for every message; only the text varies between instances.
        resultCode = 2;
        this.message = message;
    }

    public final void run() {
        outer.beforeShowMessage();

        outer.listener.onActionAnalysisResult(resultCode, message);
    }
}
