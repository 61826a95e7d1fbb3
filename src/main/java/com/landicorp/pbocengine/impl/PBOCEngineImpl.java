/*
 * Runs a card payment session for a caller. checkCard finds a swiped, inserted or tapped card.
 * startPBOC builds and configures an EmvTransaction, and that transaction reports back through the
 * TransactionListener methods here, which pass each step to the caller's PBOCHandler. When the
 * transaction needs input (application choice, amount, card or certificate confirmation, PIN), the
 * engine stores the continuation callback in a field and asks the handler; the matching import
 * method later runs that callback once and clears it. Online host replies come back through
 * inputOnlineResult, terminal and merchant data from setEMVData feed later transactions, and a
 * one-second main-thread timer guards the contactless path until a PIN request or the
 * transaction's finish stops it.
 */
package com.landicorp.pbocengine.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.model.LogLevel;
import com.landicorp.pbocengine.model.SwipedCardData;
import com.landicorp.pbocengine.reader.CardDataUtil;
import com.landicorp.pbocengine.reader.CardReader;
import com.landicorp.pbocengine.reader.UpCardReader;
import com.landicorp.pbocengine.parameter.PBOCParameterManager;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as both the caller-facing engine and the listener of its own transaction, so one instance
 * holds both sides of the exchange. Its fields are read and written without synchronization.
 */
public final class PBOCEngineImpl implements PBOCEngine, PBOCTransaction.TransactionListener {

    private static final String LOG_TAG = "[PBOCEngineImpl]";

    /**
     * Copied into each transaction that startPBOC creates. setDebugShow sets it from bit 0x80 of
     * its format byte.
     */
    private boolean debugEnabled;
    /**
     * Gates every log and logInfo call, and setDebugShow sets it from bit 0x01. The direct Log.d
     * calls in setEMVData, startRfAction and stopRfAction ignore it.
     */
    private boolean verboseLog;
    /**
     * Contactless device name saved by checkCard, with "USERCARD" as the default, and passed to
     * initRfDevice in startPBOC. It stays null until checkCard has run once.
     */
    private String deviceName;

    /**
     * Fallback merchant data captured by setEMVData from tags 9F16, 9F4E and 9F1C. startPBOC uses
     * each value only when its bundle leaves the matching key empty.
     */
    private String merchantId;
    private String merchantName;
    private String terminalId;

    /**
     * Current transaction. Each non-query startPBOC replaces it and abortPBOC sets it to null.
     * importAmount, getCardData, getPBOCData and the listener methods dereference it directly, so
     * they need a started transaction.
     */
    private PBOCTransaction transaction;
    /**
     * Gathers the candidates reported by onSelectApplication and is cleared only at the start of
     * startPBOC. getCandidateAppList hands out this same list object.
     */
    private List<CandidateAppInfo> candidateAppList = new ArrayList<>();

    /**
     * Caller's handler for the current session, replaced on every startPBOC. The listener methods,
     * the timer and logReader all report through it.
     */
    private PBOCHandler handler;
    /**
     * Shared reader used by checkCard and stopCheckCard.
     */
    private CardReader cardReader = CardReader.getInstance();
    /**
     * Driver saved by checkCard when a contactless card is activated. getRfDriver prefers it, and
     * startRfAction and stopRfAction halt it.
     */
    private RFCpuCardDriver rfCardDriver;
    /**
     * Posts the contactless timeout onto the main thread's looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from startRfAction until stopRfAction clears it, even after it has fired.
     * stopRfAction does nothing while it is null.
     */
    private Runnable rfActionRunnable;

    /**
     * Pending continuations. Each is stored when the transaction asks for input, then run once and
     * set to null by the matching import method. While a field is null, its import method only
     * logs.
     */
    private PBOCTransaction.SelectAppCallback selectAppCallback;
    private PBOCTransaction.AmountCallback amountCallback;
    private PBOCTransaction.CardConfirmCallback cardConfirmCallback;
    private PBOCTransaction.PinCallback pinCallback;
    private PBOCTransaction.CertConfirmCallback certCallback;

    // 查询交易日志
    private TransactionCallback logReader = new TransactionCallback() {
        // Shares selectAppCallback with the EMV flow, so importAppSelect answers application
        // prompts from a log query too.
        @Override
        protected void promptChoice(List<String> apps, PBOCTransaction.SelectAppCallback callback) {
            selectAppCallback = callback;
            handler.onSelectApplication(apps);
        }

        @Override
        protected void onNoCandidates() {
            // Reports result 61 with a "no card application" message when the card offers nothing
            // to select.
            Bundle intent = new Bundle();
            intent.putInt("PBOC_RESULT", 61);
            intent.putString("PBOC_ERROR", "无卡片应用");
            handler.onTransactionResult(61, intent);
        }

        @Override
        protected void onTransactionEnd() {
            // Reports result 62 with a "no transaction log" message.
            Bundle intent = new Bundle();
            intent.putInt("PBOC_RESULT", 62);
            intent.putString("PBOC_ERROR", "无交易日志");
            handler.onTransactionResult(62, intent);
        }

        @Override
        protected void onError(int error) {
            // Every failure is reported as result 63. Only the message depends on the error code.
            Bundle intent = new Bundle();
            intent.putInt("PBOC_RESULT", 63);
            // Error 231 gets a fixed "card not supported" message. Any other code is printed as
            // upper-case hex, so error 26 becomes "查询失败，错误码[1A]".
            if (error == 231) {
                intent.putString("PBOC_ERROR", "该卡片不支持");
            } else {
                intent.putString("PBOC_ERROR", String.format("查询失败，错误码[%02X]", error));
            }
            handler.onTransactionResult(63, intent);
        }

        @Override
        protected void onRecords(List<TLVDataList> records) {
            // Each record becomes one hex string made of its TLVs' raw bytes placed back to back,
            // in record order. An empty list gives EC_COUNT 0 and an empty array, reported under
            // result 8.
            String[] recordData = new String[records.size()];
            for (int i = 0; i < records.size(); i++) {
                StringBuilder sb = new StringBuilder();
                TLVDataList record = records.get(i);
                for (int j = 0; j < record.size(); j++) {
                    sb.append(ByteUtil.bytes2HexString(record.getTLV(j).getRawData()));
                }
                recordData[i] = sb.toString();
            }
            Bundle intent = new Bundle();
            intent.putInt("EC_COUNT", records.size());
            intent.putStringArray("EC_RECORDS", recordData);
            handler.onTransactionResult(8, intent);
        }
    };


    /**
     * Initialises EmvConfig up front so setEMVData can read its fix data and configuration later.
     */
    public PBOCEngineImpl() {
        EmvConfig.init();
    }

