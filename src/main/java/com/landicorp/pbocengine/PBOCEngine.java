/*
 * Declares the contract of the card and PBOC transaction engine: card detection through checkCard
 * and CheckCardListener, reading through readUPCard, and a transaction started by startPBOC whose
 * PBOCHandler asks the caller for input. Each handler request has an import method with a matching
 * name (amount, application choice, PIN, card and certificate confirmation), and
 * onRequestOnlineProcess pairs with inputOnlineResult, which answers through OnlineResultHandler.
 * Integer constants give transaction types, option and operation codes, and result and error
 * codes, and several of these groups reuse the same numbers.
 */
package com.landicorp.pbocengine;

import android.os.Bundle;

import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;

import java.util.List;

public interface PBOCEngine {

    /* 基本流程 */
    void checkCard(Bundle checkParts, int timeout, final CheckCardListener listener);

    void stopCheckCard();

    void readUPCard(final UPCardListener listener);

    void startPBOC(int trxType, Bundle exParams, PBOCHandler handler);

    void abortPBOC();

    /* 以下方法用于设置AID,PBOC内核会根据此设置判断卡片AID是否被列入参数表,这些设置会影响内核提供的候选卡片的AID */
    boolean updateAID(int operation, String aid);

    boolean updateRID(int operation, String rid);

    /* 以下方法用于向内核导入交易过程中的输入 */
    void importPin(int pinLen, byte[] pin);

    void importAppSelect(int index);

    void importAmount(long amount);

    void importCardConfirmResult(boolean ok);

    void importCertConfirmResult(int result);

    void inputOnlineResult(Bundle onlineResultBundle, OnlineResultHandler handler);

    /* 以下方法用于将后台返回数据传入PBOC内核 */
    void setEMVData(List<String> tlvs);

    String getAppTLVList(String[] tagList);

    /* 以下方法用于获取卡数据 */
    byte[] getCardData(String CardNo);

    /* 以下方法用于获取卡信息 */
    String getPBOCData(String TransData);

    CandidateAppInfo getCandidateAppInfo();

    List<CandidateAppInfo> getCandidateAppList();

    void setDebugShow(byte level);

    interface CheckCardListener {

        void onCardPowerUp();

        void onCardActivate();

        void onTimeout();

        void onCardSwiped(Bundle track);

        void onError(int retCode, String message);

    }

    interface UPCardListener{
        void onRead(Bundle result);

        void onError(int retCode, String message);
    }

    interface PBOCHandler {
        void onSelectApplication(List<String> namelist);

        void onRequestAmount();

        void onConfirmCardInfo(Bundle info);

        void onConfirmCertInfo(String type, String identify);

        void onRequestInputPIN(boolean isOnlinePin, int leftCount);

        void onRequestOnlineProcess(Bundle tlvs);

        void onTransactionResult(int result, Bundle info);
    }

    interface OnlineResultHandler{
        void onProccessResult(int result, Bundle info);
    }

    /**
     * These values follow the same convention as the cardType argument of
     * TransactionCallback.startTransaction, where 0 is contact and 1 is contactless.
     */
    static final int CARD_INSERT = 0;
    static final int CARD_RF = 1;	// 0：有接触IC 1：RF

    /**
     * Transaction types are numbered 1 to 13 and then jump to 20. EC_BALANCE here is an int and
     * shares its name with the String key PBOCData.EC_BALANCE.
     */
    static final int EC_BALANCE = 1;
    static final int TRANSFER = 2;
    static final int EC_LOAD = 3;
    static final int EC_LOAD_U = 4;
    static final int EC_LOAD_CASH = 5;
    static final int EC_LOAD_CASH_VOID = 6;
    static final int PURCHASE = 7;
    static final int Q_PURCHASE = 8;
    static final int CHECK_BALANCE = 9;
    static final int PRE_AUTH = 10;
    static final int SALE_VOID = 11; // 消费撤消
    static final int SIMPLE_PROCESS = 12;
    static final int Q_QUERY = 13;
    static final int EC_QUERY = 20;

