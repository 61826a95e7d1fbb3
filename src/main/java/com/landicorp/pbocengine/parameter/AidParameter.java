/*
 * Holds the terminal parameter set for one application identifier as single bytes, byte arrays and
 * one int count, with a getter and a setter for each. No value is checked or converted: setters
 * keep the caller's reference and getters return that same reference, so the bytes pass through
 * unchanged to whatever code reads them. Instances can be serialized, and clone copies only the
 * field slots, leaving every byte array shared with the original.
 */
package com.landicorp.pbocengine.parameter;

import java.io.Serializable;

public class AidParameter implements Serializable,Cloneable {

    /**
     * Fixed at 1 so that streams written before a field change still match this class. Changing
     * the value makes older serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    
    /**
     * 应用标识 9F06| AID
     */
    private byte[] aid;

    /**
     * 部分匹配选择
     */
    private byte partSelect;

    /**
     * ddol 9F49
     */
    private byte[] ddol;

    /**
     * 终端类型
     */
    private byte tmType;

    /**
     * 终端性能 9F33 终端支持的功能 R
     */
    private byte[] tmCap;


    /**
     * Additional Terminal Capabilities 9F40 终端支持的ecl扩展功能 现金返现功能
     */
    private byte[] tmCapAd;

    /**
     * 应用版本号
     */
    private byte[] appVerNo;


    /**
     * ec 联机交易上线限额
     */
    private byte[] lmt;
    /**
     * ec 百分比阈值
     */
    private byte[] percent;
    /**
     * ec 目标百分比
     */
    private byte[] maxPercent;


    /**
     * tac denial
     */
    private byte[] tac_Denial;

    /**
     * tac online
     */
    private byte[] tac_Online;
    /**
     * tac default
     */
    private byte[] tac_Default;

    /**
     * floor limit
     */
    private byte[] floorLmt;

    /**
     * ecflag
     */
    private byte ecflag;

    /**
     * ec交易上限
     */
    private byte[] ecLimt;

    /**
     * 快速支付floor
     */
    private byte[] rfFloorLmt;

    /**
     * 快速免密限额
     */
    private byte[] rfLimt;

    /**
     * 快速免签限额
     */
    private byte[] rfCVMLimt;

    /**
     * 数组长度
     */
    private int ecMidMum;

    /**
     * EC授权限额
     */
    private byte[] ecMidList;

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object and any
     * clone made from it.
     */
    public byte[] getAID() {
        return aid;
    }

    /**
     * Keeps the given array by reference; later changes the caller makes to it show up here. Null
     * is accepted and stored as is.
     */
    public void setAID(byte[] value) {
        this.aid = value;
    }

    public byte getPartSelect() {
        return partSelect;
    }

    public void setPartSelect(byte value) {
        this.partSelect = value;
    }

    public byte[] getDDOL() {
        return ddol;
    }

    public void setDDOL(byte[] value) {
        this.ddol = value;
    }

    public byte getTmType() {
        return tmType;
    }

    public void setTmType(byte value) {
        this.tmType = value;
    }

    public byte[] getTmCap() {
        return tmCap;
    }

    public void setTmCap(byte[] value) {
        this.tmCap = value;
    }

    public byte[] getTmCapAd() {
        return tmCapAd;
    }

    public void setTmCapAd(byte[] value) {
        this.tmCapAd = value;
    }

    public byte[] getAppVerNo() {
        return appVerNo;
    }

    public void setAppVerNo(byte[] value) {
        this.appVerNo = value;
    }

    public byte[] getLmt() {
        return lmt;
    }

    public void setLmt(byte[] value) {
        this.lmt = value;
    }

    public byte[] getPercent() {
        return percent;
    }

    public void setPercent(byte[] value) {
        this.percent = value;
    }

    public byte[] getMaxPercent() {
        return maxPercent;
    }

    public void setMaxPercent(byte[] value) {
        this.maxPercent = value;
    }

    public byte[] getTACDenial() {
        return tac_Denial;
    }

    public void setTACDenial(byte[] value) {
        this.tac_Denial = value;
    }

    public byte[] getTACOnline() {
        return tac_Online;
    }

    public void setTACOnline(byte[] value) {
        this.tac_Online = value;
    }

    public byte[] getTACDefault() {
        return tac_Default;
    }

    public void setTACDefault(byte[] value) {
        this.tac_Default = value;
    }

    public byte[] getFloorLmt() {
        return floorLmt;
    }

    public void setFloorLmt(byte[] value) {
        this.floorLmt = value;
    }

    public byte getEcflag() {
        return ecflag;
    }

    public void setEcflag(byte value) {
        this.ecflag = value;
    }

    public byte[] getEcLimt() {
        return ecLimt;
    }

    public void setEcLimt(byte[] value) {
        this.ecLimt = value;
    }

    public byte[] getRfFloorLmt() {
        return rfFloorLmt;
    }

    public void setRfFloorLmt(byte[] value) {
        this.rfFloorLmt = value;
    }

    public byte[] getRfLimt() {
        return rfLimt;
    }

    public void setRfLimt(byte[] value) {
        this.rfLimt = value;
    }

    public byte[] getRfCVMLimt() {
        return rfCVMLimt;
    }

    public void setRfCVMLimt(byte[] value) {
        this.rfCVMLimt = value;
    }

    /**
     * Kept apart from ecMidList; nothing here ties this count to that array's length, so callers
     * must set both consistently.
     */
    public int getEcMidMum() {
        return ecMidMum;
    }

    public void setEcMidMum(int value) {
        this.ecMidMum = value;
    }

    /**
     * The same reference rules as the other array getters apply: the returned array is the live
     * field.
     */
    public byte[] getEcMidList() {
        return ecMidList;
    }

    public void setEcMidList(byte[] value) {
        this.ecMidList = value;
    }

    /**
     * Field-by-field copy from Object.clone: the byte, byte and int fields are independent in the
     * copy, but each byte array is the same instance in both objects. A caller that needs an
     * independent copy must replace the arrays through the setters.
     */
    @Override
    public AidParameter clone() {
        try {
            // The cast holds because Object.clone returns an object of the runtime class, which is
            // AidParameter or a subclass.
            return (AidParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            // On this path the method returns null instead of throwing, so callers receive null
            // rather than a copy.
            e.printStackTrace();
            return null;
        }
    }
}
