/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): where an application
 * keeps its transaction log (SFI and number of records).
 */
package com.landicorp.android.eptapi.emv.data;

import java.io.Serializable;

public class CardLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] aid = new byte[0];
    private byte sfi;
    private int logNum;

    public byte[] getAID() { return aid; }
    public void setAID(byte[] aid) { this.aid = aid; }
    public byte getSFI() { return sfi; }
    public void setSFI(byte sfi) { this.sfi = sfi; }
    public int getLogNum() { return logNum; }
    public void setLogNum(int logNum) { this.logNum = logNum; }
}
