package com.landicorp.pbocengine.impl;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.RecordScanner;

/**
 * Adds AppParam with the information of EMV AID list
 *
 */
final class EmvTransaction$23 implements RecordScanner.AidCallback {

    final EmvTransaction outer;
    private final EMVL2.QPBOCDataV2 data;

    EmvTransaction$23(final EmvTransaction this$0, EMVL2.QPBOCDataV2 data) {
        this.outer = this$0;
        this.data = data;
    }

    /**
     * Builds one AppParam from each AID record and appends it to data; always returns true, for
     * every record.
     */
    @Override
    public final boolean accept(Object o) {
        final AidParameter parameter = (AidParameter) o;
        EMVL2.QPBOCDataV2.AppParam param = new EMVL2.QPBOCDataV2.AppParam();
        param.setAid(parameter.getAID());
        param.setPartSelect(parameter.getPartSelect());
        param.setDdol(outer.getDdol(parameter));
        param.setAppVerNo(parameter.getAppVerNo());
        param.setPercent(parameter.getPercent());
        param.setMaxPercent(parameter.getMaxPercent());
        param.setTac_Default(parameter.getTACDefault());
        param.setTac_Denial(parameter.getTACDenial());
        param.setTac_Online(parameter.getTACOnline());
        // The TDOL is the same fixed bytes for every AID and is not taken from the record.
        param.setTdol(BytesUtil.hexString2Bytes("9F0802"));
        param.setTmType(EmvConfig.getConfiguration().getTmType());
        // Contact limits go through formatLimit and then convertLimit; the contactless and EC
        // limits below go through convertLimit twice.
        param.setLmt(EmvTransaction.convertLimit(EmvTransaction.formatLimit(parameter.getLmt())));
        param.setFloorLmt(EmvTransaction.convertLimit(EmvTransaction.formatLimit(parameter.getFloorLmt())));
        param.setRfLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfLimt())));
        param.setRfCVMLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfCVMLimt())));
        param.setRfFloorLmt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfFloorLmt())));
        param.setEcLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getEcLimt())));
        param.setEcflag(parameter.getEcflag());
        // Only the first byte of the terminal capability array is kept; a null array leaves the
        // field unset, as does a null additional capability.
        if (parameter.getTmCap() != null) {
            param.setTmCap(parameter.getTmCap()[0]);
        }
        if (parameter.getTmCapAd() != null) {
            param.setTmCapAd(parameter.getTmCapAd());
        }
        Log.e("[UnionPayPBOCTransaction]", "startQPBOCSaleInBackground | isQPBOCForceOnline = " + outer.qpbocForceOnline + ", isSupportEC = " + outer.isSupportEC());
        // Either the force-online flag or missing EC support is enough to force the transaction
        // online.
        param.setForceOnline(outer.qpbocForceOnline || !outer.isSupportEC());
        // The 9F66 flag is set only when the transaction asks for it; otherwise it stays unset.
        if (outer.isFlag9F66Needed()) {
            param.setFlagFor9F66(BytesUtil.hexString2Bytes("00004000"));
        }
        data.addAppParam(param);
        return true;
    }
}
