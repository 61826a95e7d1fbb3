package com.landicorp.pbocengine.impl;

import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.RecordScanner;

/**
 * Aid-List-Adding callback
 *
 */
final class EmvTransaction$28 implements RecordScanner.AidCallback {
	final EmvTransaction outer;

	EmvTransaction$28(final EmvTransaction this$0) {
		this.outer = this$0;
	}

	/**
	 * Registers each AID with its partial-selection flag in the EMV kernel; always returns true,
	 * for every record.
	 */
	@Override
	public final boolean accept(Object o) {
		final AidParameter param = (AidParameter) o;
		outer.emvL2.setAidListItem(param.getAID(), param.getPartSelect());
		return true;
	}
}