    /**
     * 寻卡方法，返回寻卡到时
     */
    @Override
    public void checkCard(Bundle option, int timeout, CheckCardListener listener) {
        // Checks the listener before anything else, so no search starts without one.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Saves the device name now because startPBOC needs it later to initialise the contactless
        // device.
        deviceName = option.getString("rfDeviceName", "USERCARD");

        logInfo("-------------check card timeout(" + timeout + ")#deivceName[" + deviceName + "]------------");
        // The reader calls back exactly one of these methods for whichever interface detects a
        // card, fails or times out. Each method turns that event into a single listener call.
        cardReader.searchCards(option, timeout, new CardReader.CardReadListener() {
            @Override
            public void onMagCard(SwipedCardData data) {
                // Copies the six track-derived fields into a bundle under fixed upper-case keys;
                // nothing else from the swipe reaches the caller.
                log(LogLevel.GREEN, "-------------onCardSwiped------------");
                log(LogLevel.GREEN, "PAN = " + data.getPan());
                log(LogLevel.GREEN, "TRACK1 = " + data.getTrack1());
                log(LogLevel.GREEN, "TRACK2 = " + data.getTrack2());
                log(LogLevel.GREEN, "TRACK3 = " + data.getTrack3());
                log(LogLevel.GREEN, "SERVICE_CODE = " + data.getServiceCode());
                log(LogLevel.GREEN, "EXPIRED_DATE = " + data.getExpiredDate());

                Bundle bundle = new Bundle();
                bundle.putString("PAN", data.getPan());
                bundle.putString("TRACK1", data.getTrack1());
                bundle.putString("TRACK2", data.getTrack2());
                bundle.putString("TRACK3", data.getTrack3());
                bundle.putString("SERVICE_CODE", data.getServiceCode());
                bundle.putString("EXPIRED_DATE", data.getExpiredDate());
                listener.onCardSwiped(bundle);
            }

            @Override
            public void onIcCard(int slot, byte[] atr) {
                // Only signals power-up; the slot and ATR are logged but not passed to the
                // listener.
                log(LogLevel.GREEN, "-------------onCardPowerUp------------");
                log(LogLevel.GREEN, "protocol = " + slot + ", atr = "
                        + ByteUtil.bytes2HexString(atr));
                listener.onCardPowerUp();
            }

            @Override
            public void onRfCard(RFDriver rfDriver) {
                log(LogLevel.GREEN, "-------------onCardActivate------------");
                // Keeps the driver as a CPU card driver so that readUPCard and startRfAction can
                // reuse it after the search ends.
                rfCardDriver = (RFCpuCardDriver) rfDriver;
                listener.onCardActivate();
            }

            @Override
            public void onMagError(int error, String message) {
                // Magnetic, contact and contactless failures all reach the same listener.onError
                // with the reader's code and message unchanged.
                log(LogLevel.RED, "-------------onMagCardFail-----------");
                logInfo("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onIcError(int error, String message) {
                log(LogLevel.RED, "-------------onICCardFail------------");
                logInfo("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onRfError(int error, String message) {
                log(LogLevel.RED, "-------------onRFCardFail------------");
                logInfo("error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            public void onTimeout() {
                log(LogLevel.RED, "-------------onCheckCardTimeout------------");
                listener.onTimeout();
            }
        });
    }

    /**
     * 主动结束寻卡
     */
    @Override
    public void stopCheckCard() {
        logInfo("------------------stop check card------------------");
        // Delegates to the shared reader; no card state held here is reset.
        cardReader.stop();
    }

    /**
     * 启动PBOC流程
     *
     * @param transType 交易类型
     * @param intent    BUNDLE数据
     */
    @Override
    public void startPBOC(int transType, Bundle intent, PBOCHandler pbocHandler) {
        // Validates the handler before touching any state, so a rejected call leaves the previous
        // session as it was.
        if (pbocHandler == null) {
            throw new IllegalArgumentException("handler is null");
        }

        logInfo("------------------start pboc------------------");
        logInfo("transType = " + transType + ", intent = " + intent);

        // Sets the handler before the query branch, because logReader reports through this field.
        // Clearing the list here keeps candidates from an earlier session out of
        // getCandidateAppList.
        handler = pbocHandler;
        candidateAppList.clear();

        //卡类型
        int cardType = intent.getInt("cardType", 0);
        boolean isECLoad = intent.getBoolean("isECLoad");

        // A log query returns before a new transaction is created, so the transaction field keeps
        // whatever the previous session left.
        if (transType == EC_QUERY) {
            /*查询交易日志*/
            logReader.startTransaction(cardType, isECLoad);
            return;
        }

        //传递给TRANSACTION的参数
        long authAmount = intent.getLong("authAmount");
        // Absent booleans read as false and an absent authAmount reads as 0.
        boolean isQPBOCEnable = intent.getBoolean("isSupportQ");
        boolean isECEnable = intent.getBoolean("isSupportEC");
        boolean isPBOCFirst = intent.getBoolean("isSupportPBOCFirst");
        boolean isSupportSM = intent.getBoolean("isSupportSM");
        boolean isNeedCDCVM = intent.getBoolean("isNeedCDCVM");
        boolean isQPBOCForceOnline = intent.getBoolean("isQPBOCForceOnline");

        //传递给TRANSACTION的商户信息
        String merchantName = intent.getString("merchantName");
        String merchantId = intent.getString("merchantId");
        String terminalId = intent.getString("terminalId");

        // Configures a new EmvTransaction for every payment session; no settings carry over from
        // the previous one apart from debugEnabled.
        transaction = new EmvTransaction();
        transaction.setDebugEnabled(debugEnabled);
        transaction.setSupportEC(isECEnable);
        transaction.setSupportSM(isSupportSM);
        transaction.setNeedCDCVM(isNeedCDCVM);
        transaction.setQPBOCForceOnline(isQPBOCForceOnline);
        transaction.setPBOCFirst(isPBOCFirst);
        transaction.setCardType(cardType);
        transaction.setTransType(transType);
        transaction.setAuthAmount(authAmount);

        String processCode;
        // Maps the transaction type to a two-digit processing code. Types without a case, 1 and 8
        // among them, get "00"; for example, transType 3 gives "60".
        switch (transType) {
            case 2:
                processCode = "40";
                break;
            case 3:
                processCode = "60";
                break;
            case 4:
                processCode = "62";
                break;
            case 5:
                processCode = "63";
                break;
            case 6:
                processCode = "17";
                break;
            case 7:
                processCode = "00";
                break;
            case 9:
                processCode = "31";
                break;
            case 10:
                processCode = "03";
                break;
            case 11:
                processCode = "20";
                break;
            default:
                processCode = "00";
                break;
        }
        transaction.setProcessCode(processCode);

        // Falls back to the merchant values that setEMVData captured earlier, so setEMVData must
        // run first for the fallback to hold anything other than null.
        if (TextUtils.isEmpty(merchantName)) {
            merchantName = this.merchantName;
        }
        if (TextUtils.isEmpty(merchantId)) {
            merchantId = this.merchantId;
        }
        if (TextUtils.isEmpty(terminalId)) {
            terminalId = this.terminalId;
        }

        transaction.setMerchantName(merchantName);
        transaction.setMerchantId(merchantId);
        transaction.setTerminalId(terminalId);

        // Quick PBOC counts as on if either the bundle asks for it or the new transaction already
        // reports it enabled.
        boolean isQPBOCEnabled = isQPBOCEnable || transaction.isQPBOCEnabled();

        // Registers this engine as the listener before any start call, so the first transaction
        // event reaches the methods below.
        transaction.setListener(this);


        // Only a contactless card with quick PBOC on takes this branch. Card mode 1 runs the full
        // contactless start. Other modes pick fallback, continueCard or process-and-start by
        // transaction type. Every other case starts normally with the card type.
        if (cardType == CARD_RF && isQPBOCEnabled) {
            if (transaction.getCardMode() == 1) {
                //非接
                startRfAction(pbocHandler);
                // The timeout is posted before the device is initialised and the transaction
                // starts, so its one second covers those steps too.
                transaction.initRfDevice(deviceName);
                transaction.start();
            } else {
                if (transType == SIMPLE_PROCESS) {
                    transaction.fallback();
                } else if (transType == Q_QUERY || transType == CHECK_BALANCE) {
                    transaction.continueCard();
                } else {
                    transaction.process();
                    transaction.start(cardType);
                }
            }
        } else {
            transaction.start(cardType);
        }
    }

    @Override
    public void abortPBOC() {
        logInfo("------------------abort pboc------------------");
        // Logs whether the abort succeeded, then drops the transaction either way. A second call
        // does nothing until startPBOC creates a new one.
        if (transaction != null) {
            boolean ret = transaction.abort();
            log(ret ? LogLevel.GREEN : LogLevel.RED, "abortPBOC " + (ret ? "success" : "fail!!!"));
            transaction = null;
        }
    }

    @Override
    public boolean updateAID(int operation, String aidData) {
        logInfo("------------------update aid------------------");
        logInfo("operation = " + operation + ", aid = " + aidData);
        boolean ret;
        // Operation 2 removes, 3 clears, and any other value, including unknown ones, adds. The
        // parameter manager's result is returned unchanged.
        switch (operation) {
            case 2:
                ret = PBOCParameterManager.me().removeAID(aidData);
                break;
            case 3:
                ret = PBOCParameterManager.me().clearAID();
                break;
            default:
                ret = PBOCParameterManager.me().addAID(aidData);
                break;
        }
        return ret;
    }

    @Override
    public boolean updateRID(int operation, String ridData) {
        logInfo("------------------update rid------------------");
        logInfo("operation = " + operation + ", rid = " + ridData);
        boolean ret;
        // Uses the same operation codes as updateAID: 2 removes, 3 clears, anything else adds.
        switch (operation) {
            case 2:
                ret = PBOCParameterManager.me().removeRID(Integer.MIN_VALUE, ridData);
                break;
            case 3:
                ret = PBOCParameterManager.me().clearRID();
                break;
            default:
                ret = PBOCParameterManager.me().addRID(ridData);
                break;
        }
        return ret;
    }

    @Override
    public void importAmount(long amount) {
        logInfo("------------------import amount(" + amount + ")------------------");
        // Stores the amount on the transaction before resuming it, so the resumed step already
        // sees the new amount.
        transaction.setAuthAmount(amount);
        if (amountCallback != null) {
            amountCallback.run();
            amountCallback = null;
        }
    }

    @Override
    public void importAppSelect(int index) {
        logInfo("------------------import app select(" + index + ")------------------");
        if (selectAppCallback != null) {
            // A positive index is passed on to the callback; 0 or a negative index aborts the
            // current transaction instead. In both cases the callback is then cleared.
            if (index > 0) {
                selectAppCallback.accept(index);
            } else {
                abortPBOC();
            }
            selectAppCallback = null;
        }
    }

    @Override
    public void importCardConfirmResult(boolean confirm) {
        logInfo("------------------import card confirm result(" + confirm + ")------------------");
        if (cardConfirmCallback != null) {
            // A rejected card aborts the transaction, as an app selection of 0 does.
            if (confirm) {
                cardConfirmCallback.run();
            } else {
                abortPBOC();
            }
            cardConfirmCallback = null;
        }
    }

    @Override
    public void importPin(int type, byte[] pin) {
        logInfo("------------------import pin------------------");
        // Logs only the PIN's length, never its bytes.
        logInfo("option = " + type + ", pin = " + (pin == null ? "null" : "[" + pin.length + " bytes]"));
        if (pinCallback != null) {
            // Type 1 hands the PIN bytes to the transaction. Any other type ends PIN entry with no
            // data.
            if (type == 1) {
                pinCallback.onData(pin);
            } else {
                pinCallback.onEnd();
            }
            pinCallback = null;
        }
    }

    @Override
    public void importCertConfirmResult(int confirm) {
        logInfo("------------------import cert confirm result(" + confirm + ")------------------");
        if (certCallback != null) {
            // 0 cancels, 1 confirms and 2 answers not matching. Any other value clears the callback
            // without calling it.
            switch (confirm) {
                case OPTION_CANCEL: {
                    certCallback.onFirst();
                    break;
                }
                case OPTION_CONFIRM: {
                    certCallback.onSecond();
                    break;
                }
                case OPTION_NOTMATCH: {
                    certCallback.onThird();
                    break;
                }
            }

            certCallback = null;
        }
    }

    /**
     * 处理联机结果
     */
    @Override
    public void inputOnlineResult(Bundle intent, OnlineResultHandler onlineResultHandler) {
        // Checks the handler first, so a missing handler throws before the transaction sees any
        // online data.
        if (onlineResultHandler == null) {
            throw new IllegalArgumentException("handler is null");
        }

        logInfo("------------------import online result------------------");

        logInfo("isOnline = " + intent.getBoolean("isOnline"));
        logInfo("respCode = " + intent.getString("respCode"));
        logInfo("authCode = " + intent.getString("authCode"));
        logInfo("field55 = " + intent.getString("field55"));

        String respCodeBytes = intent.getString("respCode");
        String authCodeBytes = intent.getString("authCode");
        String tlvData = intent.getString("field55");
        // Builds one hex TLV string in this order: the response code as 8A, the authorisation code
        // as 89, then the host's field 55 data.
        StringBuilder sb = new StringBuilder();

        // Field 55 is filtered only when a response code is present. Any 8A inside it is removed
        // so the response code appears only once. With no response code, field 55 is passed on
        // unchanged.
        if (!TextUtils.isEmpty(respCodeBytes)) {
            if(tlvData != null && !tlvData.isEmpty()){
                TLVDataList list = TLVDataList.fromBinary(tlvData);
                if (list.contains("8A")) {
                    list.remove("8A");
                }
                tlvData = list.toString();
            }

            // Response codes A1, A3 and A7 are sent to the card as "05".
            List<String> refuseRespCode = Arrays.asList("A1", "A3", "A7");
            if (refuseRespCode.contains(respCodeBytes)) {
                respCodeBytes = "05";
            }

            // Each character of the response code is GBK-encoded and written as hex after a fixed
            // length of 2, so "00" becomes "8A023030" and a mapped A3 becomes "8A023035".
            sb.append("8A02").append(BytesUtil.bytes2HexString(ByteUtil.toGBK(respCodeBytes)));
        }

        if (!TextUtils.isEmpty(authCodeBytes)) {
            // Uses a fixed length of 6, so "123456" becomes "8906313233343536".
            sb.append("8906").append(BytesUtil.bytes2HexString(ByteUtil.toGBK(authCodeBytes)));
        }

        // A missing isOnline key counts as online. The transaction receives 0 for online and 1
        // otherwise.
        boolean isOnline = intent.getBoolean("isOnline", true);
        if (!TextUtils.isEmpty(tlvData)) {
            sb.append(tlvData);
        }

        StringBuilder result = new StringBuilder();
        int ret = transaction.processOnlineResult((byte) (isOnline ? 0 : 1), sb.toString(), result);
        Bundle bundle = new Bundle();

        // Script data is added whenever the transaction holds any, whatever the outcome.
        boolean hasScript = transaction.hasScript();
        if (hasScript) {
            bundle.putString("SCRIPT_TLV", transaction.getScriptTlv());
        }

        // An approved result, online or offline, reports the balance and result TLV. Every other
        // result reports the result TLV and the reversal TLV instead.
        switch (ret) {
            case ONLINE_RESULT_TC:
            case ONLINE_RESULT_OFFLINE_TC: {
                bundle.putString("EC_BALANCE", transaction.getData("BALANCE"));
                bundle.putString("RESULT_TLV", transaction.getResultTlv());
                break;
            }
            default: {
                bundle.putString("RESULT_TLV", transaction.getResultTlv());
                bundle.putString("REVERSAL_TLV", transaction.getReversalTlv());
                break;
            }
        }

        logInfo("----------------------onProccessResult-------------------");
        log(LogLevel.GREEN, "emvResult = " + ret + ", retResult = " + bundle);

        // The handler gets the transaction's own result code, not a code mapped here.
        onlineResultHandler.onProccessResult(ret, bundle);
    }

    /**
     * 设置EMV数据
     */
    @Override
    public void setEMVData(List<String> data) {
        logInfo("------------------set emv data------------------");
        // Joins every entry into one hex stream before parsing, so a TLV may be split across
        // entries.
        StringBuilder inputData = new StringBuilder();
        for (String content : data) {
            inputData.append(content);
        }

        // Changes are written into the objects EmvConfig returns. Tag 9F35 goes to the
        // configuration object, the others to the fix data.
        TerminalFixData fixData = EmvConfig.getFixData();
        TerminalConfiguration configuration = EmvConfig.getConfiguration();

        TLVDataList list = TLVDataList.fromBinary(inputData.toString());
        for (int i = 0; i < list.size(); i++) {
            TLVData tlvData = list.getTLV(i);
            Log.d(LOG_TAG, "[" + tlvData.getTag() + "] = " + ByteUtil.bytes2HexString(tlvData.getBytesValue()));
            // Upper-cases the tag with a fixed locale so that lower-case hex tags still match.
            String upperTag = tlvData.getTag().toUpperCase(Locale.US);
            // A recognised tag is applied only when its length matches; otherwise it is skipped
            // without error. For example, "9F350122" has length 1 and sets the terminal type to
            // 0x22.
            if (upperTag.equals("9F15") && tlvData.getLength() == 2) { //商户类别代码
                fixData.setMerchantCategoryCode(tlvData.getBytesValue());
            } else if (upperTag.equals("9F35") && tlvData.getLength() == 1) {//终端类型
                configuration.setTmType(tlvData.getByteValue());
            } else if (upperTag.equals("9F33") && tlvData.getLength() == 3) {//终端性状
                configuration.setTmCap(tlvData.getBytesValue());
            } else if (upperTag.equals("9F40") && tlvData.getLength() == 5) {//附加终端性状
                configuration.setTmCapAd(tlvData.getBytesValue());
            } else if (upperTag.equals("9F1A") && tlvData.getLength() == 2) { //国家代码
                fixData.setCountryCode(tlvData.getBytesValue());
            } else if (upperTag.equals("5F2A") && tlvData.getLength() == 2) {//交易货币代码
                fixData.setTransactionCurrency(tlvData.getBytesValue());
            } else if (upperTag.equals("5F36") && tlvData.getLength() == 1) {//交易货币指数
                fixData.setTransactionCurrencyExp(tlvData.getByteValue());
            } else if (upperTag.equals("9F3C") && tlvData.getLength() == 2) {//参考货币代码
                fixData.setReferenceCurrency(tlvData.getBytesValue());
            } else if (upperTag.equals("9F3D") && tlvData.getLength() == 1) {//参考货币指数
                fixData.setReferenceCurrencyExp(tlvData.getByteValue());
            } else if (upperTag.equals("9F01") && tlvData.getLength() == 6) { //收单行标识代码
                fixData.setAquirerID(tlvData.getBytesValue());
            } else if (upperTag.equals("9F15") && tlvData.getLength() == 2) { //商户类别代码
                fixData.setMerchantCategoryCode(tlvData.getBytesValue());
            } else if (upperTag.equals("9F16")) { //商户号
                // The merchant and terminal tags have no length check. They fill the fallback
                // fields that startPBOC uses, and the merchant name is decoded as GBK.
                merchantId = ByteUtil.fromBytes(tlvData.getBytesValue());
            } else if (upperTag.equals("9F4E")) { //商户名称
                merchantName = ByteUtil.fromGBK(tlvData.getBytesValue());
            } else if (upperTag.equals("9F1C")) { //终端号
                terminalId = ByteUtil.fromBytes(tlvData.getBytesValue());
            } else if (upperTag.equals("9F1E")) {//设备序列号
                tlvData.getLength();
            }
        }

    }

    /**
     * 获取应用TLV数据
     */
    @Override
    public String getAppTLVList(String[] tag) {
        logInfo("------------------get app tlv list------------------");
        logInfo("taglist = " + tag);
        // Returns an empty string when no transaction exists, for example after abortPBOC.
        return transaction != null ? transaction.getTlvList(tag) : "";
    }

    /**
     * 获取卡片数据
     */
    @Override
    public byte[] getCardData(String tag) {
        return transaction.getCardBytes(tag);
    }

    /**
     * 获取PBOC数据
     */
    @Override
    public String getPBOCData(String tag) {
        String ret = transaction.getData(tag);
        // Turns a null value from the transaction into an empty string.
        return ret == null ? "" : ret;
    }


    @Override
    public CandidateAppInfo getCandidateAppInfo() {
        return transaction.getCandidateAppInfo();
    }

    @Override
    public List<CandidateAppInfo> getCandidateAppList() {
        // Returns the live list, so its content changes when the next startPBOC clears it.
        return candidateAppList;
    }

    /**
     * 设置调试开关
     */
    @Override
    public void setDebugShow(byte format) {
        // Reads two independent bits: format 0x81 turns both on, 0x80 only debugEnabled, 0x01 only
        // verboseLog. The sign of the byte doesn't matter, since only the masked bits are tested.
        boolean isLogInput = (format & 0x80) != 0;
        boolean isLogShow = (format & 0x01) != 0;
        debugEnabled = isLogInput;
        verboseLog = isLogShow;
    }

    /**
     * 读取银联标准卡
     */
    @Override
    public void readUPCard(UPCardListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Needs a contactless driver from an earlier checkCard or from the current transaction,
        // and throws when neither has one.
        if (getRfDriver() == null) {
            throw new IllegalStateException("rfDriver is null");
        }

        logInfo("------------------read up card------------------");

        // The reader reports through exactly one of these overrides. Each one turns its event into
        // one listener call.
        UpCardReader upCardReader = new UpCardReader(getRfDriver()) {
            @Override
            protected void onDataRead(String pan, String track2, String track3, byte[] cardSN, String expiredDate, TLVDataList list) {
                log(LogLevel.GREEN, "------------------onDataReaded------------------");
                log(LogLevel.GREEN, "pan = " + pan);
                log(LogLevel.GREEN, "track2 = " + track2);
                log(LogLevel.GREEN, "track3 = " + track3);
                log(LogLevel.GREEN, "cardSn = " + BytesUtil.bytes2HexString(cardSN));
                log(LogLevel.GREEN, "expiredDate = " + expiredDate);
                log(LogLevel.GREEN, "upcardTlv = " + list.toString());

                // The card serial number and the TLV list are passed as hex strings.
                Bundle bundle = new Bundle();
                bundle.putString("PAN", pan);
                bundle.putString("TRACK2", track2);
                bundle.putString("TRACK3", track3);
                bundle.putString("CARD_SN", ByteUtil.bytes2HexString(cardSN));
                bundle.putString("EXPIRED_DATE", expiredDate);
                bundle.putString("UPCARD_TLVDATA", list.toString());
                listener.onRead(bundle);
            }

            @Override
            protected void onReadError(int error, String message) {
                log(LogLevel.RED, "------------------onReadError------------------");
                log(LogLevel.RED, "error = " + error + ", message = " + message);
                listener.onError(error, message);
            }

            @Override
            protected void onServiceCrash() {
                log(LogLevel.RED, "------------------onServiceCrash------------------");
                // A crashed device service is reported as ERROR_SERVICE_CRASH with a fixed
                // message.
                listener.onError(ERROR_SERVICE_CRASH, "设备服务异常");
            }
        };
        upCardReader.read();
    }

    private RFCpuCardDriver getRfDriver() {
        // Prefers the driver saved by checkCard over the transaction's own driver, and returns
        // null when neither exists.
        if (rfCardDriver != null) return rfCardDriver;
        if (transaction != null) return transaction.getRfCardDriver();
        return null;
    }

    private void logInfo(String msg) {
        log(LogLevel.BLACK, msg);
    }

    private void log(LogLevel level, String msg) {
        // Drops every message unless verboseLog is set. BLACK and any level without a case go to
        // Log.d.
        if (!verboseLog) return;
        switch (level) {
            case YELLOW:
                Log.w(LOG_TAG, msg);
                break;
            case RED:
                Log.e(LOG_TAG, msg);
                break;
            case GREEN:
                Log.i(LOG_TAG, msg);
                break;
            case BLUE:
                Log.v(LOG_TAG, msg);
                break;
            default:
                Log.d(LOG_TAG, msg);
        }
    }


    // 定时强制结束非接流程
    private void startRfAction(PBOCHandler pbocHandler) {
        // Halts any card left active by an earlier search, then posts a task that reports
        // EMV_RFCARD_PASS_FAIL if nothing stops it first.
        Log.d(LOG_TAG, "-------------------- startRfAction --------------------");
        if (rfCardDriver != null) {
            try {
                rfCardDriver.halt();
            } catch (RequestException e) {
                e.printStackTrace();
            }
        }
        // Captures the handler passed in rather than reading the field, so a late firing reports
        // to the session that started the timer.
        rfActionRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "-------------------- mRfAction --------------------");
                Bundle intent = new Bundle();
                intent.putInt("PBOC_RESULT", EMV_RFCARD_PASS_FAIL);
                intent.putString("PBOC_ERROR", "交易失败，挥卡失败");
                pbocHandler.onTransactionResult(EMV_RFCARD_PASS_FAIL, intent);
            }
        };
        // The delay is in milliseconds, so the transaction has one second to reach a PIN request
        // or finish.
        mainHandler.postDelayed(rfActionRunnable, 1000L);
    }

