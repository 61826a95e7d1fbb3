/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the EMV L2 kernel. A
 * plain kernel that answers from the stand-in card in the slot (contact) or in the USERCARD
 * field (contactless): it matches the terminal's AID list against the card's applications, keeps
 * the data elements of the terminal and the card, answers the cryptogram requests from the card's
 * setting, the terminal's inputs and the host's response code, checks an offline PIN, runs issuer
 * scripts, runs the quick contactless (qPBOC) flow against the AppParam limits, and hands out the
 * card's transaction log. It does no cryptography: cryptograms and unpredictable numbers are
 * random bytes.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.device.StandInCard;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EMVL2 {
    /** No card in the slot or the field. */
    public static final int ERROR_NO_CARD = 0xE1;
    /** The card does not support what was asked (such as a log it does not keep). */
    public static final int ERROR_NOT_SUPPORTED = 0xE7;
    public static final int ERROR_NO_DATA = 0xE8;

    /** Cryptogram information data (9F27): what the card answered. */
    public static final int CID_TC = 0x40;
    public static final int CID_AAC = 0x00;
    public static final int CID_ARQC = 0x80;
    /** qPBOC results. */
    public static final int QPBOC_ARQC = 201;
    public static final int QPBOC_AAC = 202;
    public static final int QPBOC_TC = 204;
    public static final int QPBOC_NO_APP = 206;
    public static final int QPBOC_NOT_CPU_CARD = 207;
    public static final int QPBOC_AMOUNT_EXCEED_ON_RFLIMIT = 23;

    private static final EMVL2 instance = new EMVL2();
    private static final Random random = new Random();

    private final Map<String, byte[]> data = new HashMap<String, byte[]>();
    private final List<PublicKeyInfo> capKeys = new ArrayList<PublicKeyInfo>();
    private StandInCard.App selected;

    private final List<byte[]> aidList = new ArrayList<byte[]>();
    private final List<Byte> partSelects = new ArrayList<Byte>();
    private final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
    private final StringBuilder kernelLog = new StringBuilder();
    private StandInCard card;
    private final List<StandInCard.App> candidates = new ArrayList<StandInCard.App>();
    private StandInCard.App logApp;

    public static EMVL2 getInstance() {
        return instance;
    }

    private synchronized void log(String line) {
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
        log("kernel kind " + kind);
    }

    public void setKernelOption(int option, int value) {
        options.put(option, value);
    }

    private static StandInCard cardOf(int cardType) {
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

    /** Forgets the data elements and the application of the last transaction. */
    public synchronized void initTransaction() {
        data.clear();
        selected = null;
    }

    public void delAllCAPKey() {
        capKeys.clear();
    }

    public void addCAPKey(PublicKeyInfo key) {
        capKeys.add(key);
        log("CA key " + BytesUtil.bytes2HexString(key.getRid()) + " " + key.getIndex());
    }

    public void setTerminalFixData(TerminalFixData fix) {
        setTLV("9F01", fix.getAquirerID());
        setTLV("9F1A", fix.getCountryCode());
        setTLV("5F2A", fix.getTransactionCurrency());
        setTLV("5F36", new byte[]{fix.getTransactionCurrencyExp()});
        setTLV("9F15", fix.getMerchantCategoryCode());
        setTLV("9F3C", fix.getReferenceCurrency());
        setTLV("9F3D", new byte[]{fix.getReferenceCurrencyExp()});
    }

    public void setTerminalConfiguration(TerminalConfiguration config) {
        setTLV("9F35", new byte[]{config.getTmType()});
        setTLV("9F33", config.getTmCap());
        setTLV("9F40", config.getTmCapAd());
        setTLV("9F39", config.getPOSEntryMode());
    }

    /** A data element of the transaction; a null value is left out. */
    public synchronized void setTLV(String tag, byte[] value) {
        if (value != null) {
            data.put(tag.toUpperCase(), value);
        }
    }

    public synchronized byte[] getTLV(String tag) {
        return data.get(tag.toUpperCase());
    }

    /** Final selection of the candidate at index (1-based). */
    public int selectApp(int index) {
        if (card == null || index < 1 || index > candidates.size()) {
            return ERROR_NO_CARD;
        }
        select(candidates.get(index - 1));
        return 0;
    }

    private void select(StandInCard.App app) {
        selected = app;
        setTLV("4F", app.getAid());
        setTLV("84", app.getAid());
        setTLV("50", app.getLabel());
        setTLV("9F12", app.getPreferredName());
        log("selected " + BytesUtil.bytes2HexString(app.getAid()));
    }

    /** Reads the selected application's data elements and its PIN try counter (9F17). */
    public int readAppData() {
        if (selected == null || card.isCrashed()) {
            return ERROR_NO_CARD;
        }
        for (Map.Entry<String, byte[]> e : selected.getData().entrySet()) {
            setTLV(e.getKey(), e.getValue());
        }
        setTLV("9F17", new byte[]{(byte) selected.getPinTries()});
        log("read application data");
        return 0;
    }

    /** GET DATA: one data element of the selected application. */
    public int readCardData(String tag) {
        byte[] value = selected == null ? null : selected.getData().get(tag);
        if (value == null) {
            return ERROR_NO_DATA;
        }
        setTLV(tag, value);
        return 0;
    }

    /** Checks the offline PIN (its digits as text): 0 when right, else the tries left. */
    public int verifyOfflinePin(byte[] pin) {
        if (selected.getPin() != null && selected.getPinTries() > 0 && selected.getPin().equals(new String(pin))) {
            return 0;
        }
        selected.setPinTries(Math.max(0, selected.getPinTries() - 1));
        setTLV("9F17", new byte[]{(byte) selected.getPinTries()});
        return selected.getPinTries() == 0 ? -1 : selected.getPinTries();
    }

    /**
     * The first cryptogram request: the card's answer, an ARQC instead of a TC when the terminal
     * forces the transaction online.
     */
    public int generateFirstAC(boolean forceOnline) {
        // The TVR starts all clear, and only the merchant-forced-online bit is ever set. A real
        // EMV kernel also sets TVR bits from offline data authentication, cardholder verification
        // and terminal risk management.
        byte[] tvr = new byte[5];
        int cid = selected.getFirstAc();
        if (forceOnline && cid == CID_TC) {
            cid = CID_ARQC;
            tvr[3] |= 0x08;
        }
        setTLV("95", tvr);
        return cryptogram(cid);
    }

    /**
     * The second cryptogram request, from the host's data (8A, 89, 91, scripts 71 and 72). A
     * reached host approves with 8A "00"; an unreached one leaves the card to approve (8A "Y3").
     */
    public int generateSecondAC(boolean hostReached, byte[] hostData) {
        byte[] respCode = hostReached ? null : "Y3".getBytes();
        byte[] results = new byte[0];
        for (Object[] item : parse(hostData)) {
            String tag = (String) item[0];
            byte[] value = (byte[]) item[1];
            if (tag.equals("71") || tag.equals("72")) {
                results = StandInCard.concat(results, runScript(value));
            } else if (hostReached) {
                setTLV(tag, value);
                if (tag.equals("8A")) {
                    respCode = value;
                }
            }
        }
        setTLV("8A", respCode);
        if (results.length > 0) {
            setTLV("DF31", results);
        }
        boolean approved = !hostReached || (respCode != null && new String(respCode).equals("00"));
        return cryptogram(approved ? CID_TC : CID_AAC);
    }

    /** Runs the script's commands (86) on the card; PUT DATA writes a data element. */
    private byte[] runScript(byte[] script) {
        byte[] id = new byte[4];
        for (Object[] item : parse(script)) {
            byte[] cmd = (byte[]) item[1];
            if (item[0].equals("9F18")) {
                id = cmd;
            } else if (item[0].equals("86") && (cmd[1] & 0xFF) == 0xDA && selected != null) {
                String tag = BytesUtil.bytes2HexString(new byte[]{cmd[2], cmd[3]});
                selected.getData().put(tag, Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF)));
                log("script PUT DATA " + tag);
            }
        }
        return StandInCard.concat(new byte[]{0x20}, id);
    }

    /**
     * The quick contactless flow: the first of the card's applications that an AppParam selects,
     * its data read, then the AppParam limits: at or over rfLimt refused; forced online or over
     * rfFloorLmt an ARQC; else the card's answer, where an electronic-cash payment lowers 9F79.
     */
    public int startQPBOC(QPBOCDataV2 qpboc, CardTypeInfo cardInfo) {
        card = cardOf(cardInfo.getCardType());
        if (card == null || card.isCrashed()) {
            return ERROR_NO_CARD;
        }
        if (card.getApps().isEmpty()) {
            return QPBOC_NOT_CPU_CARD;
        }
        QPBOCDataV2.AppParam param = null;
        for (StandInCard.App app : card.getApps()) {
            for (QPBOCDataV2.AppParam p : qpboc.getAppParams()) {
                byte[] aid = p.getAid();
                if (Arrays.equals(aid, app.getAid()) || (p.getPartSelect() == 1 && app.getAid().length > aid.length
                        && Arrays.equals(Arrays.copyOf(app.getAid(), aid.length), aid))) {
                    param = p;
                    break;
                }
            }
            if (param != null) {
                select(app);
                break;
            }
        }
        if (param == null) {
            return QPBOC_NO_APP;
        }
        readAppData();
        long amount = bcd(getTLV("9F02"));
        if (param.getRfLimt() != null && amount >= bcd(param.getRfLimt())) {
            return QPBOC_AMOUNT_EXCEED_ON_RFLIMIT;
        }
        setTLV("95", new byte[5]);
        int cid = selected.getFirstAc();
        byte[] balance = selected.getData().get("9F79");
        if (cid == CID_TC && (param.isForceOnline() || (param.getRfFloorLmt() != null && amount > bcd(param.getRfFloorLmt()))
                || balance == null || bcd(balance) < amount)) {
            cid = CID_ARQC;
        } else if (cid == CID_TC) {
            byte[] left = BytesUtil.hexString2Bytes(String.format("%012d", bcd(balance) - amount));
            selected.getData().put("9F79", left);
            setTLV("9F79", left);
        }
        cryptogram(cid);
        return cid == CID_TC ? QPBOC_TC : cid == CID_AAC ? QPBOC_AAC : QPBOC_ARQC;
    }

    /** The card's answer: its counter (9F36) goes up, and 9F26, 9F27, 9F37, 9B are set. */
    private int cryptogram(int cid) {
        byte[] atc = selected.getData().get("9F36");
        int next = (atc == null ? 0 : ((atc[0] & 0xFF) << 8) | (atc[1] & 0xFF)) + 1;
        atc = new byte[]{(byte) (next >> 8), (byte) next};
        selected.getData().put("9F36", atc);
        byte[] ac = new byte[8];
        byte[] un = new byte[4];
        random.nextBytes(ac);
        random.nextBytes(un);
        setTLV("9F36", atc);
        setTLV("9F26", ac);
        setTLV("9F27", new byte[]{(byte) cid});
        setTLV("9F37", un);
        setTLV("9B", new byte[]{(byte) 0xE8, 0x00});
        log("cryptogram " + Integer.toHexString(cid));
        return cid;
    }

    private static long bcd(byte[] value) {
        String digits = BytesUtil.bytes2HexString(value);
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Top-level BER-TLV items: {tag hex, value}. */
    private static List<Object[]> parse(byte[] raw) {
        List<Object[]> items = new ArrayList<Object[]>();
        int i = 0;
        while (i < raw.length) {
            int start = i;
            if ((raw[i++] & 0x1F) == 0x1F) {
                while ((raw[i++] & 0x80) != 0) {
                }
            }
            String tag = BytesUtil.bytes2HexString(Arrays.copyOfRange(raw, start, i));
            int len = raw[i++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int k = 0; k < count; k++) {
                    len = (len << 8) | (raw[i++] & 0xFF);
                }
            }
            items.add(new Object[]{tag, Arrays.copyOfRange(raw, i, i + len)});
            i += len;
        }
        return items;
    }

    /** The terminal's applications and limits for the quick contactless flow. */
    public static class QPBOCDataV2 {
        private final List<AppParam> appParams = new ArrayList<AppParam>();

        public void addAppParam(AppParam param) {
            appParams.add(param);
        }

        public List<AppParam> getAppParams() {
            return appParams;
        }

        /** One application's parameters; the plain kernel reads back the AID and the limits. */
        public static class AppParam {
            private byte[] aid;
            private byte partSelect;
            private byte[] rfLimt;
            private byte[] rfFloorLmt;
            private boolean forceOnline;
            private final Map<String, Object> others = new HashMap<String, Object>();

            public byte[] getAid() { return aid; }
            public void setAid(byte[] value) { aid = value; }
            public byte getPartSelect() { return partSelect; }
            public void setPartSelect(byte value) { partSelect = value; }
            public byte[] getRfLimt() { return rfLimt; }
            public void setRfLimt(byte[] value) { rfLimt = value; }
            public byte[] getRfFloorLmt() { return rfFloorLmt; }
            public void setRfFloorLmt(byte[] value) { rfFloorLmt = value; }
            public boolean isForceOnline() { return forceOnline; }
            public void setForceOnline(boolean value) { forceOnline = value; }

            public void setDdol(byte[] value) { others.put("ddol", value); }
            public void setAppVerNo(byte[] value) { others.put("appVerNo", value); }
            public void setPercent(byte[] value) { others.put("percent", value); }
            public void setMaxPercent(byte[] value) { others.put("maxPercent", value); }
            public void setTac_Default(byte[] value) { others.put("tacDefault", value); }
            public void setTac_Denial(byte[] value) { others.put("tacDenial", value); }
            public void setTac_Online(byte[] value) { others.put("tacOnline", value); }
            public void setTdol(byte[] value) { others.put("tdol", value); }
            public void setTmType(byte value) { others.put("tmType", value); }
            public void setLmt(byte[] value) { others.put("lmt", value); }
            public void setFloorLmt(byte[] value) { others.put("floorLmt", value); }
            public void setEcLimt(byte[] value) { others.put("ecLimt", value); }
            public void setRfCVMLimt(byte[] value) { others.put("rfCVMLimt", value); }
            public void setEcflag(byte value) { others.put("ecflag", value); }
            public void setTmCap(byte value) { others.put("tmCap", value); }
            public void setTmCapAd(byte[] value) { others.put("tmCapAd", value); }
            public void setFlagFor9F66(byte[] value) { others.put("9F66", value); }
        }
    }
}
