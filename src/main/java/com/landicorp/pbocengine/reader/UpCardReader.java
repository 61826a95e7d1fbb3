/*
 * Reads a contactless card through an RFCpuCardDriver. It selects the application of UNIONPAY_RID,
 * then reads records SFI by SFI and gathers every item inside their 70 templates into one
 * TLVDataList. From that list it derives the PAN, track 2, card sequence number and expiry.
 * Results go to the abstract callbacks onDataRead, onReadError or onServiceCrash, which subclasses
 * implement.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.util.Arrays;

/**
 * 银联卡读卡类：在已激活的非接卡上选择银联应用（A000000333），读取其记录。
 */
public abstract class UpCardReader {

    private static final String UNIONPAY_RID = "A000000333";
    private final RFCpuCardDriver driver;

    public UpCardReader(RFCpuCardDriver driver) {
        this.driver = driver;
    }

    /**
     * 读卡，结果通过 onDataRead、onReadError 或 onServiceCrash 返回
     */
    public final void read() {
        try {
            byte[] rid = ByteUtil.hexString2Bytes(UNIONPAY_RID);
            // This is a SELECT by name: five header bytes, the five RID bytes and a final Le byte
            // left at zero, eleven bytes in all.
            byte[] select = new byte[6 + rid.length];
            System.arraycopy(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) rid.length}, 0, select, 0, 5);
            System.arraycopy(rid, 0, select, 5, rid.length);
            if (!isSuccess(driver.exchangeApdu(select))) {
                onReadError(PBOCEngine.ERROR_DETECT_CARD, "未找到银联应用");
                return;
            }

            // 逐个SFI读取记录，直到卡片返回错误
            TLVDataList list = new TLVDataList();
            for (int sfi = 1; sfi <= 10; sfi++) {
                for (int record = 1; record <= 16; record++) {
                    /**
                     * P2 puts the SFI in the top five bits with 4 meaning the record number is in
                     * P1; SFI 1 gives 0x0C and SFI 10 gives 0x54.
                     */
                    byte[] apdu = {0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00};
                    byte[] response = driver.exchangeApdu(apdu);
                    if (!isSuccess(response)) {
                        // The first failing record ends that SFI, and the loop goes on with the
                        // next one.
                        break;
                    }
                    /**
                     * The last two bytes are the status word, so they are cut off before parsing.
                     */
                    TLVData template = TLVDataList.fromBinary(ByteUtil.bytes2HexString(
                            Arrays.copyOf(response, response.length - 2))).getTLV("70");
                    if (template != null) {
                        TLVDataList items = TLVDataList.fromBinary(ByteUtil.bytes2HexString(template.getBytesValue()));
                        for (int i = 0; i < items.size(); i++) {
                            list.addTLV(items.getTLV(i));
                        }
                    }
                }
            }

            // Where a tag appears in several records, getTLV returns the first one read.
            TLVData pan = list.getTLV("5A");
            TLVData track2 = list.getTLV("57");
            TLVData cardSn = list.getTLV("5F34");
            TLVData expiry = list.getTLV("5F24");
            // The sequence number is checked first, so a card missing both it and the PAN reports
            // ERROR_READ_SN.
            if (cardSn == null) {
                onReadError(PBOCEngine.ERROR_READ_SN, "读取卡序列号失败");
                return;
            }
            if (pan == null || track2 == null) {
                onReadError(PBOCEngine.ERROR_READ_TRACK, "读取磁道数据失败");
                return;
            }
            // A 5F24 of 251231 gives 2512, its first four hex digits.
            String expiredDate = expiry == null ? "" : ByteUtil.bytes2HexString(expiry.getBytesValue()).substring(0, 4);
            // Track 2 of 6212345678901234D25122201234567890F becomes
            // 6212345678901234=25122201234567890 once the F is dropped and D is turned into =;
            // track 3 is always empty.
            onDataRead(ByteUtil.trimPadding(ByteUtil.bytes2HexString(pan.getBytesValue())),
                    ByteUtil.trimPadding(ByteUtil.bytes2HexString(track2.getBytesValue())).replace('D', '='),
                    "", cardSn.getBytesValue(), expiredDate, list);
        } catch (RequestException e) {
            e.printStackTrace();
            onServiceCrash();
        }
    }

    private static boolean isSuccess(byte[] response) {
        int n = response.length;
        return n >= 2 && response[n - 2] == (byte) 0x90 && response[n - 1] == 0x00;
    }

    protected abstract void onDataRead(String pan, String track2, String track3, byte[] cardSN,
                                       String expiredDate, TLVDataList list);

    protected abstract void onReadError(int error, String message);

    protected abstract void onServiceCrash();
}
