/*
 * Builds the fixed terminal data and the terminal configuration for the EMV kernel from constant
 * values and keeps both in static fields for the getters. After the first call reaches its end,
 * init returns at once, so calling it again cannot change these values. Both getters return null
 * until init has run.
 */
package com.landicorp.pbocengine.impl;

import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.UnsupportedEncodingException;

public final class EmvConfig {
    private static boolean initialized;
    private static TerminalFixData fixData;
    private static TerminalConfiguration config;

    public static void init() {
        if (initialized) {
            return;
        }
        // Byte arrays come from hex strings, so "0156" becomes the two bytes 0x01 0x56.
        fixData = new TerminalFixData();
        //AquirerID 设置收单行标识符
        fixData.setAquirerID(BytesUtil.hexString2Bytes("012345678900"));
        //CountryCode 设置国家代码 0156 （中国代码）
        fixData.setCountryCode(BytesUtil.hexString2Bytes("0156"));
        //TransactionCurrency 设置交易货币代码 0156（人民币代码）
        fixData.setTransactionCurrency(BytesUtil.hexString2Bytes("0156"));
        //MerchantCategoryCode 设置商户类型 5311百货商店
        fixData.setMerchantCategoryCode(BytesUtil.hexString2Bytes("5311"));
        //ReferenceCurrency 设置参考货币代码 0156（人民币代码）
        fixData.setReferenceCurrency(BytesUtil.hexString2Bytes("0156"));
        //ReferenceCurrencyExp 设置参考货币指数 2（十进制小数点右移位数）
        fixData.setReferenceCurrencyExp((byte) 0x02);

        config = new TerminalConfiguration();
        //TmType 设置TerminalType
        config.setTmType((byte) 0x22);
        config.setTmCap(BytesUtil.hexString2Bytes("E0F0C8"));
        byte[] ad = new byte[5];
        ad[0] = 0x6F;
        ad[1] = 0x00;
        ad[2] = (byte) 0xF0;
        ad[3] = (byte) 0xF0;
        ad[4] = 0x01;
        //终端能力附加
        config.setTmCapAd(ad);
        //SupPSESelect 是否支持PSE选择
        config.setSupPSESelect((byte) 0x01);
        //SupAppConfirm 是否支持对选用的应用确认
        config.setSupAppConfirm((byte) 0x01);
        //SupAppDispOrder 是否支持应用显示顺序
        config.setSupAppDispOrder((byte) 0x01);
        //SupMulLang 是否支持多语言
        config.setSupMulLang((byte) 0x00);
        //SupBankCert 设置是否进行发卡行公钥验证
        config.setSupIssCertCheck((byte) 0x01);
        //SupDDOLFlag 设置是否使用默认的DDOL
        config.setSupDDOLFlag((byte) 0x01);
        //SupPinBypass 设置是否允许PIN BYPASS
        config.setSupBypassPIN((byte) 0x01);
        //SupFLoorLmitCheck 设置是否进行最低限额检查
        config.setSupFlrLmtCheck((byte) 0x01);
        //SupRndOnLineSlt 设置是否进行随机选择联机
        config.setSupRndOnlineSlt((byte) 0x01);
        //SupVeloCheck 设置是否进行频度检查
        config.setSupVeloCheck((byte) 0x01);
        //SupTransLog 设置是否支持交易日志
        config.setSupTransLog((byte) 0x01);
        config.setTmRmCheckFlag((byte) 0x01);
        config.setSupTmActionCode((byte) 0x01);
        //SupForceOnLine 设置是否进行强制联机
        config.setSupForceOnline((byte) 0x01);
        //SupForceAccept 设置是否进行强制接收
        config.setSupForceAccept((byte) 0x01);
        //SupAdviceFlag 设置是否使用通知机制
        config.setSupAdvice((byte) 0x01);
        config.setSupIssCertCheck((byte) 0x01);
        //SupCardVoiceRef 设置请求发卡行电话
        config.setSupCardVoiceRef((byte) 0x01);
        //SupBatchCollect 设置是否进行批数据采集
        config.setSupBatchCollect((byte) 0x01);
        //SupOnlineCollect 设置是否进行联机数据采集
        config.setSupOnlineCollect((byte) 0x00);
        //SupTDOL 设置是否使用默认的TDOL
        config.setSupTDOLFlag((byte) 0x01);
        //POSEntryMode 设置POS输入方式
        try {
            // getBytes yields the three character bytes of "025" (0x30 0x32 0x35), not packed
            // digits. If GBK were unsupported, the entry mode would stay unset while init still
            // completes.
            config.setPOSEntryMode(("025").getBytes("GBK"));
        } catch (UnsupportedEncodingException ignored) { }
        // The flag is set only at the end, so a call that threw earlier would rebuild both objects
        // on the next call.
        initialized = true;
    }

    /**
     * Returns the same static object every time, so changes made through it affect every later
     * caller.
     */
    public static TerminalFixData getFixData() {
        return fixData;
    }

    public static TerminalConfiguration getConfiguration() {
        return config;
    }
}
