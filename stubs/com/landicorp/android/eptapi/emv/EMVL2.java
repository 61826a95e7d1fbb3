/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the EMV L2 kernel. A
 * plain kernel that answers from the stand-in card in the slot (contact) or in the USERCARD
 * field (contactless): it matches the terminal's AID list against the card's applications and
 * hands out the card's transaction log. It does no cryptography.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMVL2 {
    /** No card in the slot or the field. */
    public static final int ERROR_NO_CARD = 0xE1;
    /** The card does not support what was asked (such as a log it does not keep). */
    public static final int ERROR_NOT_SUPPORTED = 0xE7;
    public static final int ERROR_NO_DATA = 0xE8;

    private static final EMVL2 instance = new EMVL2();

    private final List<byte[]> aidList = new ArrayList<byte[]>();
    private final List<Byte> partSelects = new ArrayList<Byte>();
    private final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
    private final StringBuilder kernelLog = new StringBuilder();
    private int kernKind;
    protected StandInCard card;
    protected final List<StandInCard.App> candidates = new ArrayList<StandInCard.App>();
    private StandInCard.App logApp;

    public static EMVL2 getInstance() {
        return instance;
    }

    protected synchronized void log(String line) {
        kernelLog.append(line).append('\n');
    }

    public synchronized String getKernelLog() {
        String text = kernelLog.toString();
        kernelLog.setLength(0);
        return text;
    }

    public int delAllTerminalAIDList() {
        aidList.clear();
        partSelects.clear();
        return 0;
    }

    public int setAidListItem(byte[] aid, byte partSelect) {
        aidList.add(aid);
        partSelects.add(partSelect);
        return 0;
    }

    public void setKernKind(int kind) {
        kernKind = kind;
        log("kernel kind " + kind);
    }

    public void setKernelOption(int option, int value) {
        options.put(option, value);
    }

    protected static StandInCard cardOf(int cardType) {
        return cardType == 0 ? StandInCard.inSlot() : StandInCard.inField(StandInCard.DEFAULT_READER);
    }

    /** Whether an entry of the terminal's AID list selects this card AID. */
    private boolean supported(byte[] cardAid) {
        for (int i = 0; i < aidList.size(); i++) {
            byte[] aid = aidList.get(i);
            if (Arrays.equals(aid, cardAid) || (partSelects.get(i) == 1 && cardAid.length > aid.length
                    && Arrays.equals(Arrays.copyOf(cardAid, aid.length), aid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The card's applications that the AID list supports, in the card's priority order.
     */
    public int startAppSelection(CardTypeInfo cardInfo, int flag, List<CandidateAppInfo> candidateList) {
        card = cardOf(cardInfo.getCardType());
        candidates.clear();
        if (card == null || card.isCrashed()) {
            log("app selection: no card");
            return ERROR_NO_CARD;
        }
        for (StandInCard.App app : card.getApps()) {
            if (supported(app.getAid())) {
                candidates.add(app);
                CandidateAppInfo info = new CandidateAppInfo();
                info.setAID(app.getAid());
                info.setAppLabel(app.getLabel());
                info.setAPN(app.getPreferredName());
                info.setIssCTIndexFlag(app.getIssCTIndexFlag());
                candidateList.add(info);
            }
        }
        log("app selection: " + candidates.size() + " candidate(s)");
        return 0;
    }

    private boolean loadLog() {
        Integer option = options.get(5);
        return option != null && option == 1;
    }

    /**
     * The log of the candidate at index (1-based): its SFI, from 9F4D (DF4D for the load log),
     * and the number of records it holds.
     */
    public int startCardLogAppSelection(CardTypeInfo cardInfo, int index, List<CardLogInfo> logs) {
        if (card == null || index < 1 || index > candidates.size()) {
            return ERROR_NO_CARD;
        }
        logApp = candidates.get(index - 1);
        byte[] entry = logApp.getData().get(loadLog() ? "DF4D" : "9F4D");
        if (entry == null) {
            log("card log selection: no log entry");
            return ERROR_NOT_SUPPORTED;
        }
        CardLogInfo info = new CardLogInfo();
        info.setAID(logApp.getAid());
        info.setSFI(entry[0]);
        info.setLogNum(Math.min(entry[1] & 0xFF, records().size()));
        logs.add(info);
        log("card log selection: " + BytesUtil.bytes2HexString(logApp.getAid()));
        return 0;
    }

    private List<byte[]> records() {
        return loadLog() ? logApp.getLoadLog() : logApp.getLog();
    }

    public int getCardLogFormat(BytesBuffer format) {
        byte[] value = logApp == null ? null : logApp.getData().get(loadLog() ? "DF4F" : "9F4F");
        if (value == null) {
            return ERROR_NO_DATA;
        }
        format.setData(value);
        return 0;
    }

    /** Record number (1-based) of the log kept under sfi. */
    public int getRecordData(int record, byte sfi, BytesBuffer data) {
        byte[] entry = logApp == null ? null : logApp.getData().get(loadLog() ? "DF4D" : "9F4D");
        if (entry == null || entry[0] != sfi || record < 1 || record > records().size()) {
            return ERROR_NO_DATA;
        }
        data.setData(records().get(record - 1));
        return 0;
    }
}
