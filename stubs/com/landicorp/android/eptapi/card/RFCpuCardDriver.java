/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the driver of a
 * contactless CPU card. It answers SELECT and READ RECORD from the stand-in card in the field.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.android.eptapi.exception.RequestException;

public class RFCpuCardDriver extends RFDriver {
    private final String readerName;
    private StandInCard.App selected;

    public RFCpuCardDriver(String readerName) {
        this.readerName = readerName;
    }

    /** The card in this reader's field, or a RequestException when there is none. */
    private StandInCard getCard() throws RequestException {
        StandInCard card = StandInCard.inField(readerName);
        if (card == null || card.isCrashed()) {
            throw new RequestException("no card in the field");
        }
        return card;
    }

    public void halt() throws RequestException {
        selected = null;
    }

    /**
     * One command APDU in, the response data and status word out.
     */
    public byte[] exchangeApdu(byte[] apdu) throws RequestException {
        StandInCard card = getCard();
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4) {
            byte[] name = new byte[apdu[4] & 0xFF];
            System.arraycopy(apdu, 5, name, 0, name.length);
            selected = card.findApp(name);
            return selected == null ? StandInCard.sw(0x6A82) : StandInCard.ok(selected.fci());
        } else if (ins == 0xB2 && selected != null) {
            byte[] record = selected.record((apdu[3] & 0xFF) >> 3, apdu[2] & 0xFF);
            return record == null ? StandInCard.sw(0x6A83) : StandInCard.ok(record);
        }
        // Other instructions, and READ RECORD with nothing selected, get 6D00 here, while the real
        // driver sends every APDU to the card and returns its answer.
        return StandInCard.sw(0x6D00);
    }
}
