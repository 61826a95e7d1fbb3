/*
 * Bridges a caller-facing card engine to an EMV/PBOC transaction object. checkCard runs a card
 * search through CardReader and reports one outcome to a one-shot listener. startPBOC then builds
 * an EmvTransaction from Bundle values and registers this object as its listener. The listener
 * methods (app selection, amount, certificate, card confirmation, PIN, analysis result, finish)
 * each store a one-shot callback and forward the request to the current PBOCHandler, and the
 * caller answers through the matching import method. A final result goes out through notifyResult
 * or onRequestOnlineProcess, both of which clear pbocHandler, and inputOnlineResult later feeds
 * the host reply into the same transaction.
 */
package com.landicorp.pbocengine.pboc;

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
import com.landicorp.pbocengine.impl.EmvConfig;
import com.landicorp.pbocengine.impl.EmvTransaction;
import com.landicorp.pbocengine.impl.PBOCTransaction;
import com.landicorp.pbocengine.impl.TransactionCallback;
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
 * PBOC引擎实现类
 */
public final class PBOCEngineImpl implements PBOCEngine, PBOCTransaction.TransactionListener{
    /**
     * Shared reader from CardReader.getInstance; checkCard starts a search on it and stopCheckCard
     * stops it, so at most one search is driven from this engine at a time.
     */
    private CardReader cardChecker = CardReader.getInstance();
    /**
     * Entries are appended in the same order as the names sent to pbocHandler.onSelectApplication,
     * because both come from the same list in onSelectApplication, so a position here matches a
     * position in the displayed names.
     */
    private List<CandidateAppInfo> candidateAppList = new ArrayList<>();
    /**
     * Result code to name table filled in the static block; resultName looks codes up here and
     * falls back to the decimal text, so an unknown code such as 300 is shown as "300".
     */
    private static SparseArray<String> responseNames = new SparseArray<>();
    /**
     * Names for codes returned by processOnlineResult; inputOnlineResult uses them only for its
     * log line, with the same decimal fallback as resultName.
     */
    private static SparseArray<String> onlineResultNames = new SparseArray<>();
    /**
     * Bound to the main looper, so the contactless poll Runnable always runs on the main thread,
     * whichever thread called startPBOC.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending answer slots: each is filled by the listener method that asks the caller something
     * and emptied by the matching import method after one use, so a repeated import for the same
     * request finds null and does nothing.
     */
    private PBOCTransaction.SelectAppCallback appSelectCallback;
    private PBOCTransaction.CertConfirmCallback certConfirmCallback;
    private PBOCTransaction.CardConfirmCallback cardConfirmCallback;
    private PBOCTransaction.AmountCallback amountCallback;
    private PBOCTransaction.PinCallback pinCallback;
    /**
     * Taken from bit 0x80 of setDebugShow's level and copied into each EmvTransaction created by
     * startPBOC, so changing it affects only later starts.
     */
    private boolean debugShow;
    /**
     * Taken from bit 0x01 of setDebugShow's level; when false, log() returns at once and every
     * message from this class, including PAN and track lines, is dropped.
     */
    private boolean verbose;
    /**
     * Filled by setEMVData from tags 9F4E, 9F16 and 9F1C; startPBOC uses each one when the
     * Bundle's merchantName, merchantId or terminalId is null or empty.
     */
    private String defaultMerchantName, defaultMerchantId, defaultTerminalId;
    /**
     * Read from checkCard's Bundle with USERCARD as the default and reused by startPBOC for
     * initRfDevice; before any checkCard it is still null.
     */
    private String rfDeviceName;
    // 寻卡监听器
    private CheckCardListener checkCardListener;
    // PBOC交易实例
    private PBOCTransaction transaction;
    // PBOC回调句柄
    private PBOCHandler pbocHandler;
    // 射频卡驱动
    private RFCpuCardDriver rfCardDriver;

    /**
     * 电子现金查询回调
     */
    private TransactionCallback ecQueryHandler = new TransactionCallback() {
        // Passes the AID strings straight to the handler as display names and keeps the callback
        // so importAppSelect can answer it; unlike onSelectApplication, this path does not fill
        // candidateAppList.
        @Override
        protected final void promptChoice(List<String> aidList, PBOCTransaction.SelectAppCallback callback) {
            appSelectCallback = callback;
            pbocHandler.onSelectApplication(aidList);
        }

        // Reports code 61 both as the notifyResult code and inside the Bundle; notifyResult then
        // clears pbocHandler, which lets the next startPBOC run.
        @Override
        protected final void onNoCandidates() {
            Bundle data = new Bundle();
            data.putInt("PBOC_RESULT", 61);
            data.putString("PBOC_ERROR", "无卡片应用");
            notifyResult(61, data);
        }

        // Code 62 ends the query with the no-log message; like the other query outcomes it goes
        // through notifyResult and so ends the flow.
        @Override
        protected final void onTransactionEnd() {
            Bundle data = new Bundle();
            data.putInt("PBOC_RESULT", 62);
            data.putString("PBOC_ERROR", "无交易日志");
            notifyResult(62, data);
        }

        // All query errors share result code 63; only the message text changes with the error code
        // passed in.
        @Override
        protected final void onError(int errorCode) {
            Bundle data = new Bundle();
            data.putInt("PBOC_RESULT", 63);
            // Error 0xE7 gets a fixed not-supported message; any other code is formatted as two
            // upper-case hex digits, e.g. 26 yields 查询失败，错误码[1A] and 5 yields 错误码[05].
            if (errorCode == 0xE7) {
                data.putString("PBOC_ERROR", "该卡片不支持");
            } else {
                data.putString("PBOC_ERROR", String.format("查询失败，错误码[%02X]", errorCode));
            }
            notifyResult(63, data);
        }

        // Each record becomes one hex string made by joining the raw bytes of its TLV items in
        // order; an empty records list gives EC_COUNT 0 and an empty array, and the result is
        // reported with code 8.
        @Override
        protected final void onRecords(List<TLVDataList> records) {
            String[] strRecords = new String[records.size()];
            for (int i = 0; i < records.size(); i++) {
                StringBuilder sb = new StringBuilder();
                TLVDataList tlvDataList = records.get(i);
                for (int j = 0; j < tlvDataList.size(); j++) {
                    sb.append(ByteUtil.bytes2HexString(tlvDataList.getTLV(j).getRawData()));
                }
                strRecords[i] = sb.toString();
            }

            Bundle data = new Bundle();
            data.putInt("EC_COUNT", records.size());
            data.putStringArray("EC_RECORDS", strRecords);
            notifyResult(8, data);
        }
    };
    private Runnable rfActionRunnable;

    /**
     * 构造方法
     */
    public PBOCEngineImpl() {
        // Sets up EmvConfig when the engine is built; setEMVData later changes the fix-data and
        // configuration objects that EmvConfig returns.
        EmvConfig.init();
    }

