/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi), stand-in only: the way a
 * test or the example puts a card in front of the terminal. A card has a magnetic stripe (three
 * tracks), a chip (ATR), a contactless type code and its EMV applications. The readers, drivers
 * and the kernel stand-in answer from it; answers come on the main looper, as on the device.
 */
package com.landicorp.android.eptapi.device;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInCard {
    public static final String DEFAULT_READER = "USERCARD";

    private static StandInCard swiped;
    private static StandInCard slot;
    private static final Map<String, StandInCard> fields = new LinkedHashMap<String, StandInCard>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private String[] tracks;
    private byte[] atr;
    private int rfType;
    private int failCode;
    private boolean crashed;
    private int activateError;
    private boolean unsupported;
    private final List<App> apps = new ArrayList<App>();

    public StandInCard tracks(String track1, String track2, String track3) {
        this.tracks = new String[]{track1, track2, track3};
        return this;
    }

    public StandInCard atr(String atrHex) {
        this.atr = hex(atrHex);
        return this;
    }

    public StandInCard rfType(int type) {
        this.rfType = type;
        return this;
    }

    public StandInCard addApp(App app) {
        apps.add(app);
        return this;
    }

    /** The reader that sees this card fails with its own code (onFail). */
    public StandInCard failWith(int code) {
        this.failCode = code;
        return this;
    }

    /** The device service crashes while it handles this card. */
    public StandInCard crash() {
        this.crashed = true;
        return this;
    }

    /** Contactless activation fails: with an error code, or as an unsupported card. */
    public StandInCard failActivation(int code, boolean unsupported) {
        this.activateError = code;
        this.unsupported = unsupported;
        return this;
    }

    public static void swipe(StandInCard card) {
        swiped = card;
        MagCardReader.getInstance().answer();
    }

    public static void insert(StandInCard card) {
        slot = card;
        InsertCardReader.getInstance().answer();
    }

    public static void tap(StandInCard card) {
        fields.put(DEFAULT_READER, card);
        RFCardReader.getInstance().answer();
    }

    /** Takes every card away: from the stripe reader, the slot and the fields. */
    public static void takeAway() {
        swiped = null;
        slot = null;
        fields.clear();
    }

    static StandInCard takeSwiped() {
        StandInCard card = swiped;
        swiped = null;
        return card;
    }

    public static StandInCard inSlot() {
        return slot;
    }

    public static StandInCard inField(String readerName) {
        return fields.get(readerName);
    }

    public static void post(Runnable task) {
        main.post(task);
    }

    public String[] getTracks() { return tracks; }
    public byte[] getAtr() { return atr; }
    public int getRfType() { return rfType; }
    public int getFailCode() { return failCode; }
    public boolean isCrashed() { return crashed; }
    int getActivateError() { return activateError; }
    boolean isUnsupported() { return unsupported; }
    public List<App> getApps() { return apps; }

    /** The first application whose AID starts with the name (selection by AID or prefix). */
    public App findApp(byte[] name) {
        for (App app : apps) {
            if (app.aid.length >= name.length && Arrays.equals(Arrays.copyOf(app.aid, name.length), name)) {
                return app;
            }
        }
        return null;
    }

    /**
     * One EMV application on the card: its AID, names, data elements, logs, its answer to the
     * first cryptogram request and its offline PIN.
     */
    public static final class App {
        public static final int TC = 0x40;
        public static final int AAC = 0x00;
        public static final int ARQC = 0x80;

        final byte[] aid;
        private byte[] label = new byte[0];
        private byte[] preferredName = new byte[0];
        private byte issCTIndexFlag;
        private final Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
        private final List<byte[]> log = new ArrayList<byte[]>();
        private final List<byte[]> loadLog = new ArrayList<byte[]>();
        private int firstAc = ARQC;
        private String pin;
        private int pinTries = 3;

        public App(String aidHex) {
            this.aid = hex(aidHex);
        }

        public App label(String text) {
            this.label = gbk(text);
            return this;
        }

        public App preferredName(String text, int issuerCodeTableFlag) {
            this.preferredName = gbk(text);
            this.issCTIndexFlag = (byte) issuerCodeTableFlag;
            return this;
        }

        /** A data element: tag and value in hex. */
        public App put(String tag, String valueHex) {
            data.put(tag.toUpperCase(), hex(valueHex));
            return this;
        }

        /** A record of the transaction log (format 9F4F, entry 9F4D), values only, in hex. */
        public App log(String recordHex) {
            log.add(hex(recordHex));
            return this;
        }

        /** A record of the load log (format DF4F, entry DF4D): 14 bytes of AD data, then values. */
        public App loadLog(String recordHex) {
            loadLog.add(hex(recordHex));
            return this;
        }

        /** The cryptogram the card answers to the first request: TC, AAC or ARQC. */
        public App firstAc(int cid) {
            this.firstAc = cid;
            return this;
        }

        public App pin(String pin, int tries) {
            this.pin = pin;
            this.pinTries = tries;
            return this;
        }

        public byte[] getAid() { return aid; }
        public byte[] getLabel() { return label; }
        public byte[] getPreferredName() { return preferredName; }
        public byte getIssCTIndexFlag() { return issCTIndexFlag; }
        public Map<String, byte[]> getData() { return data; }
        public List<byte[]> getLog() { return log; }
        public List<byte[]> getLoadLog() { return loadLog; }
        public int getFirstAc() { return firstAc; }
        public String getPin() { return pin; }
        public int getPinTries() { return pinTries; }
        public void setPinTries(int tries) { this.pinTries = tries; }

        /** The answer to SELECT: 6F with 84 (the AID) and A5 (label and preferred name). */
        public byte[] fci() {
            byte[] a5 = concat(tlv("50", label), tlv("9F12", preferredName));
            return tlv("6F", concat(tlv("84", aid), tlv("A5", a5)));
        }

        /** Record 1 of SFI 1 holds every data element in a 70 template; no other record exists. */
        public byte[] record(int sfi, int number) {
            if (sfi != 1 || number != 1) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> e : data.entrySet()) {
                byte[] item = tlv(e.getKey(), e.getValue());
                out.write(item, 0, item.length);
            }
            return tlv("70", out.toByteArray());
        }
    }

    public static byte[] tlv(String tag, byte[] value) {
        byte[] t = hex(tag);
        byte[] len = value.length < 0x80 ? new byte[]{(byte) value.length}
                : value.length <= 0xFF ? new byte[]{(byte) 0x81, (byte) value.length}
                : new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        return concat(concat(t, len), value);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] ok(byte[] data) {
        return concat(data, sw(0x9000));
    }

    public static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] hex(String text) {
        return com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes(text);
    }

    static byte[] gbk(String text) {
        return text.getBytes(java.nio.charset.Charset.forName("GBK"));
    }
}
