/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): one application that
 * the card and the terminal both support, as the EMV kernel's selection reports it.
 */
package com.landicorp.android.eptapi.emv.data;

public class CandidateAppInfo {
    private byte[] aid = new byte[0];
    private byte[] apn = new byte[0];
    private byte[] appLabel = new byte[0];
    private byte issCTIndexFlag;

    public byte[] getAID() { return aid; }
    public void setAID(byte[] aid) { this.aid = aid; }
    public byte[] getAPN() { return apn; }
    public void setAPN(byte[] apn) { this.apn = apn; }
    public byte[] getAppLabel() { return appLabel; }
    public void setAppLabel(byte[] appLabel) { this.appLabel = appLabel; }
    public byte getIssCTIndexFlag() { return issCTIndexFlag; }
    public void setIssCTIndexFlag(byte issCTIndexFlag) { this.issCTIndexFlag = issCTIndexFlag; }
}