    /**
     * 寻卡
     */
    @Override
    public synchronized void checkCard(Bundle bundle, int timeout, CheckCardListener listener) {
        // 监听器判空
        if (listener == null) {
            // A null listener is rejected before any state changes, so checkCardListener stays
            // null and a later call can still start a search.
            throw new IllegalArgumentException("listener is null");
        }
        // 判断寻卡是否结束
        if (checkCardListener != null) {
            // A second call while a search is pending is ignored: its listener never gets a
            // callback and the earlier search keeps running.
            this.log(LogLevel.RED, "### checkCard has not finished!!! ###");
            return;
        }

        // Stored before searchCards so the reader callbacks can see it; each callback below clears
        // it after reporting once, which also makes checkCard accept a new search.
        this.checkCardListener = listener;
        // The device name defaults to USERCARD when the key is absent, and it is kept after the
        // search for startPBOC's initRfDevice.
        this.rfDeviceName = bundle.getString("rfDeviceName", "USERCARD");

        this.log(LogLevel.BLUE, "-------------CHECK CARD timeout("+timeout+")#deivceName["+this.rfDeviceName+"]------------");
        // 开启寻卡
        cardChecker.searchCards(bundle, timeout, new CardReader.CardReadListener() {


            @Override
            public final void onMagCard(SwipedCardData trackData) {
                // Logs the track data only when verbose is set, then copies the six magnetic
                // fields into a Bundle under upper-case keys.
                log(LogLevel.GREEN, "-------------onCardSwiped------------");
                log(LogLevel.GREEN, "PAN = "+trackData.getPan());
                log(LogLevel.GREEN, "TRACK1 = "+trackData.getTrack1());
                log(LogLevel.GREEN, "TRACK2 = "+trackData.getTrack2());
                log(LogLevel.GREEN, "TRACK3 = "+trackData.getTrack3());
                log(LogLevel.GREEN, "SERVICE_CODE = "+trackData.getServiceCode());
                log(LogLevel.GREEN, "EXPIRED_DATE = "+trackData.getExpiredDate());

                Bundle data = new Bundle();
                data.putString("PAN", trackData.getPan());
                data.putString("TRACK1", trackData.getTrack1());
                data.putString("TRACK2", trackData.getTrack2());
                data.putString("TRACK3", trackData.getTrack3());
                data.putString("SERVICE_CODE", trackData.getServiceCode());
                data.putString("EXPIRED_DATE", trackData.getExpiredDate());

                // The null check drops a result that arrives after stopCheckCard has already
                // cleared the listener.
                if (checkCardListener != null) {
                    checkCardListener.onCardSwiped(data);
                    checkCardListener = null;
                }
            }

            @Override
            public final void onIcCard(int protocol, byte[] atr) {
                log(LogLevel.GREEN, "-------------onCardPowerUp------------");
                log(LogLevel.GREEN, "protocol = "+protocol+", atr = " +ByteUtil.bytes2HexString(atr));

                if (checkCardListener != null) {
                    checkCardListener.onCardPowerUp();
                    checkCardListener = null;
                }
            }

            @Override
            public final void onRfCard(RFDriver rfDriver) {
                log(LogLevel.GREEN, "-------------onCardActivate------------");
                // Keeps the activated driver so haltRfCard can power the card off and readUPCard
                // can reuse it; getRfDriver prefers it over the transaction's own driver.
                rfCardDriver = (RFCpuCardDriver) rfDriver;

                if (checkCardListener != null) {
                    checkCardListener.onCardActivate();
                    checkCardListener = null;
                }
            }

            @Override
            public final void onMagError(int errorCode, String message) {
                log(LogLevel.RED, "-------------onMagCardFail-----------");
                logInfo("error = "+errorCode+", message = "+message);

                // Magnetic, IC and RF failures all reach the same listener onError, so the caller
                // can tell them apart only by the code and message, not by the callback.
                if (checkCardListener != null) {
                    checkCardListener.onError(errorCode, message);
                    checkCardListener = null;
                }
            }

            @Override
            public final void onIcError(int errorCode, String message) {
                log(LogLevel.RED, "-------------onICCardFail------------");
                logInfo("error = "+errorCode+", message = "+message);

                if(checkCardListener != null) {
                    checkCardListener.onError(errorCode, message);
                    checkCardListener = null;
                }
            }

            @Override
            public final void onRfError(int errorCode, String message) {
                log(LogLevel.RED, "-------------onRFCardFail------------");
                logInfo("error = "+errorCode+", message = "+message);

                if (checkCardListener != null) {
                    checkCardListener.onError(errorCode, message);
                    checkCardListener = null;
                }
            }

            @Override
            public final void onTimeout() {
                log(LogLevel.RED, "-------------onCheckCardTimeout------------");

                // A timeout clears the listener the same way as a result, so checkCard can be
                // called again straight away.
                if (checkCardListener != null) {
                    checkCardListener.onTimeout();
                    checkCardListener = null;
                }
            }
        });
    }

    /**
     * 停止寻卡
     */
    @Override
    public final void stopCheckCard() {
        log(LogLevel.BLUE, "------------------STOP CHECK CARD------------------");
        // The listener is cleared after the stop, so a result that was already on its way is
        // dropped by the null checks in the reader callbacks.
        cardChecker.stop();
        checkCardListener = null;
    }

    /**
     * 启动PBOC流程
     */
    @Override
    public synchronized void startPBOC(int transType, Bundle bundle, PBOCHandler handler) {
        // 处理回调句柄为空情况
        if (handler == null) {
            // A null handler is rejected before pbocHandler is set, so the busy check below is not
            // triggered by a failed call.
            throw new IllegalArgumentException("handler is null");
        }
        // 判断是否正在进行PBOC流程
        if (pbocHandler != null) {
            // pbocHandler acts as the busy flag: only notifyResult, onRequestOnlineProcess and
            // abortPBOC clear it, so until one of them runs each new start is ignored with only a
            // log line.
            this.log(LogLevel.RED, "### startPBOC has not finished!!! ###");
            return;
        }

        this.log(LogLevel.BLUE, "------------------START PBOC------------------");
        this.log(LogLevel.BLUE, "transType = " + transType +", intent = "+bundle);
        this.pbocHandler = handler;
        // onSelectApplication appends to this list, so it is emptied at each start to keep indexes
        // matching the new selection.
        this.candidateAppList.clear();

        // 解析参数
        int cardType = bundle.getInt("cardType", 0);
        // Missing Bundle keys give 0 for cardType and false for isECLoad; for EC_QUERY these are
        // the only two values read.
        boolean isECLoad = bundle.getBoolean("isECLoad");

        // 电子现金查询
        if (transType == EC_QUERY) {
            // The query runs through ecQueryHandler instead of a new EmvTransaction, so the
            // transaction field keeps the object from the previous start and getPBOCData still
            // reads that object.
            ecQueryHandler.startTransaction(cardType, isECLoad);
            return;
        }

        // 其他交易解析参数
        long authAmount = bundle.getLong("authAmount");
        // Each missing flag reads as false, a missing authAmount as 0, and missing merchant or
        // terminal strings as null, which fall back to the setEMVData defaults below.
        boolean isSupportQ = bundle.getBoolean("isSupportQ");
        boolean isSupportEC = bundle.getBoolean("isSupportEC");
        boolean isSupportPBOCFirst = bundle.getBoolean("isSupportPBOCFirst");
        boolean isSupportSM = bundle.getBoolean("isSupportSM");
        boolean isNeedCDCVM = bundle.getBoolean("isNeedCDCVM");
        boolean isPBOCForceOnline = bundle.getBoolean("isPBOCForceOnline");
        boolean isQPBOCForceOnline = bundle.getBoolean("isQPBOCForceOnline");
        String merchantName = bundle.getString("merchantName");
        String merchantId = bundle.getString("merchantId");
        String terminalId = bundle.getString("terminalId");

        // 设置交易参数
        this.transaction = new EmvTransaction();
        // A fresh EmvTransaction per start; the listener methods and result builders all read this
        // field, so replacing it during a flow would make them read the new object.
        this.transaction.setDebugEnabled(this.debugShow);
        this.transaction.setSupportEC(isSupportEC);
        this.transaction.setSupportSM(isSupportSM);
        this.transaction.setNeedCDCVM(isNeedCDCVM);
        this.transaction.setQPBOCForceOnline(isQPBOCForceOnline);
        this.transaction.setPBOCForceOnline(isPBOCForceOnline);
        this.transaction.setPBOCFirst(isSupportPBOCFirst);
        this.transaction.setCardType(cardType);
        this.transaction.setTransType(transType);
        this.transaction.setAuthAmount(authAmount);
        // The process code is derived from transType by getTransCode, e.g. transType 3 gives "60"
        // and an unlisted type gives "00".
        this.transaction.setProcessCode(getTransCode(transType));
        // An empty or null value from the Bundle means the default saved by setEMVData is used; if
        // setEMVData never ran, that default is null.
        this.transaction.setMerchantName(TextUtils.isEmpty(merchantName) ? this.defaultMerchantName : merchantName);
        this.transaction.setMerchantId(TextUtils.isEmpty(merchantId) ? this.defaultMerchantId : merchantId);
        this.transaction.setTerminalId(TextUtils.isEmpty(terminalId) ? this.defaultTerminalId : terminalId);

        // 判断PBOC中是否支持非接
        boolean isRfSupported = isSupportQ || this.transaction.isQPBOCEnabled();

        // Registers this engine so the transaction's prompts arrive in onSelectApplication,
        // onRequireAmount and the other listener methods below.
        this.transaction.setListener(this);

        //   根据卡片类型执行PBOC
        if (cardType == CARD_RF) {
            // Uses the device name saved by the last checkCard, so the RF path depends on the name
            // given there.
            this.transaction.initRfDevice(rfDeviceName);

            // 非接
            if (!isRfSupported) {
                // Without contactless support (neither isSupportQ nor the transaction's own QPBOC
                // setting), the RF card is run through start(cardType) like the contact path.
                this.transaction.start(cardType);
                return;
            }
            // 检查非接状态
            int rfState = this.transaction.getCardMode();
            // Mode 1 starts the one-second poll before start(); the poll keeps going while
            // getCardMode stays 1 and aborts the transaction once it returns another value.
            if (rfState == 1) {
                // 启动非接动作
                this.startRfAction();

                // 启动非接状态轮询
                this.transaction.start();
                return;
            }
            // For other modes the step depends on transType: SIMPLE_PROCESS calls fallback,
            // Q_QUERY and CHECK_BALANCE call continueCard, and any other type calls process().
            if (transType == SIMPLE_PROCESS) {
                this.transaction.fallback();
                return;
            }
            if (transType == Q_QUERY || transType == CHECK_BALANCE) {
                this.transaction.continueCard();
                return;
            }
            // 简化流程
            this.transaction.process();
        }
        // 接触
        this.transaction.start(cardType);
    }

