/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the terminal's fixed
 * EMV data, which the kernel hands on as data elements.
 */
package com.landicorp.android.eptapi.emv.data;

public class TerminalFixData {
    private byte[] aquirerID;
    private byte[] countryCode;
    private byte[] transactionCurrency;
    private byte transactionCurrencyExp = 0x02;
    private byte[] merchantCategoryCode;
    private byte[] referenceCurrency;
    private byte referenceCurrencyExp;

    public byte[] getAquirerID() { return aquirerID; }
    public void setAquirerID(byte[] value) { aquirerID = value; }
    public byte[] getCountryCode() { return countryCode; }
    public void setCountryCode(byte[] value) { countryCode = value; }
    public byte[] getTransactionCurrency() { return transactionCurrency; }
    public void setTransactionCurrency(byte[] value) { transactionCurrency = value; }
    public byte getTransactionCurrencyExp() { return transactionCurrencyExp; }
    public void setTransactionCurrencyExp(byte value) { transactionCurrencyExp = value; }
    public byte[] getMerchantCategoryCode() { return merchantCategoryCode; }
    public void setMerchantCategoryCode(byte[] value) { merchantCategoryCode = value; }
    public byte[] getReferenceCurrency() { return referenceCurrency; }
    public void setReferenceCurrency(byte[] value) { referenceCurrency = value; }
    public byte getReferenceCurrencyExp() { return referenceCurrencyExp; }
    public void setReferenceCurrencyExp(byte value) { referenceCurrencyExp = value; }
}
