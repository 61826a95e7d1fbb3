/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the terminal's EMV
 * configuration. The plain kernel stand-in reads back the terminal type, capabilities and entry
 * mode; the support flags are kept as they are set.
 */
package com.landicorp.android.eptapi.emv.data;

import java.util.HashMap;
import java.util.Map;

public class TerminalConfiguration {
    private byte tmType;
    private byte[] tmCap;
    private byte[] tmCapAd;
    private byte[] posEntryMode;
    private final Map<String, Byte> flags = new HashMap<String, Byte>();

    public byte getTmType() { return tmType; }
    public void setTmType(byte value) { tmType = value; }
    public byte[] getTmCap() { return tmCap; }
    public void setTmCap(byte[] value) { tmCap = value; }
    public byte[] getTmCapAd() { return tmCapAd; }
    public void setTmCapAd(byte[] value) { tmCapAd = value; }
    public byte[] getPOSEntryMode() { return posEntryMode; }
    public void setPOSEntryMode(byte[] value) { posEntryMode = value; }

    /**
     * In this stub the support flags are only stored in a private map keyed by name, with no
     * getters, so nothing outside the class reads them back.
     */
    public void setSupPSESelect(byte value) { flags.put("PSESelect", value); }
    public void setSupAppConfirm(byte value) { flags.put("AppConfirm", value); }
    public void setSupAppDispOrder(byte value) { flags.put("AppDispOrder", value); }
    public void setSupMulLang(byte value) { flags.put("MulLang", value); }
    public void setSupIssCertCheck(byte value) { flags.put("IssCertCheck", value); }
    public void setSupDDOLFlag(byte value) { flags.put("DDOLFlag", value); }
    public void setSupBypassPIN(byte value) { flags.put("BypassPIN", value); }
    public void setSupFlrLmtCheck(byte value) { flags.put("FlrLmtCheck", value); }
    public void setSupRndOnlineSlt(byte value) { flags.put("RndOnlineSlt", value); }
    public void setSupVeloCheck(byte value) { flags.put("VeloCheck", value); }
    public void setSupTransLog(byte value) { flags.put("TransLog", value); }
    public void setTmRmCheckFlag(byte value) { flags.put("TmRmCheck", value); }
    public void setSupTmActionCode(byte value) { flags.put("TmActionCode", value); }
    public void setSupForceOnline(byte value) { flags.put("ForceOnline", value); }
    public void setSupForceAccept(byte value) { flags.put("ForceAccept", value); }
    public void setSupAdvice(byte value) { flags.put("Advice", value); }
    public void setSupCardVoiceRef(byte value) { flags.put("CardVoiceRef", value); }
    public void setSupBatchCollect(byte value) { flags.put("BatchCollect", value); }
    public void setSupOnlineCollect(byte value) { flags.put("OnlineCollect", value); }
    public void setSupTDOLFlag(byte value) { flags.put("TDOLFlag", value); }
}