    /**
     * 停止PBOC流程
     */
    @Override
    public final void abortPBOC() {
        log(LogLevel.BLUE, "------------------ABORT PBOC------------------");
        // Aborts the transaction first, then clears pbocHandler without calling
        // onTransactionResult, so the handler gets no final result for an abort; the pending
        // import callbacks are not cleared here.
        this.abortTransaction();
        this.pbocHandler = null;
    }

    /**
     * 升级终端AID参数
     */
    @Override
    public final boolean updateAID(int operation, String strAID) {
        log(LogLevel.BLUE, "------------------UPDATE AID------------------");
        logInfo("operation = "+operation+", aid = "+strAID);
        // Operation 2 removes the given AID, 3 clears every AID and ignores strAID, and any other
        // value adds strAID; the returned boolean comes from the parameter manager call.
        switch (operation) {
            case 2:
                return PBOCParameterManager.me().removeAID(strAID);
            case 3:
                return PBOCParameterManager.me().clearAID();
            default:
                return PBOCParameterManager.me().addAID(strAID);
        }
    }

    /**
     * 升级公钥
     */
    @Override
    public final boolean updateRID(int operation, String strRID) {
        log(LogLevel.BLUE, "------------------UPDATE RID------------------");
        logInfo("operation = "+operation+", rid = "+strRID);
        // The operation codes are the same as in updateAID: 2 removes, 3 clears every key, any
        // other value adds strRID.
        switch (operation) {
            case 2:
                return PBOCParameterManager.me().removeRID(Integer.MIN_VALUE, strRID);
            case 3:
                return PBOCParameterManager.me().clearRID();
            default:
                return PBOCParameterManager.me().addRID(strRID);
        }
    }

    /**
     * 导入金额
     */
    @Override
    public final void importAmount(long amount) {
        log(LogLevel.BLUE, "------------------IMPORT AMOUNT("+amount+")------------------");
        // The amount is set before run(), so the transaction already holds it when the callback
        // resumes. This needs an existing transaction.
        this.transaction.setAuthAmount(amount);
        // The pending callback runs only once; a call with no pending request just updates the
        // transaction's amount.
        if (amountCallback != null) {
            amountCallback.run();
            amountCallback = null;
        }
    }

    /**
     * 导入应用选择结果
     */
    @Override
    public final void importAppSelect(int result) {
        log(LogLevel.BLUE, "------------------IMPORT APP SELECT("+result+")------------------");
        if (appSelectCallback != null) {
            // Any result of 0 or below counts as a refusal and aborts the whole flow; a positive
            // value is passed to accept unchanged.
            if (result > 0) {
                appSelectCallback.accept(result);
            } else {
                abortPBOC();
            }
            // The slot is cleared after either branch, so a refusal followed by another
            // importAppSelect does nothing.
            appSelectCallback = null;
        }
    }

    /**
     * 导入卡片确认结果
     */
    @Override
    public final void importCardConfirmResult(boolean result) {
        log(LogLevel.BLUE, "------------------IMPORT CARD CONFIRM RESULT("+result+")------------------");
        if (cardConfirmCallback != null) {
            // A rejected card aborts the whole PBOC flow, as an app selection of 0 does.
            if (result) {
                cardConfirmCallback.run();
            } else {
                abortPBOC();
            }
            cardConfirmCallback = null;
        }
    }

    /**
     * 导入PIN
     */
    @Override
    public final void importPin(int inputResult, byte[] pinBlock) {
        log(LogLevel.BLUE, "------------------IMPORT PIN------------------");
        logInfo("option = "+inputResult+", pin = "+(pinBlock == null ? "null" : "******"));
        if (pinCallback != null) {
            // Only inputResult 1 delivers the PIN block through onData; any other value ends PIN
            // entry through onEnd without data. The block is masked as ****** in the log.
            if (inputResult == 1) {
                pinCallback.onData(pinBlock);
            } else {
                pinCallback.onEnd();
            }
            // The slot is cleared after one answer, so a second importPin for the same request is
            // ignored.
            pinCallback = null;
        }
    }

    /**
     * 导入证书校验结果
     */
    @Override
    public final void importCertConfirmResult(int confirmResult) {
        log(LogLevel.BLUE, "------------------IMPORT CERT CONFIRM RESULT("+confirmResult+")------------------");
        if (certConfirmCallback != null) {
            // 0 cancels, 1 confirms, and any other value answers that the ID does not match.
            switch (confirmResult) {
                case OPTION_CANCEL:
                    certConfirmCallback.onFirst();
                    break;
                case OPTION_CONFIRM:
                    certConfirmCallback.onSecond();
                    break;
                default:
                    certConfirmCallback.onThird();
                    break;
            }
            certConfirmCallback = null;
        }
    }

