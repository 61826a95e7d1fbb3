/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): a CA public key as the
 * EMV kernel takes it.
 */
package com.landicorp.android.eptapi.emv.data;

import java.io.Serializable;

public class PublicKeyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte[] rid;
    private byte index;
    private byte[] expiredDate;
    private byte[] mod;
    private byte[] exp;
    private byte[] hash;

    public byte[] getRid() { return rid; }
    public void setRid(byte[] rid) { this.rid = rid; }
    public byte getIndex() { return index; }
    public void setIndex(byte index) { this.index = index; }
    public byte[] getExpiredDate() { return expiredDate; }
    public void setExpiredDate(byte[] expiredDate) { this.expiredDate = expiredDate; }
    public byte[] getMod() { return mod; }
    public void setMod(byte[] mod) { this.mod = mod; }
    /**
     * The exponent and hash can be set but have no getters in this stub, so nothing outside the
     * class reads them.
     */
    public void setExp(byte[] exp) { this.exp = exp; }
    public void setHash(byte[] hash) { this.hash = hash; }
}