    static final int OPTION_CANCEL = 0;
    static final int OPTION_CONFIRM = 1;
    static final int OPTION_NOTMATCH = 2;

    /**
     * Operation codes whose names match the int operation argument of updateAID and updateRID.
     */
    static final int OPER_ADD = 1;
    static final int OPER_REMOVE = 2;
    static final int OPER_CLEAR = 3;

    /**
     * Two error-code sets both start at 1, so MAG_SWIPE_ERROR and ERROR_DETECT_CARD are equal and
     * a code must be read against the callback that reported it.
     */
    static final int MAG_SWIPE_ERROR = 1;
    static final int IC_INSERT_ERROR = 2;
    static final int IC_POWERUP_ERROR = 3;
    static final int RF_PASS_ERROR = 4;
    static final int RF_ACTIVATE_ERROR = 5;
    static final int SERVICE_CRASH = 99;
    static final int REQUEST_EXCEPTION = 100;

    static final int ERROR_DETECT_CARD = 1;
    static final int ERROR_READ_SN = 2;
    static final int ERROR_READ_TRACK = 3;
    static final int ERROR_SERVICE_CRASH = 4;

    /* 以下为pboc结束后的结果码 */
    static final int EMV_EC_QUERY = 8;

    static final int EMV_COMPLETE = 9;
    static final int EMV_ERROR = 11;
    static final int EMV_FALLBACK = 12;
    static final int EMV_DATA_AUTH_FAIL = 13;
    static final int EMV_APP_BLOCKED = 14;
    static final int EMV_NOT_ECCARD = 15;
    static final int EMV_UNSUPPORT_ECCARD = 16;
    static final int EMV_AMOUNT_EXCEED_ON_PURELYEC = 17;
    static final int EMV_SET_PARAM_ERROR = 18;
    static final int EMV_PAN_NOT_MATCH_TRACK2 = 19;
    static final int EMV_CARD_HOLDER_VALIDATE_ERROR = 20;
    static final int EMV_PURELYEC_REJECT = 21;
    static final int EMV_BALANCE_INSUFFICIENT = 22;
    static final int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = 23;
    static final int EMV_CARD_BIN_CHECK_FAIL = 24;
    static final int EMV_CARD_BLOCKED = 25;
    static final int EMV_MULTI_CARD_ERROR = 26;
    static final int EMV_BALANCE_EXCEED = 27;

    static final int EMV_RFCARD_PASS_FAIL = 60;
    static final int EMV_NO_APPLICATION = 61;
    static final int EMV_NO_EC_RECORD = 62;
    static final int EMV_QUERY_EC_ERROR = 63;
    static final int EMV_NOT_FINISHED = 70;

    /**
     * QPBOC_ERROR (203) fills the gap between QPBOC_AAC (202) and QPBOC_TC (204), although it is
     * declared before that group.
     */
    static final int QPBOC_ERROR = 203;

    /* 以下为qpboc结束后的结果码 */
    static final int QPBOC_ARQC = 201;
    static final int QPBOC_AAC = 202;
    static final int QPBOC_TC = 204;
    static final int QPBOC_CONT = 205;
    static final int QPBOC_NO_APP = 206;
    static final int QPBOC_NOT_CPU_CARD = 207;

    /* 以下为联机结果码 */
    static final int AARESULT_TC = 0;
    static final int AARESULT_AAC = 1;
    static final int AARESULT_ARQC = 2;

    /* 以下为联机结束后的结果码，由pboc.inputOnlineResult 返回 */
    static final int ONLINE_RESULT_TC = 0;
    static final int ONLINE_RESULT_AAC = 1;
    static final int ONLINE_RESULT_OFFLINE_TC = 101;
    static final int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = 102;
    static final int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = 103;
    static final int ONLINE_RESULT_NO_SCRIPT = 104;
    static final int ONLINE_RESULT_TOO_MANY_SCRIPT = 105;
    static final int ONLINE_RESULT_TERMINATE = 106;
    static final int ONLINE_RESULT_ERROR = 107;

}