    /**
     * 后台返回数据处理
     */
    @Override
    public synchronized void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }

        this.log(LogLevel.BLUE, "------------------INPUT ONLINE RESULT------------------");
        // onlineResult is read without a null check, and processOnlineResult below needs the
        // transaction created by startPBOC, so both must exist before this call.
        logInfo("isOnline = "+onlineResult.getBoolean("isOnline"));
        logInfo("respCode = "+onlineResult.getString("respCode"));
        logInfo("authCode = "+onlineResult.getString("authCode"));
        logInfo("field55 = "+onlineResult.getString("field55"));


        // 生成8A、89、55域数据
        String respCode = onlineResult.getString("respCode");
        String authCode = onlineResult.getString("authCode");
        String field55 = onlineResult.getString("field55");
        StringBuilder hostData = new StringBuilder();
        // When respCode is empty no 8A is built, and field55 keeps any 8A it already carries.
        if (!TextUtils.isEmpty(respCode)) {
            // 去掉55域中的8A，由应答码重新生成
            if (field55 != null && !field55.isEmpty()) {
                TLVDataList tlvDataList = TLVDataList.fromBinary(field55);
                if (tlvDataList.contains("8A")) {
                    tlvDataList.remove("8A");
                }
                // field55 is rebuilt from the parsed list, so what is sent to the card is the
                // list's string form without 8A.
                field55 = tlvDataList.toString();
            }

            // Host codes A1, A3 and A7 are sent to the card as 05; every other code is used as
            // given.
            if (Arrays.asList("A1", "A3", "A7").contains(respCode)) {
                respCode = "05";
            }
            // Tag 8A with a fixed length of 02 followed by the hex of the code's GBK bytes, e.g.
            // respCode 00 gives 8A023030; the length is fixed, so the code is expected to be two
            // characters.
            hostData.append("8A02" + BytesUtil.bytes2HexString(ByteUtil.toGBK(respCode)));
        }
        if (!TextUtils.isEmpty(authCode)) {
            // Tag 89 with a fixed length of 06, e.g. authCode 123456 gives 8906313233343536.
            hostData.append("8906" + BytesUtil.bytes2HexString(ByteUtil.toGBK(authCode)));
        }
        // isOnline defaults to true when the key is missing; true becomes flag 0 and false becomes
        // flag 1.
        boolean isOnline = onlineResult.getBoolean("isOnline", true);
        if (!TextUtils.isEmpty(field55)) {
            // hostData order is 8A, then 89, then the remaining field55 TLVs, each part only when
            // its source is non-empty.
            hostData.append(field55);
        }
        byte onlineResultFlag = (byte) (isOnline ? 0 : 1);
        StringBuilder field55Buffer = new StringBuilder();
        // The returned code selects which TLVs go back to the caller below.
        int result = transaction.processOnlineResult(onlineResultFlag, hostData.toString(), field55Buffer);

        // 处理脚本
        Bundle data = new Bundle();
        // SCRIPT_TLV is added whenever the transaction holds script data, whatever the result
        // code.
        if (transaction.hasScript()) {
            data.putString("SCRIPT_TLV", transaction.getScriptTlv());
        }
        // Only results 0 and 101 return EC_BALANCE. Every other result returns REVERSAL_TLV
        // instead, so callers should look for the reversal data on any code other than those two.
        switch (result) {
            case ONLINE_RESULT_TC:
            case ONLINE_RESULT_OFFLINE_TC:
                data.putString("EC_BALANCE", transaction.getData("BALANCE"));
                data.putString("RESULT_TLV", transaction.getResultTlv());
                break;
            default:
                data.putString("RESULT_TLV", transaction.getResultTlv());
                data.putString("REVERSAL_TLV", transaction.getReversalTlv());
                break;
        }
        logInfo("----------------------onOnlineDataProcessResult-------------------");
        log(LogLevel.GREEN, "result = "+onlineResultNames.get(result, String.valueOf(result)) +", data = "+data);

        // pbocHandler was already cleared when the online request went out, so this handler passed
        // in here is the only receiver of the online result.
        handler.onProccessResult(result, data);
    }

    /**
     * 设置EMV参数
     */
    @Override
    public void setEMVData(List<String> parameters) {
        log(LogLevel.BLUE, "------------------SET EMV DATA------------------");
        // All strings are joined and parsed as one TLV stream, so list boundaries do not matter;
        // only the combined hex has to be valid TLV.
        StringBuilder tlvStr = new StringBuilder();
        for (String parameter : parameters) {
            tlvStr.append(parameter);
        }

        // Changes are made on the objects EmvConfig returns, and only tags in the chain below with
        // the expected length are applied.
        TerminalFixData terminalFixData = EmvConfig.getFixData();
        TerminalConfiguration configuration = EmvConfig.getConfiguration();
        TLVDataList list = TLVDataList.fromBinary(tlvStr.toString());
        for (int i = 0; i < list.size(); i++) {
            TLVData tlvData = list.getTLV(i);
            Log.d("[PBOCEngineImpl]", "[" + tlvData.getTag() + "] = " + ByteUtil.bytes2HexString(tlvData.getBytesValue()));
            // Tags are compared in upper case, so 9f1a matches 9F1A; fixed-size tags apply only at
            // their exact length, e.g. a two-byte 9F33 is skipped without any error.
            String tag = tlvData.getTag().toUpperCase(Locale.US);

            // 商户类别码
            if (tag.equals("9F15") && tlvData.getLength() == 2) {
                terminalFixData.setMerchantCategoryCode(tlvData.getBytesValue());
            }
            // 终端类型
            else if (tag.equals("9F35") && tlvData.getLength() == 1) {
                configuration.setTmType(tlvData.getByteValue());
            }
            // 终端能力
            else if (tag.equals("9F33") && tlvData.getLength() == 3) {
                configuration.setTmCap(tlvData.getBytesValue());
            }
            // 终端能力扩展
            else if (tag.equals("9F40") && tlvData.getLength() == 5) {
                configuration.setTmCapAd(tlvData.getBytesValue());
            }
            // 终端国家代码
            else if (tag.equals("9F1A") && tlvData.getLength() == 2) {
                terminalFixData.setCountryCode(tlvData.getBytesValue());
            }
            // 交易货币代码
            else if (tag.equals("5F2A") && tlvData.getLength() == 2) {
                terminalFixData.setTransactionCurrency(tlvData.getBytesValue());
            }
            // 交易货币代码指数
            else if (tag.equals("5F36") && tlvData.getLength() == 1) {
                terminalFixData.setTransactionCurrencyExp(tlvData.getByteValue());
            }
            // 参考货币码
            else if (tag.equals("9F3C") && tlvData.getLength() == 2) {
                terminalFixData.setReferenceCurrency(tlvData.getBytesValue());
            }
            // 参考货币代码指数
            else if (tag.equals("9F3D") && tlvData.getLength() == 1) {
                terminalFixData.setReferenceCurrencyExp(tlvData.getByteValue());
            }
            // 收单机构标识符
            else if (tag.equals("9F01") && tlvData.getLength() == 6) {
                terminalFixData.setAquirerID(tlvData.getBytesValue());
            }
            // 商户类别码
            else if (tag.equals("9F15") && tlvData.getLength() == 2) {
                terminalFixData.setMerchantCategoryCode(tlvData.getBytesValue());
            }
            // 商户标识符
            else if (tag.equals("9F16")) {
                // Merchant ID and terminal ID are decoded with fromBytes and the merchant name
                // with GBK; they only become defaults for later startPBOC calls, not for the
                // transaction already running.
                this.defaultMerchantId = ByteUtil.fromBytes(tlvData.getBytesValue());
            }
            // 商户名
            else if (tag.equals("9F4E")) {
                this.defaultMerchantName = ByteUtil.fromGBK(tlvData.getBytesValue());
            }
            // 终端标识
            else if (tag.equals("9F1C")) {
                this.defaultTerminalId = ByteUtil.fromBytes(tlvData.getBytesValue());
            }
            // 接口设备序列号
            else if (tag.equals("9F1E")) {
                tlvData.getLength();
            }
        }
    }

    /**
     * 获取EMV参数
     */
    @Override
    public final String getAppTLVList(String[] parameters) {
        log(LogLevel.BLUE, "------------------GET APP TLV LIST------------------");
        logInfo("taglist = "+parameters);
        // Returns an empty string when no startPBOC has created a transaction yet, instead of
        // failing.
        if (transaction != null) {
            return transaction.getTlvList(parameters);
        }
        return "";
    }

    /**
     * 获取卡片数据
     */
    @Override
    public final byte[] getCardData(String tag) {
        // No null guard here, so it needs a transaction created by an earlier startPBOC.
        return this.transaction.getCardBytes(tag);
    }

    /**
     * 获取PBOC数据
     */
    @Override
    public final String getPBOCData(String tag) {
        String value = this.transaction.getData(tag);
        // A null value from the transaction becomes an empty string, so callers never see null
        // from this method.
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * 获取候选应用
     */
    @Override
    public final CandidateAppInfo getCandidateAppInfo() {
        // Reads from the current transaction, so it needs an earlier startPBOC that created one.
        return transaction.getCandidateAppInfo();
    }

    /**
     * 获取候选应用列表
     */
    @Override
    public final List<CandidateAppInfo> getCandidateAppList() {
        // This returns the internal list itself. It grows during onSelectApplication and is
        // emptied by the next startPBOC.
        return candidateAppList;
    }

    /**
     * 设置调试等级
     */
    @Override
    public final void setDebugShow(byte level) {
        // Bit 7 turns on transaction debug for later starts and bit 0 turns on this class's
        // logging; e.g. level 0x81 sets both, 0x01 sets only verbose.
        debugShow = (level & 0x80) != 0;
        verbose = (level & 1) != 0;
    }

    /**
     * 银联云闪付读卡
     */
    @Override
    public final void readUPCard(UPCardListener listener) {
        // A null listener is rejected before any card access starts.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Uses the driver saved by checkCard's RF callback, or else the current transaction's
        // driver; with neither, reading is refused with IllegalStateException.
        RFCpuCardDriver driver = this.getRfDriver();
        if (driver == null) {
            throw new IllegalStateException("rfDriver is null");
        }

        this.log(LogLevel.BLUE, "------------------READ UP CARD------------------");
        // 开启银联卡读卡
        new UpCardReader(driver) {

            // The card serial bytes are hex-encoded into CARD_SN and the TLV list is stored as its
            // string form; the other values go under upper-case keys unchanged.
            @Override
            protected void onDataRead(String pan, String track2, String track3, byte[] seq, String expiredDate, TLVDataList upcardTlvData) {
                log(LogLevel.GREEN, "------------------onDataReaded------------------");
                log(LogLevel.GREEN, "pan = "+pan);
                log(LogLevel.GREEN, "track2 = "+track2);
                log(LogLevel.GREEN, "track3 = "+track3);
                log(LogLevel.GREEN, "cardSn = "+BytesUtil.bytes2HexString(seq));
                log(LogLevel.GREEN, "expiredDate = "+expiredDate);
                log(LogLevel.GREEN, "upcardTlv = "+upcardTlvData.toString());

                Bundle bundle = new Bundle();
                bundle.putString("PAN", pan);
                bundle.putString("TRACK2",track2);
                bundle.putString("TRACK3",track3);
                bundle.putString("CARD_SN", ByteUtil.bytes2HexString(seq));
                bundle.putString("EXPIRED_DATE", expiredDate);
                bundle.putString("UPCARD_TLVDATA",upcardTlvData.toString());

                listener.onRead(bundle);
            }
            @Override
            protected void onReadError(int errorCode, String message) {
                log(LogLevel.RED, "------------------onReadError------------------");
                log(LogLevel.RED, "error = "+errorCode+", message = "+message);

                listener.onError(errorCode, message);
            }

            @Override
            protected void onServiceCrash() {
                log(LogLevel.RED, "------------------onServiceCrash------------------");
                // A crash of the device service is reported through the same onError as read
                // errors, with code ERROR_SERVICE_CRASH.
                listener.onError(ERROR_SERVICE_CRASH, "设备服务异常");
            }
        }.read();
    }

    /**
     * 结束PBOC交易
     */
    final boolean abortTransaction() {
        // Returns false when no transaction exists yet; otherwise returns whatever
        // transaction.abort() reports. abortPBOC and stopRfAction both rely on this.
        if (transaction == null) {
           logInfo("abort PBOC fail, pboc is null!");
            return false;
        }

        boolean result = transaction.abort();
        this.log(result ? LogLevel.GREEN : LogLevel.RED, "abortPBOC "+(result ? "success" : "fail!!!"));
        return result;
    }

    /**
     * 获取非接触驱动
     */
    private RFCpuCardDriver getRfDriver() {
        // The driver from checkCard wins over the transaction's driver when both exist.
        if (rfCardDriver != null) {
            return rfCardDriver;
        } else if (transaction != null) {
            return transaction.getRfCardDriver();
        }
        return null;
    }

    /**
     * 启动非接状态轮询
     */
    private void startRfAction() {
        Log.d("[PBOCEngineImpl]", "-------------------- startRfAction --------------------");
        // Powers off the card saved by checkCard, then cancels any earlier poll before creating a
        // new one, so two polls never run side by side.
        haltRfCard();

        if (this.rfActionRunnable != null) {
            this.mainHandler.removeCallbacks(this.rfActionRunnable);
            this.rfActionRunnable = null;
        }
        this.rfActionRunnable = new Runnable() {
            @Override
            public void run() {
                // 执行非接状态检测
                int result = transaction.getCardMode();
                Log.d("[PBOCEngineImpl]", "checkRfState return "+result);
                // Any mode other than 1 ends polling through stopRfAction(false), which aborts the
                // transaction but does not halt the card; mode 1 reposts the same Runnable for one
                // second later.
                if(result != 1){
                    stopRfAction(false);
                }else{
                    // 继续执行轮询任务
                    mainHandler.postDelayed(rfActionRunnable, 1000L);
                }
            }
        };
        // The first mode check happens one second after the start, not at once.
        this.mainHandler.postDelayed(rfActionRunnable, 1000L);
    }

    private void logInfo(String info) {
        this.log(LogLevel.BLACK, info);
    }

    /**
     * 日志打印
     */
    private void log(LogLevel textColor, String info) {
        // With verbose off nothing is logged, including the card data lines.
        if (!verbose) {
            return;
        }
        // RED goes to error, GREEN to info, BLUE to verbose, YELLOW to warn, and BLACK or any
        // other colour to debug.
        switch (textColor) {
            case RED:
                Log.e("[PBOCEngineImpl]", info);
                break;
            case GREEN:
                Log.i("[PBOCEngineImpl]", info);
                break;
            case BLUE:
                Log.v("[PBOCEngineImpl]", info);
                break;
            case YELLOW:
                Log.w("[PBOCEngineImpl]", info);
                break;
            case BLACK:
            default:
                Log.d("[PBOCEngineImpl]", info);
                break;

        }
    }

    /**
     * 结束非接状态检查
     * @param isClose 是否同时对卡片下电
     */
    private void stopRfAction(boolean isClose) {
        // Does nothing when no poll is active, so the abort and the optional halt happen only for
        // flows that began with card mode 1.
        if (this.rfActionRunnable != null) {
            Log.d("[PBOCEngineImpl]", "-------------------- stopRfAction --------------------");
            this.abortTransaction();
            if (isClose) {
                this.haltRfCard();
            }
            // Removing the callback and nulling the field make any later stopRfAction call a no-op
            // until startRfAction runs again.
            this.mainHandler.removeCallbacks(this.rfActionRunnable);
            this.rfActionRunnable = null;
        }
    }

    /**
     * 下电
     */
    final void haltRfCard() {
        // Only the driver saved by checkCard is halted, not one taken from the transaction; a
        // RequestException is printed and swallowed.
        if (rfCardDriver != null) {
            try {
                rfCardDriver.halt();
            } catch (RequestException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 选择应用回调
     */
    @Override
    public final void onSelectApplication(List<CandidateAppInfo> candidateAppList, PBOCTransaction.SelectAppCallback callback) {
        log(LogLevel.BLUE, "------------------onSelectApplication------------------");
        // The list is added to rather than replaced, so a second selection round in one flow
        // places its entries after the earlier ones.
        this.candidateAppList.addAll(candidateAppList);
        List<String> appNames = new ArrayList<String>();
        // Each candidate becomes one display string in the same order via toAppNames.
        appNames.addAll(Arrays.asList(toAppNames(candidateAppList)));
        // 通知选择应用
        this.appSelectCallback = callback;
        // With no handler attached the callback is still stored, so a later importAppSelect can
        // still answer it.
        if (pbocHandler != null) {
            pbocHandler.onSelectApplication(appNames);
        }
    }

    /**
     * 输入金额回调
     */
    @Override
    public final void onRequireAmount(PBOCTransaction.AmountCallback callback) {
        this.log(LogLevel.BLUE, "------------------requireAmount------------------");
        // The callback waits in amountCallback until importAmount supplies the amount and runs it.
        this.amountCallback = callback;
        if (this.pbocHandler != null) {
            this.pbocHandler.onRequestAmount();
        }
    }

    /**
     * CA证书确认回调
     */
    @Override
    public final void onConfirmCertInfo(String certName, String certSn, PBOCTransaction.CertConfirmCallback callback) {
        log(LogLevel.BLUE, "------------------confirmCertInfo------------------");
        logInfo("infoName = "+certName+", info = "+certSn);

        // The callback waits until importCertConfirmResult picks one of its three answers.
        this.certConfirmCallback = callback;
        if (this.pbocHandler != null) {
            this.pbocHandler.onConfirmCertInfo(certName, certSn);
        }
    }

    /**
     * 主账号确认回调
     */
    @Override
    public final void onConfirmCardInfo(String pan, String cardSn, String expiredDate, PBOCTransaction.CardConfirmCallback callback) {
        log(LogLevel.BLUE, "------------------confirmCardInfo------------------");
        logInfo("cardNo = "+pan+", cardSn = "+cardSn+", expiredDate = "+expiredDate);

        // 获取TRACK2
        String track2 = this.transaction.getData("TRACK2");

        // Carries the same card fields as the final results plus CARD_HOLDER_NAME; DATE, TIME and
        // TLV data are not included at this step.
        Bundle data = new Bundle();
        data.putString("PAN", pan);
        data.putString("TRACK2", track2);
        data.putString("CARD_HOLDER_NAME", getCardHolderName());
        // The card serial is normalised by padWithZero, and SERVICE_CODE is derived from track 2.
        data.putString("CARD_SN", CardDataUtil.padWithZero(cardSn));
        data.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", expiredDate);

        // The callback waits in cardConfirmCallback until importCardConfirmResult runs it or
        // aborts the flow.
        this.cardConfirmCallback = callback;
        if (this.pbocHandler != null) {
            this.pbocHandler.onConfirmCardInfo(data);
        }
    }

    /**
     * 联机密码校验回调
     */
    @Override
    public final void onCardHolderValidateOnlinePin(PBOCTransaction.PinCallback callback) {
        log(LogLevel.BLUE, "------------------cardHolderValidateOnlinePin------------------");
        // Before the PIN request, stopRfAction(true) aborts the transaction and powers off the
        // card when a poll is active, and does nothing otherwise.
        this.stopRfAction(true);
        this.pinCallback = callback;
        // Online PIN requests always pass a tries-left count of 0.
        this.requestPin(true, 0);
    }

    /**
     * 脱机密码校验回调
     */
    @Override
    public final void onCardHolderValidateOfflinePin(int tryCount, PBOCTransaction.PinCallback callback) {
        log(LogLevel.BLUE, "------------------cardHolderValidateOfflinePin("+tryCount+")------------------");
        this.stopRfAction(true);
        this.pinCallback = callback;
        // Offline PIN requests pass the card's remaining tries through to the handler.
        this.requestPin(false, tryCount);
    }

    /**
     * 流程分析结果回调
     */
    @Override
    public final void onActionAnalysisResult(int result, String field55) {
        log(LogLevel.BLUE, "------------------onActionAnalysisResult------------------");
        logInfo("acResult = "+resultName(result)+", field55 = "+field55);
        // Only AARESULT_ARQC goes online; every other action-analysis result is reported as final
        // through onTransactionAAResult.
        switch (result) {
            case AARESULT_ARQC:
                this.onRequestOnlineProcess(result, field55);
                break;

            default:
                this.onTransactionAAResult(result);
                break;
        }
    }

    /**
     * EMV流程结束，或者发生错误
     */
    @Override
    public final void onPBOCTransactionFinish(int result, String field55) {
        log(LogLevel.BLUE, "------------------onPBOCTransactionFinish------------------");
        logInfo("RESULT = "+resultName(result)+", MESSAGE = "+field55);
        // The card is powered off for every result except QPBOC_NO_APP, which only stops the poll
        // and aborts; both cases apply only when a poll is active.
        this.stopRfAction(result != QPBOC_NO_APP);

        // EMV_COMPLETE gives the simple-process result, QPBOC_ARQC goes online, QPBOC_AAC and
        // QPBOC_TC report card data, and any other code, listed or not, goes to
        // onTransactionError.
        switch (result) {
            case EMV_COMPLETE:
                this.onSimpleProcessResult(result, field55);
                break;

            case QPBOC_ARQC:
                this.onRequestOnlineProcess(result, field55);
                break;

            case QPBOC_AAC:
            case QPBOC_TC:
                this.onTransactionQPBOCResult(result, field55);
                break;

            case QPBOC_ERROR:
            case QPBOC_CONT:
            case QPBOC_NO_APP:
            case QPBOC_NOT_CPU_CARD:
                this.onTransactionError(result, field55);
                break;
            default:
                this.onTransactionError(result, field55);
                break;
        }
    }

    /**
     * 应用确定结果分析结果回调处理
     */
    private void onTransactionAAResult(int result) {
        this.log(LogLevel.RED, "------------------onTransactionAAResult------------------");
        // 处理数据
        String pan = this.transaction.getData("PAN");
        // All values come from the transaction, so missing items are whatever getData returns for
        // them.
        String track2 = this.transaction.getData("TRACK2");
        String cardSn = CardDataUtil.padWithZero(this.transaction.getData("CARD_SN"));
        String expiredDate = this.transaction.getData("EXPIRED_DATE");
        String date = this.transaction.getData("DATE");
        String time = this.transaction.getData("TIME");
        String balance = this.transaction.getData("BALANCE");
        String cardOrg = this.transaction.getCardOrg();
        String resultTlv = this.transaction.getResultTlv();

        this.log(LogLevel.GREEN, "RESULT = "+resultName(result));
        this.log(LogLevel.GREEN, "PAN = "+pan);
        this.log(LogLevel.GREEN, "TRACK2 = "+track2);
        this.log(LogLevel.GREEN, "CARD_SN = "+cardSn);
        this.log(LogLevel.GREEN, "EXPIRED_DATE = "+expiredDate);
        this.log(LogLevel.GREEN, "DATE = "+date);
        this.log(LogLevel.GREEN, "TIME = "+time);
        this.log(LogLevel.GREEN, "EC_BALANCE = "+balance);
        this.log(LogLevel.GREEN, "CARD_ORG = "+cardOrg);
        this.log(LogLevel.GREEN, "RESULT_TLV = "+resultTlv);

        // Unlike the simple-process and QPBOC results, this Bundle has no CARD_HOLDER_NAME.
        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        // PBOC_ERROR carries the result's name, e.g. result 1 gives AARESULT_AAC.
        data.putString("PBOC_ERROR", resultName(result));
        data.putString("CARD_ORG", cardOrg);
        data.putString("PAN", pan);
        data.putString("TRACK2", track2);
        data.putString("CARD_SN", cardSn);
        data.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", expiredDate);
        data.putString("DATE", date);
        data.putString("TIME", time);
        data.putString("EC_BALANCE", balance);
        data.putString("RESULT_TLV", resultTlv);

        this.notifyResult(result, data);
    }


    /**
     * 处理脱机简化流程结果
     */
    private void onSimpleProcessResult(int result, String field55) {
        // 获取数据
        String pan = this.transaction.getData("PAN");
        String track2 = this.transaction.getData("TRACK2");
        String cardSn = CardDataUtil.padWithZero(this.transaction.getData("CARD_SN"));
        String expiredDate = this.transaction.getData("EXPIRED_DATE");
        String balance = this.transaction.getData("BALANCE");
        String cardOrg = this.transaction.getCardOrg();

        this.log(LogLevel.GREEN, "------------------onSimpleProcessResult------------------");
        this.log(LogLevel.GREEN, "PAN = "+pan);
        this.log(LogLevel.GREEN, "TRACK2 = "+track2);
        this.log(LogLevel.GREEN, "CARD_SN = "+cardSn);
        this.log(LogLevel.GREEN, "EXPIRED_DATE = "+expiredDate);
        this.log(LogLevel.GREEN, "EC_BALANCE = "+balance);
        this.log(LogLevel.GREEN, "CARD_ORG = "+cardOrg);

        // This Bundle has no PBOC_RESULT, DATE, TIME or RESULT_TLV; the result code reaches the
        // handler only as notifyResult's argument.
        Bundle data = new Bundle();
        data.putString("PAN", pan);
        data.putString("TRACK2", track2);
        data.putString("CARD_HOLDER_NAME", this.getCardHolderName());
        data.putString("CARD_SN", cardSn);
        data.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", expiredDate);
        data.putString("EC_BALANCE", balance);
        data.putString("CARD_ORG", cardOrg);

        this.notifyResult(result, data);
    }

    /**
     * 处理非接流程结果
     */
    private void onTransactionQPBOCResult(int result, String error) {
        // 获取数据
        String pan = this.transaction.getData("PAN");
        String track2 = this.transaction.getData("TRACK2");
        String cardSn = CardDataUtil.padWithZero(this.transaction.getData("CARD_SN"));
        String expiredDate = this.transaction.getData("EXPIRED_DATE");
        String date = this.transaction.getData("DATE");
        String time = this.transaction.getData("TIME");
        String balance = this.transaction.getData("BALANCE");
        String cardOrg = this.transaction.getCardOrg();
        String resultTlv = this.transaction.getResultTlv();

        this.log(LogLevel.RED, "------------------onTransactionQPBOCResult------------------");
        this.log(LogLevel.RED, "RESULT = "+resultName(result));
        this.log(LogLevel.RED, "ERROR = "+error);
        this.log(LogLevel.RED, "PAN = "+pan);
        this.log(LogLevel.RED, "TRACK2 = "+track2);
        this.log(LogLevel.RED, "CARD_SN = "+cardSn);
        this.log(LogLevel.RED, "EXPIRED_DATE = "+expiredDate);
        this.log(LogLevel.RED, "DATE = "+date);
        this.log(LogLevel.RED, "TIME = "+time);
        this.log(LogLevel.RED, "EC_BALANCE = "+balance);
        this.log(LogLevel.RED, "CARD_ORG = "+cardOrg);
        this.log(LogLevel.RED, "RESULT_TLV = "+resultTlv);

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        // PBOC_ERROR here is the field55 text passed in by onPBOCTransactionFinish, not the result
        // name.
        data.putString("PBOC_ERROR", error);
        data.putString("PAN", pan);
        data.putString("TRACK2", track2);
        data.putString("CARD_HOLDER_NAME", this.getCardHolderName());
        data.putString("CARD_SN", cardSn);
        data.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", expiredDate);
        data.putString("DATE", date);
        data.putString("TIME", time);
        data.putString("EC_BALANCE", balance);
        data.putString("CARD_ORG", cardOrg);
        data.putString("RESULT_TLV", resultTlv);

        this.notifyResult(result, data);
    }

    /**
     * 处理异常结果
     */
    private void onTransactionError(int result, String error) {
        this.log(LogLevel.RED, "------------------onTransactionErrorResult------------------");
        this.log(LogLevel.RED, "RESULT = "+resultName(result));
        this.log(LogLevel.RED, "ERROR = "+error);
        this.log(LogLevel.RED, "EC_BALANCE = "+this.transaction.getData("BALANCE"));

        // Only three keys are returned for an error; card data such as PAN is not included.
        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", error);
        data.putString("EC_BALANCE", this.transaction.getData("BALANCE"));

        this.notifyResult(result, data);
    }

    /**
     * 处理联机结果
     */
    private void onRequestOnlineProcess(int result, String field55) {
        this.log(LogLevel.GREEN, "------------------onRequestOnlineProcess------------------");
        this.log(LogLevel.GREEN, "RESULT = "+resultName(result));
        this.log(LogLevel.GREEN, "FIELD55 = "+field55);

        // 处理数据
        String pan = this.transaction.getData("PAN");
        String track2 = this.transaction.getData("TRACK2");
        String cardSn = CardDataUtil.padWithZero(this.transaction.getData("CARD_SN"));
        String expiredDate = this.transaction.getData("EXPIRED_DATE");
        String date = this.transaction.getData("DATE");
        String time = this.transaction.getData("TIME");
        String balance = this.transaction.getData("BALANCE");
        String cardOrg = this.transaction.getCardOrg();
        // The reversal data is read before the caller goes online, so REVERSAL_TLV is ready for
        // the request.
        String reversalTlv = this.transaction.getReversalTlv();

        this.log(LogLevel.GREEN, "PAN = "+pan);
        this.log(LogLevel.GREEN, "TRACK2 = "+track2);
        this.log(LogLevel.GREEN, "CARD_SN = "+cardSn);
        this.log(LogLevel.GREEN, "EXPIRED_DATE = "+expiredDate);
        this.log(LogLevel.GREEN, "DATE = "+date);
        this.log(LogLevel.GREEN, "TIME = "+time);
        this.log(LogLevel.GREEN, "EC_BALANCE = "+balance);
        this.log(LogLevel.GREEN, "CARD_ORG = "+cardOrg);
        this.log(LogLevel.GREEN, "REVERSAL_TLV = "+reversalTlv);

        Bundle data = new Bundle();
        data.putInt("PBOC_RESULT", result);
        data.putString("PBOC_ERROR", resultName(result));
        data.putString("PAN", pan);
        data.putString("TRACK2", track2);
        data.putString("CARD_SN", cardSn);
        data.putString("SERVICE_CODE", CardDataUtil.getServiceCode(track2));
        data.putString("EXPIRED_DATE", expiredDate);
        data.putString("DATE", date);
        data.putString("TIME", time);
        data.putString("EC_BALANCE", balance);
        data.putString("REVERSAL_TLV", reversalTlv);
        data.putString("CARD_ORG", cardOrg);

        // 非接ARQC数据中缺少9F34时补上
        if (result == QPBOC_ARQC) {
            // ARQC data is taken from the first available source: field55 when it is non-empty,
            // then the ARQC_DATA tag, then getArqcData().
            String arqc = TextUtils.isEmpty(field55) ? this.transaction.getData("ARQC_DATA") : field55;
            // getArqcData is used only when field55 is empty and ARQC_DATA is also null.
            if (arqc == null) {
                arqc = this.transaction.getArqcData();
            }

            // When 9F34 is missing, the string form of a 9F34 TLV whose value is three zero bytes
            // is appended to the ARQC data.
            TLVDataList list = TLVDataList.fromBinary(arqc);
            if (!list.contains("9F34")) {
                arqc += TLVData.fromData("9F34", new byte[3]);
            }

            data.putString("ARQC_TLV", arqc);
            this.log(LogLevel.GREEN, "ARQC_TLV = "+arqc);
        } else if (result == AARESULT_ARQC) {
            data.putString("ARQC_TLV", field55);
            this.log(LogLevel.GREEN, "ARQC_TLV = "+field55);
        }

        // Clears pbocHandler like notifyResult, so the engine accepts a new startPBOC while the
        // caller is online; inputOnlineResult takes its own handler.
        if (this.pbocHandler != null) {
            this.pbocHandler.onRequestOnlineProcess(data);
            this.pbocHandler = null;
        }
    }

    /**
     * 请求输入密码
     */
    private void requestPin(final boolean isOnlinePin, final int pinTimesLeaved) {
        // With no handler attached the PIN request is dropped, but pinCallback stays set for a
        // later importPin.
        if (this.pbocHandler != null) {
            this.pbocHandler.onRequestInputPIN(isOnlinePin, pinTimesLeaved);
        }
    }

    /**
     * 交易结束回调
     */
    private void notifyResult(int result, Bundle data) {
        // Delivers the final result once and clears pbocHandler, which ends the flow and lets the
        // next startPBOC run.
        if (this.pbocHandler != null) {
            this.pbocHandler.onTransactionResult(result, data);
            this.pbocHandler = null;
        }
    }

    /**
     * 获取持卡人姓名
     */
    private String getCardHolderName() {
        // 先取5F20，没有则取9F0B
        byte[] cardHolderName = this.transaction.getCardBytes("5F20");
        // An empty string is returned when the card carries neither tag.
        if (cardHolderName == null) {
            cardHolderName = this.transaction.getCardBytes("9F0B");
        }
        if (cardHolderName == null) {
            return "";
        } else {
            // The name bytes are decoded as GBK.
            return ByteUtil.fromGBK(cardHolderName);
        }
    }

    /**
     * 候选应用列表转为应用显示名称
     */
    private static String[] toAppNames(List<CandidateAppInfo> candidateApps) {
        // Name priority: the APN when its first byte is non-zero and getIssCTIndexFlag is 1, then
        // the label when its first byte is non-zero, else the AID in hex; e.g. an APN with flag 0
        // falls through to the label.
        CandidateAppInfo info;
        String[] appNames = new String[candidateApps.size()];
        for (int i = 0; i < candidateApps.size(); i++) {
            info = candidateApps.get(i);
            try {
                if (info.getAPN().length > 0 && info.getAPN()[0] != 0
                        && info.getIssCTIndexFlag() == 1) {
                    appNames[i] = new String(info.getAPN(), "GBK");
                } else if (info.getAppLabel().length > 0
                        && info.getAppLabel()[0] != 0) {
                    appNames[i] = new String(info.getAppLabel(), "GBK");
                } else {
                    appNames[i] = BytesUtil.bytes2HexString(info.getAID());
                }
            } catch (UnsupportedEncodingException e) {
                // If GBK decoding is not available, that entry is left null and the loop goes on.
                e.printStackTrace();
            }
        }
        return appNames;
    }

    /**
     * 获取响应名称
     */
    private static String resultName(int result) {
        // Unknown codes come back as their decimal text, e.g. 999 gives "999".
        return responseNames.get(result, String.valueOf(result));
    }

    /**
     * 根据交易类型获取交易代码
     */
    private static String getTransCode(int transType) {
        // A fixed table from transType to a two-digit code, e.g. 2 gives "40" and 9 gives "31"; 7
        // and any unlisted type both give "00".
        String transCode;
        switch (transType) {
            case 2:
                transCode = "40";
                break;
            case 3:
                transCode = "60";
                break;
            case 4:
                transCode = "62";
                break;
            case 5:
                transCode = "63";
                break;
            case 6:
                transCode = "17";
                break;
            case 7:
                transCode = "00";
                break;
            case 9:
                transCode = "31";
                break;
            case 10:
                transCode = "03";
                break;
            case 11:
                transCode = "20";
                break;
            default:
                transCode = "00";
                break;
        }
        return transCode;
    }

    // 静态属性初始化
    static {
        // Fills both name tables once when the class loads; codes 61, 62 and 63 match the results
        // sent by ecQueryHandler.
        responseNames.put(0, "AARESULT_TC");
        responseNames.put(1, "AARESULT_AAC");
        responseNames.put(2, "AARESULT_ARQC");
        responseNames.put(9, "EMV_COMPLETE");
        responseNames.put(201, "QPBOC_ARQC");
        responseNames.put(202, "QPBOC_AAC");
        responseNames.put(204, "QPBOC_TC");
        responseNames.put(203, "QPBOC_ERROR");
        responseNames.put(205, "QPBOC_CONT");
        responseNames.put(206, "QPBOC_NO_APP");
        responseNames.put(207, "QPBOC_NOT_CPU_CARD");
        responseNames.put(11, "EMV_ERROR");
        responseNames.put(12, "EMV_FALLBACK");
        responseNames.put(13, "EMV_DATA_AUTH_FAIL");
        responseNames.put(14, "EMV_APP_BLOCKED");
        responseNames.put(15, "EMV_NOT_ECCARD");
        responseNames.put(
                16,
                "EMV_UNSUPPORT_ECCARD");
        responseNames.put(
                17,
                "EMV_AMOUNT_EXCEED_ON_PURELYEC");
        responseNames.put(
                18,
                "EMV_SET_PARAM_ERROR");
        responseNames.put(
                19,
                "EMV_PAN_NOT_MATCH_TRACK2");
        responseNames.put(
                20,
                "EMV_CARD_HOLDER_VALIDATE_ERROR");
        responseNames.put(
                21,
                "EMV_PURELYEC_REJECT");
        responseNames.put(
                22,
                "EMV_BALANCE_INSUFFICIENT");
        responseNames.put(
                23,
                "EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK");
        responseNames.put(
                24,
                "EMV_CARD_BIN_CHECK_FAIL");
        responseNames.put(
                25,
                "EMV_CARD_BLOCKED");
        responseNames.put(
                26,
                "EMV_MULTI_CARD_ERROR");
        responseNames.put(
                27,
                "EMV_BALANCE_EXCEED");
        responseNames
                .put(60, "EMV_RFCARD_PASS_FAIL");
        responseNames.put(
                28,
                "EMV_NEED_TERMINATE_TRANSACTION");
        responseNames.put(
                29,
                "EMV_NEED_SEARCH_AGAIN");
        responseNames.put(
                61,
                "EMV_NO_APPLICATION");
        responseNames.put(
                62,
                "EMV_NO_EC_RECORD");
        responseNames
                .put(63, "EMV_QUERY_EC_ERROR");
        responseNames.put(70, "EMV_NOT_FINISHED");

        // These codes are the ones inputOnlineResult logs, and 0 and 101 are the two that return
        // EC_BALANCE.
        onlineResultNames.put(
                0,
                "ONLINE_RESULT_TC");
        onlineResultNames.put(
                1,
                "ONLINE_RESULT_AAC");
        onlineResultNames.put(
                101,
                "ONLINE_RESULT_OFFLINE_TC");
        onlineResultNames.put(102,
                "ONLINE_RESULT_SCRIPT_NOT_EXECUTE");
        onlineResultNames.put(103,
                "ONLINE_RESULT_SCRIPT_EXECUTE_FAIL");
        onlineResultNames.put(104,
                "ONLINE_RESULT_NO_SCRIPT");
        onlineResultNames.put(105,
                "ONLINE_RESULT_TOO_MANY_SCRIPT");
        onlineResultNames.put(106,
                "ONLINE_RESULT_TERMINATE");
        onlineResultNames.put(107,
                "ONLINE_RESULT_ERROR");
    }
}
