/*
 * Declares the contract for one card transaction: settings for the run, calls that start, drive
 * and stop it, and getters for card data and result TLVs. Prompts reach the caller through the
 * TransactionListener passed to setListener. Each prompt carries a callback object, and the
 * listener answers by calling it. TransactionCallback in this document reuses SelectAppCallback to
 * return a user's choice.
 */
package com.landicorp.pbocengine.impl;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;

import java.util.List;

/**
 * Callbacks and operations for one transaction. Each callback interface carries the user's reply
 * back into the flow.
 */
public interface PBOCTransaction {

    static interface PinCallback {

        void onEnd();

        void onData(byte[] data);
    }

    static interface AmountCallback {

        void run();
    }

    /**
     * One method per possible answer to the certificate confirmation, so the implementer calls
     * exactly one of them.
     */
    static interface CertConfirmCallback {

        void onFirst();

        void onSecond();

        void onThird();
    }

    static interface CardConfirmCallback {

        void run();
    }

    /**
     * select is 1-based. TransactionCallback subtracts 1 before using it as an index.
     */
    static interface SelectAppCallback {

        void accept(int select);
    }

    /**
     * Six of these methods carry a callback for the user's reply. onActionAnalysisResult and
     * onPBOCTransactionFinish carry none and only report a code and text.
     */
    static interface TransactionListener {

        void onSelectApplication(List<CandidateAppInfo> candidateApps, SelectAppCallback callback);

        void onRequireAmount(AmountCallback callback);

        void onConfirmCardInfo(String pan, String cardSN, String expiredDate, CardConfirmCallback callback);

        void onConfirmCertInfo(String certName, String certValue, CertConfirmCallback callback);

        void onCardHolderValidateOnlinePin(PinCallback callback);

        /**
         * Only the offline prompt passes a try count. The online prompt gets just the callback.
         */
        void onCardHolderValidateOfflinePin(int tryCount, PinCallback callback);

        void onActionAnalysisResult(int ret, String field55);

        void onPBOCTransactionFinish(int ret, String msg);
    }

    void setDebugEnabled(boolean enabled);
    void setSupportEC(boolean support);
    void setSupportSM(boolean support);
    void setNeedCDCVM(boolean need);
    void setQPBOCForceOnline(boolean forceOnline);
    void setPBOCForceOnline(boolean forceOnline);
    void setPBOCFirst(boolean pbocFirst);
    void setCardType(int cardType);
    void setTransType(int transType);
    void setAuthAmount(long amount);
    void setProcessCode(String processCode);
    void setMerchantName(String merchantName);
    void setMerchantId(String merchantId);
    void setTerminalId(String terminalId);
    boolean isQPBOCEnabled();
    void setListener(TransactionListener listener);

    int getCardMode();
    void initRfDevice(String deviceName);
    void start();
    void fallback();
    void continueCard();
    void process();
    void start(int cardType);
    boolean abort();
    boolean isRunning();
    /**
     * Besides the int it returns, this takes a StringBuilder as a second output. The caller
     * supplies the builder and reads it after the call.
     */
    int processOnlineResult(byte onlineFlag, String hostTlv, StringBuilder result);

    boolean hasScript();
    String getScriptTlv();
    String getResultTlv();
    String getReversalTlv();
    String getData(String name);
    byte[] getCardBytes(String tag);
    /**
     * Takes several tags in one call and returns a single String for all of them.
     */
    String getTlvList(String[] tags);
    CandidateAppInfo getCandidateAppInfo();
    RFCpuCardDriver getRfCardDriver();
    String getCardOrg();
    String getArqcData();
}
