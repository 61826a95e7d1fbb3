/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): which card the EMV
 * kernel works on (0 contact, 1 contactless) and its protocol.
 */
package com.landicorp.android.eptapi.emv.data;

public class CardTypeInfo {
    private int cardType;
    private int protocol;

    public int getCardType() { return cardType; }
    public void setCardType(int cardType) { this.cardType = cardType; }
    public void setProtocol(int protocol) { this.protocol = protocol; }
}
