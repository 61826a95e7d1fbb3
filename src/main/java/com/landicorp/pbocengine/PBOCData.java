/*
 * Constant String keys for card and PBOC transaction data items, where each constant's value is
 * identical to its own name.
 */
package com.landicorp.pbocengine;

/**
 * PBOC交易相关数据
 */
public interface PBOCData {

    String PAN = "PAN";
    String TRACK1 = "TRACK1";
    String TRACK2 = "TRACK2";
    String TRACK3 = "TRACK3";
    String SERVICE_CODE = "SERVICE_CODE";
    String EXPIRED_DATE = "EXPIRED_DATE";
    String CARD_SN = "CARD_SN";
    String CARD_ORG = "CARD_ORG";
    String DATE = "DATE";
    String TIME = "TIME";
    String CARD_HOLDER_NAME = "CARD_HOLDER_NAME";
    String UPCARD_TLVDATA = "UPCARD_TLVDATA";      //银联卡数据 格式为tlv
    /**
     * A class implementing both this interface and PBOCEngine inherits two EC_BALANCE fields, a
     * String here and an int there, so an unqualified EC_BALANCE in that class does not compile.
     */
    String EC_BALANCE = "EC_BALANCE";       //电子现金余额
    String EC_CURRENCY = "EC_CURRENCY";     //电子现金币种
    String SEC_EC_BALANCE = "SEC_EC_BALANCE";
    String SEC_EC_CURRENCY = "SEC_EC_CURRENCY";
    String ARQC_TLV = "ARQC_TLV";
    String RESULT_TLV = "RESULT_TLV";       //联机返回数据 格式为TLV
    String REVERSAL_TLV = "REVERSAL_TLV";   //联机冲正数据 格式为TLV
    String SCRIPT_TLV = "SCRIPT_TLV";       //脚本执行结果 格式为TLV
    String EC_COUNT = "EC_COUNT";
    String EC_RECORDS = "EC_RECORDS";
    String PBOC_RESULT = "PBOC_RESULT";
    String PBOC_ERROR = "PBOC_ERROR";
}