    // 停止定时任务
    private void stopRfAction(boolean stopRfDriver) {
        // Does nothing unless a timer is pending, so repeated calls are harmless.
        if (rfActionRunnable != null) {
            Log.d(LOG_TAG, "-------------------- stopRfAction --------------------");
            // If the transaction still reports that it is running, it is aborted before the timer
            // is removed.
            if (transaction != null && transaction.isRunning()) {
                transaction.abort();
            }

            if (rfCardDriver != null) {
                // The driver is halted only when the caller asks for it and a driver exists.
                if (stopRfDriver) {
                    try {
                        rfCardDriver.halt();
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removing the callback keeps the failure report from firing after a result or PIN
            // prompt has already gone to the handler.
            mainHandler.removeCallbacks(rfActionRunnable);
            rfActionRunnable = null;
        }
    }

    @Override
    public void onSelectApplication(List<CandidateAppInfo> candidateApps, PBOCTransaction.SelectAppCallback callback) {
        log(LogLevel.BLUE, "------------------onSelectApplication------------------");
        // Names are built at the same positions as the candidates, so the list shown to the caller
        // lines up with getCandidateAppList.
        candidateAppList.addAll(candidateApps);
        List<String> appList = new ArrayList<String>();
        String[] apps = candidateAppNames(candidateApps);
        appList.addAll(Arrays.asList(apps));
        selectAppCallback = callback;
        handler.onSelectApplication(appList);
    }

    @Override
    public void onRequireAmount(PBOCTransaction.AmountCallback callback) {
        log(LogLevel.BLUE, "------------------requireAmount------------------");
        // Saves the callback before asking the handler, so an immediate importAmount finds it.
        amountCallback = callback;
        handler.onRequestAmount();
    }

    @Override
    public void onConfirmCertInfo(String certName, String certValue, PBOCTransaction.CertConfirmCallback callback) {
        log(LogLevel.BLUE, "------------------confirmCertInfo------------------");
        logInfo("infoName = " + certName + ", info = " + certValue);
        // importCertConfirmResult answers this prompt through the saved callback.
        certCallback = callback;
        handler.onConfirmCertInfo(certName, certValue);
    }

    @Override
    public void onConfirmCardInfo(String pan, String cardSN, String expiredDate, PBOCTransaction.CardConfirmCallback callback) {
        log(LogLevel.BLUE, "------------------confirmCardInfo------------------");
        logInfo("cardNo = " + pan + ", cardSn = " + cardSN + ", expiredDate = " + expiredDate);

        // Reads track 2 from the transaction so the service code can be derived from it for the
        // confirmation bundle.
        String track2Value = transaction.getData("TRACK2");
        //返回确认卡信息的结果
        Bundle intent = new Bundle();
        intent.putString("PAN", pan);
        intent.putString("TRACK2", track2Value);
        intent.putString("CARD_HOLDER_NAME", getCardHolderName());
        // The serial number is zero-padded here, as in every other result bundle.
        intent.putString("CARD_SN", CardDataUtil.padWithZero(cardSN));
        intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2Value));
        intent.putString("EXPIRED_DATE", expiredDate);

        cardConfirmCallback = callback;
        handler.onConfirmCardInfo(intent);
    }

    @Override
    public void onCardHolderValidateOnlinePin(PBOCTransaction.PinCallback callback) {
        log(LogLevel.BLUE, "------------------cardHolderValidateOnlinePin------------------");
        //输入密码前停止定时任务
        stopRfAction(true);
        pinCallback = callback;
        // Online PIN requests always report a try count of 0.
        handler.onRequestInputPIN(true, 0);
    }

    @Override
    public void onCardHolderValidateOfflinePin(int tryCount, PBOCTransaction.PinCallback callback) {
        log(LogLevel.BLUE, "------------------cardHolderValidateOfflinePin(" + tryCount + ")------------------");
        //输入密码前停止定时任务
        stopRfAction(true);
        pinCallback = callback;
        // The try count comes from the transaction unchanged.
        handler.onRequestInputPIN(false, tryCount);
    }

    @Override
    public void onActionAnalysisResult(int ret, String field55) {
        log(LogLevel.BLUE, "------------------onActionAnalysisResult------------------");
        logInfo("acResult = " + ret + ", field55 = " + field55);
        // TC and AAC are reported as final results and ARQC goes online with field 55. Any other
        // value produces no call to the handler.
        switch (ret) {
            case AARESULT_TC:
            case AARESULT_AAC: {
                notifyActionAnalysisResult(ret);
                break;
            }
            case AARESULT_ARQC: {
                sendOnlineRequest(ret, field55);
                break;
            }
        }
    }

    private void notifyActionAnalysisResult(int ret) {
        log(LogLevel.RED, "------------------onTransactionResult------------------");
        Bundle intent = new Bundle();
        // The result name comes from resultNames, or from the number itself when the code is not
        // in the table.
        intent.putInt("PBOC_RESULT", ret);
        intent.putString("PBOC_ERROR", getResultName(ret));
        intent.putString("CARD_ORG", transaction.getCardOrg());
        log(LogLevel.GREEN, "CARD_ORG = " + transaction.getCardOrg());
        log(LogLevel.GREEN, "RESULT = " + getResultName(ret));
        if (ret == AARESULT_TC || ret == AARESULT_AAC) {
            log(LogLevel.GREEN, "PAN = " + transaction.getData("PAN"));
            log(LogLevel.GREEN, "TRACK2 = " + transaction.getData("TRACK2"));
            log(LogLevel.GREEN, "CARD_SN = " + CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            log(LogLevel.GREEN, "EXPIRED_DATE = " + transaction.getData("EXPIRED_DATE"));
            log(LogLevel.GREEN, "DATE = " + transaction.getData("DATE"));
            log(LogLevel.GREEN, "TIME = " + transaction.getData("TIME"));
            log(LogLevel.GREEN, "EC_BALANCE = " + transaction.getData("BALANCE"));
            log(LogLevel.GREEN, "RESULT_TLV = " + transaction.getResultTlv());
            intent.putString("PAN", transaction.getData("PAN"));
            intent.putString("TRACK2", transaction.getData("TRACK2"));
            intent.putString("CARD_SN", CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(transaction.getData("TRACK2")));
            intent.putString("EXPIRED_DATE", transaction.getData("EXPIRED_DATE"));
            intent.putString("DATE", transaction.getData("DATE"));
            intent.putString("TIME", transaction.getData("TIME"));
            intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
            intent.putString("RESULT_TLV", transaction.getResultTlv());
        }
        handler.onTransactionResult(ret, intent);
    }

    @Override
    public void onPBOCTransactionFinish(int ret, String msg) {
        log(LogLevel.BLUE, "------------------onPBOCTransactionFinish------------------");
        logInfo("RESULT = " + ret + ", MESSAGE = " + msg);
        // Stops the timer before reporting, so the timeout cannot arrive after the result. The
        // driver is left active only for QPBOC_NO_APP.
        stopRfAction(ret != QPBOC_NO_APP);
        // A full EMV completion, a quick PBOC ARQC and a quick PBOC TC or AAC each get their own
        // bundle. Every other code, listed or not, goes through notifyFailure.
        switch (ret) {
            case EMV_COMPLETE: {
                log(LogLevel.GREEN, "------------------onTransactionResult------------------");
                log(LogLevel.GREEN, "PAN = " + transaction.getData("PAN"));
                log(LogLevel.GREEN, "TRACK2 = " + transaction.getData("TRACK2"));
                log(LogLevel.GREEN, "CARD_SN = " + CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
                log(LogLevel.GREEN, "EXPIRED_DATE = " + transaction.getData("EXPIRED_DATE"));
                log(LogLevel.GREEN, "EC_BALANCE = " + transaction.getData("BALANCE"));
                log(LogLevel.GREEN, "CARD_ORG = " + transaction.getCardOrg());


                Bundle intent = new Bundle();
                String track2Value = transaction.getData("TRACK2");
                intent.putString("PAN", transaction.getData("PAN"));
                intent.putString("TRACK2", track2Value);
                intent.putString("CARD_HOLDER_NAME", getCardHolderName());
                intent.putString("CARD_SN", CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
                intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2Value));
                intent.putString("EXPIRED_DATE", transaction.getData("EXPIRED_DATE"));
                intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
                intent.putString("CARD_ORG", transaction.getCardOrg());
                handler.onTransactionResult(ret, intent);

                break;
            }
            case QPBOC_ARQC: {
                sendOnlineRequest(ret, null);
                break;
            }
            case QPBOC_AAC:
            case QPBOC_TC: {
                onTransactionResult(ret, msg);
                break;
            }
            case QPBOC_ERROR:
            case QPBOC_CONT:
            case QPBOC_NO_APP:
            case QPBOC_NOT_CPU_CARD: {
                notifyFailure(ret, msg);
                break;
            }
            default: {
                notifyFailure(ret, msg);//其它错误进行失败通知
            }
        }
    }

    /**
     * Reports only the code, message and electronic cash balance; the card fields are left out.
     */
    private void notifyFailure(int ret, String msg) {
        log(LogLevel.RED, "------------------onTransactionResult------------------");
        log(LogLevel.RED, "RESULT = " + getResultName(ret));
        log(LogLevel.RED, "ERROR = " + msg);
        log(LogLevel.RED, "EC_BALANCE = " + transaction.getData("BALANCE"));
        Bundle intent = new Bundle();
        intent.putInt("PBOC_RESULT", ret);
        intent.putString("PBOC_ERROR", msg);
        intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
        handler.onTransactionResult(ret, intent);
    }


    /**
     * Both ARQC paths fill the same card fields; only the quick PBOC path also adds the cardholder
     * name.
     */
    private void sendOnlineRequest(int ret, String field55) {
        log(LogLevel.GREEN, "------------------onRequestOnlineProcess------------------");
        log(LogLevel.GREEN, "RESULT = " + getResultName(ret));
        log(LogLevel.GREEN, "FIELD55 = " + field55);
        Bundle intent = new Bundle();
        intent.putInt("PBOC_RESULT", ret);
        intent.putString("PBOC_ERROR", getResultName(ret));
        intent.putString("CARD_ORG", transaction.getCardOrg());
        log(LogLevel.GREEN, "CARD_ORG = " + transaction.getCardOrg());

        if (ret == QPBOC_ARQC) {
            intent.putString("PAN", transaction.getData("PAN"));
            intent.putString("TRACK2", transaction.getData("TRACK2"));
            intent.putString("CARD_HOLDER_NAME", getCardHolderName());
            intent.putString("CARD_SN", CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(transaction.getData("TRACK2")));
            intent.putString("EXPIRED_DATE", transaction.getData("EXPIRED_DATE"));
            intent.putString("DATE", transaction.getData("DATE"));
            intent.putString("TIME", transaction.getData("TIME"));
            intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
            intent.putString("REVERSAL_TLV", transaction.getReversalTlv());

            // Prefers the ARQC data stored on the transaction and falls back to getArqcData when
            // that is missing.
            String qPboc_ARQCTLV = transaction.getData("ARQC_DATA");
            if (qPboc_ARQCTLV == null) {
                qPboc_ARQCTLV = transaction.getArqcData();
            }

            TLVDataList tlvList = TLVDataList.fromBinary(qPboc_ARQCTLV);

            // Reads the 9F26 cryptogram so it can be appended again under tag AC.
            byte[] tlv9F26 = tlvList.getTLV("9F26").getBytesValue();

            // Appends the extra TLVs in a fixed order: AC with the 9F26 value, zero-filled 9B of
            // two bytes and 9F34 of three bytes, then 50 and FF21 from the hex application label
            // and APN.
            qPboc_ARQCTLV = qPboc_ARQCTLV +
                    TLVData.fromData("AC", tlv9F26) +
                    TLVData.fromData("9B", new byte[2]) +
                    TLVData.fromData("9F34", new byte[3]) +
                    TLVData.fromData("50", BytesUtil.hexString2Bytes(transaction.getData("APP_LABEL"))) +
                    TLVData.fromData("FF21", BytesUtil.hexString2Bytes(transaction.getData("APN")));

            intent.putString("ARQC_TLV", qPboc_ARQCTLV);


            log(LogLevel.GREEN, "PAN = " + transaction.getData("PAN"));
            log(LogLevel.GREEN, "TRACK2 = " + transaction.getData("TRACK2"));
            log(LogLevel.GREEN, "CARD_SN = " + CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            log(LogLevel.GREEN, "EXPIRED_DATE = " + transaction.getData("EXPIRED_DATE"));
            log(LogLevel.GREEN, "DATE = " + transaction.getData("DATE"));
            log(LogLevel.GREEN, "TIME = " + transaction.getData("TIME"));
            log(LogLevel.GREEN, "EC_BALANCE = " + transaction.getData("BALANCE"));
            log(LogLevel.GREEN, "ARQC_TLV = " + qPboc_ARQCTLV);
            log(LogLevel.GREEN, "REVERSAL_TLV = " + transaction.getReversalTlv());

        } else if (ret == AARESULT_ARQC) {

            log(LogLevel.GREEN, "PAN = " + transaction.getData("PAN"));
            log(LogLevel.GREEN, "TRACK2 = " + transaction.getData("TRACK2"));
            log(LogLevel.GREEN, "CARD_SN = " + CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            log(LogLevel.GREEN, "EXPIRED_DATE = " + transaction.getData("EXPIRED_DATE"));
            log(LogLevel.GREEN, "DATE = " + transaction.getData("DATE"));
            log(LogLevel.GREEN, "TIME = " + transaction.getData("TIME"));
            log(LogLevel.GREEN, "EC_BALANCE = " + transaction.getData("BALANCE"));
            log(LogLevel.GREEN, "ARQC_TLV = " + field55);
            log(LogLevel.GREEN, "REVERSAL_TLV = " + transaction.getReversalTlv());

            intent.putString("PAN", transaction.getData("PAN"));
            intent.putString("TRACK2", transaction.getData("TRACK2"));
            intent.putString("CARD_SN", CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
            intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(transaction.getData("TRACK2")));
            intent.putString("EXPIRED_DATE", transaction.getData("EXPIRED_DATE"));
            intent.putString("DATE", transaction.getData("DATE"));
            intent.putString("TIME", transaction.getData("TIME"));
            intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
            // Contact ARQC uses the field 55 from action analysis unchanged as ARQC_TLV.
            intent.putString("ARQC_TLV", field55);
            intent.putString("REVERSAL_TLV", transaction.getReversalTlv());
        }

        // The caller then answers through inputOnlineResult.
        handler.onRequestOnlineProcess(intent);
    }

    private String getCardHolderName() {
        // Tries 5F20 first and 9F0B second, decodes with GBK, and returns an empty string when the
        // card has neither.
        byte[] cardHolderNameData = transaction.getCardBytes("5F20");
        if (cardHolderNameData == null) {
            cardHolderNameData = transaction.getCardBytes("9F0B");
        }
        if (cardHolderNameData == null) return "";
        return ByteUtil.fromGBK(cardHolderNameData);
    }

    /**
     * Reports a quick PBOC approval or decline with every card field, the transaction's message
     * and its result TLV.
     */
    private void onTransactionResult(int ret, String msg) {
        log(LogLevel.RED, "------------------onTransactionResult------------------");
        log(LogLevel.RED, "RESULT = " + getResultName(ret));
        log(LogLevel.RED, "ERROR = " + msg);
        log(LogLevel.RED, "PAN = " + transaction.getData("PAN"));
        log(LogLevel.RED, "TRACK2 = " + transaction.getData("TRACK2"));
        log(LogLevel.RED, "CARD_SN = " + CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
        log(LogLevel.RED, "EXPIRED_DATE = " + transaction.getData("EXPIRED_DATE"));
        log(LogLevel.RED, "DATE = " + transaction.getData("DATE"));
        log(LogLevel.RED, "TIME = " + transaction.getData("TIME"));
        log(LogLevel.RED, "EC_BALANCE = " + transaction.getData("BALANCE"));
        log(LogLevel.RED, "CARD_ORG = " + transaction.getCardOrg());
        log(LogLevel.RED, "RESULT_TLV = " + transaction.getResultTlv());


        Bundle intent = new Bundle();
        intent.putInt("PBOC_RESULT", ret);
        intent.putString("PBOC_ERROR", msg);
        intent.putString("PAN", transaction.getData("PAN"));
        intent.putString("TRACK2", transaction.getData("TRACK2"));
        intent.putString("CARD_HOLDER_NAME", getCardHolderName());
        intent.putString("CARD_SN", CardDataUtil.padWithZero(transaction.getData("CARD_SN")));
        intent.putString("SERVICE_CODE", CardDataUtil.getServiceCode(transaction.getData("TRACK2")));
        intent.putString("EXPIRED_DATE", transaction.getData("EXPIRED_DATE"));
        intent.putString("DATE", transaction.getData("DATE"));
        intent.putString("TIME", transaction.getData("TIME"));
        intent.putString("EC_BALANCE", transaction.getData("BALANCE"));
        intent.putString("CARD_ORG", transaction.getCardOrg());
        intent.putString("RESULT_TLV", transaction.getResultTlv());

        handler.onTransactionResult(ret, intent);
    }

    /**
     * Falls back to the decimal number for codes missing from the table, so 300 becomes "300".
     */
    private static String getResultName(int ret) {
        String name = resultNames.get(ret);
        return name != null ? name : String.valueOf(ret);
    }

    /**
     * Java runs static initialisers in textual order, so this map is created before the static
     * block below fills it.
     */
    private static SparseArray<String> resultNames = new SparseArray<>();

    /**
     * Builds one display name per candidate, in candidate order, for the selection prompt.
     */
    private static String[] candidateAppNames(List<CandidateAppInfo> candidateApps) {
        String[] names = new String[candidateApps.size()];
        for (int i = 0; i < candidateApps.size(); i++) {
            CandidateAppInfo app = candidateApps.get(i);
            try {
                String name;
                // Uses the APN when it is non-empty, its first byte is non-zero and
                // getIssCTIndexFlag() returns 1. Otherwise it uses the application label under the
                // same byte checks. If neither qualifies, it shows the AID as hex. Text is decoded
                // as GBK.
                if (app.getAPN().length > 0 && app.getAPN()[0] != 0x00 && app.getIssCTIndexFlag() == 1) {
                    name = new String(app.getAPN(), "GBK");
                } else if (app.getAppLabel().length > 0 && app.getAppLabel()[0] != 0x00) {
                    name = new String(app.getAppLabel(), "GBK");
                } else {
                    name = BytesUtil.bytes2HexString(app.getAID());
                }
                names[i] = name;
            } catch (UnsupportedEncodingException e) {
                // If GBK decoding fails, that entry stays null and the loop moves on to the next
                // candidate.
                e.printStackTrace();
            }
        }
        return names;
    }

    static {
        // Maps the transaction result codes to the names used in logs and in PBOC_ERROR strings.
        resultNames.put(9, "EMV_COMPLETE");
        resultNames.put(201, "QPBOC_ARQC");
        resultNames.put(202, "QPBOC_AAC");
        resultNames.put(204, "QPBOC_TC");
        resultNames.put(203, "QPBOC_ERROR");
        resultNames.put(205, "QPBOC_CONT");
        resultNames.put(206, "QPBOC_NO_APP");
        resultNames.put(207, "QPBOC_NOT_CPU_CARD");
        resultNames.put(11, "EMV_ERROR");
        resultNames.put(12, "EMV_FALLBACK");
        resultNames.put(13, "EMV_DATA_AUTH_FAIL");//脱机数据认证错误
        resultNames.put(14, "EMV_APP_BLOCKED");//应用已经锁定
        resultNames.put(15, "EMV_NOT_ECCARD");//不支持电子现金交易
        resultNames.put(16, "EMV_UNSUPPORT_ECCARD");//不支持的电子现金卡
        resultNames.put(17, "EMV_AMOUNT_EXCEED_ON_PURELYEC");
        resultNames.put(18, "EMV_SET_PARAM_ERROR");//设置参数错误
        resultNames.put(19, "EMV_PAN_NOT_MATCH_TRACK2");//卡号与二磁道信息不一致
        resultNames.put(20, "EMV_CARD_HOLDER_VALIDATE_ERROR");//持卡人验证错误
        resultNames.put(21, "EMV_PURELYEC_REJECT");
        resultNames.put(22, "EMV_BALANCE_INSUFFICIENT");//余额不足
        resultNames.put(23, "EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK");
        resultNames.put(24, "EMV_CARD_BIN_CHECK_FAIL");//卡BIN参数检查未通过
        resultNames.put(25, "EMV_CARD_BLOCKED");//卡被锁定
        resultNames.put(26, "EMV_MULTI_CARD_ERROR");//重复卡片
        resultNames.put(27, "EMV_BALANCE_EXCEED");//余额过大
        resultNames.put(60, "EMV_RFCARD_PASS_FAIL");
    }

}
