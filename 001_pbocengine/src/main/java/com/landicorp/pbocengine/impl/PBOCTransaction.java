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

    static interface TransactionListener {

        void startWith(AmountCallback callback);

        void notifyError(int errorCode, String message);

        void startRequest(PinCallback callback);

        void startRequestWithCode(int code, PinCallback callback);

        void notifyStatus(int status, String message);

        void confirmAppInfo(String amount, String currency, CertConfirmCallback callback);

        void confirmCardInfo(String cardNo, String date, String time, CardConfirmCallback callback);

        void selectCandidate(List<CandidateAppInfo> appList, SelectAppCallback callback);
    }

    boolean isTransactionOver();
    void abortTransaction();
    void startReading();
    void stopReading();

    boolean hasCard();
    String getCardInfo();
    boolean isCancelled();
    boolean isReady();
    void clearDisplay();
    void displayText(String text);
    void showError(int errorCode);
    void showLine(String line);

    String buildTlvRequest(String[] tags);
    void playVoice(String voiceFile);
    void setTimeout(int timeout);
    void setPinRequired(boolean required);
    void setForceAccept(boolean required);
    void setOnline(boolean online);
    /**
     * The parameter name is spelled as it stands. Java callers are not affected by it.
     */
    void setCardPresent(boolean presnet);
    void printLine(String text);
    void setSwipeEnabled(boolean enabled);

    String getLastError();
    void setListener(TransactionListener listener);
    CandidateAppInfo getSelectedApp();
    void setAmount(long amount);
    byte[] getTagBytes(String tagsHex);
    void setConfirmed(boolean confirmed);
    int getAppCount();
    RFCpuCardDriver getRfDriver();
    String getTrack1();
    void setMessage(String message);
    String getCardholderName();
    String getSerial();
    void setResultCode(int code);
    String lookupTag(String tagsHex);
    int readField(byte mode, String encoded, StringBuilder rawData);
    byte[] getTagValue(String encodedTag);
}
