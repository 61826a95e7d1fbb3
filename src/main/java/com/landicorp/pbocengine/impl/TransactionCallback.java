/*
 * Drives a card-log read through the EMVL2 kernel as a chain of callbacks. startTransaction loads
 * every stored AID into the kernel and runs application selection, then the user picks an
 * application. Card-log application selection follows, the user picks a log entry, and that
 * entry's records are read and each is split into a TLVDataList. The fields candidateApps and
 * cardLogs carry state between these steps, and whether candidateApps is null decides which step
 * readCardLog runs. Subclasses supply the prompt and receive the outcome through onError,
 * onNoCandidates, onTransactionEnd or onRecords.
 */
package com.landicorp.pbocengine.impl;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.AidParameterStore;
import com.landicorp.pbocengine.parameter.RecordScanner.AidCallback;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TransactionCallback {

    private static final String TAG = TransactionCallback.class.getSimpleName();

    private EMVL2 kernel = EMVL2.getInstance();
    /**
     * Log entries from card-log selection, indexed by the user's 0-based choice in readCardLog's
     * second pass.
     */
    private List<CardLogInfo> cardLogs;
    /**
     * Non-null from application selection until readCardLog's first pass ends, and readCardLog
     * uses that to tell the two passes apart.
     */
    private List<CandidateAppInfo> candidateApps;
    /**
     * Copied from startTransaction. It is sent to kernel option 5 and tells buildTlvList whether
     * each record starts with 14 bytes of AD data.
     */
    private boolean adEnabled;

    public final void startTransaction(int cardType, boolean adEnabled) {
        this.adEnabled = adEnabled;
        ResultCallback<Void> entry = new ResultCallback<Void>() {
            @Override public final void onResult(Void ignored) {
                ResultCallback<List<String>> getAppList = new ResultCallback<List<String>>() {
                    @Override public final void onResult(List<String> appList) {
                        ResultCallback<CardLogInfo> readLog = new ResultCallback<CardLogInfo>() {
                            @Override public final void onResult(CardLogInfo cardLog) {
                                final BytesBuffer fmtInfo = new BytesBuffer();
                                // The log format is fetched once and shared by every record, and
                                // it drives how buildTlvList splits each record.
                                int ret = kernel.getCardLogFormat(fmtInfo);
                                if (ret != 0) {
                                    reportError(ret);
                                    return;
                                }
                                List<TLVDataList> records = new ArrayList<TLVDataList>();
                                for (int i = 0; i < cardLog.getLogNum(); i++) {
                                    BytesBuffer recInfo = new BytesBuffer();
                                    // Record numbers are 1-based, so a log with getLogNum 3 reads
                                    // pages 1, 2 and 3 from the same SFI.
                                    int pageno = i + 1;
                                    byte sfi = cardLog.getSFI();
                                    ret = kernel.getRecordData(pageno, sfi, recInfo);
                                    if (ret == 0) {
                                        records.add(buildTlvList(fmtInfo, recInfo.getData()));
                                    } else {
                                        // A failed record is logged and skipped, so the list may
                                        // hold fewer entries than getLogNum.
                                        Log.e(TAG, "getRecordData error: 0x" + Integer.toHexString(ret));
                                    }
                                }
                                // If every read failed, the run ends through onTransactionEnd
                                // rather than as an error.
                                if (records.isEmpty()) {
                                    onTransactionEnd();
                                } else {
                                    onRecords(records);
                                }
                            }
                        };
                        chooseApplication(appList, readLog);
                    }
                };
                CardTypeInfo cardInfo = new CardTypeInfo();
                //setCardType(cardType)设置刷卡类型; 0：接触交易 1：非接交易
                cardInfo.setCardType(cardType);
                // cardType 1 gives protocol 1 and any other value gives protocol 0. The kernel
                // kind below is 0 only for cardType 0 and 68 otherwise.
                cardInfo.setProtocol(cardType == 1 ? 1 : 0);
                candidateApps = new ArrayList<CandidateAppInfo>();
                kernel.setKernKind(cardType == 0 ? 0 : 68);//内核支持, 非接触内核标识在此选择PBOC或者QPBOC
                // The kernel fills candidateApps in place, and a non-zero return goes to
                // reportError.
                int ret = kernel.startAppSelection(cardInfo, 0, candidateApps);
                if (ret != 0) {
                    reportError(ret);
                } else {
                    if (candidateApps.isEmpty()) {
                        onNoCandidates();
                    } else {
                        // Names keep the order of candidateApps, so a choice made from this list
                        // maps back to the same application.
                        List<String> appList = new ArrayList<String>();
                        for (CandidateAppInfo app : candidateApps) {
                            appList.add(appName(app));
                        }
                        getAppList.onResult(appList);
                    }
                }
            }
        };

        // Both fields are reset so that lists from a previous run cannot steer readCardLog.
        // candidateApps is created again just before startAppSelection.
        cardLogs = null;
        candidateApps = null;
        // The terminal AID list is cleared and rebuilt from AidParameterStore on every run, so
        // changes to stored parameters take effect on the next transaction.
        kernel.delAllTerminalAIDList();
        // 将参数表中的AID逐条载入内核
        AidParameterStore.getInstance().scan(new AidCallback() {
            @Override public final boolean accept(Object item) {
                AidParameter aid = (AidParameter) item;
                kernel.setAidListItem(aid.getAID(), aid.getPartSelect());
                return true;
            }
        });
        // The nested callbacks above are only defined there, and this call starts the chain on the
        // caller's thread.
        entry.onResult(null);
    }

    /* Internal implementation */

    private interface ResultCallback<T> {

        void onResult(T result);
    }

    /**
     * Runs twice per transaction. In the first pass (candidateApps set), index is the chosen
     * application, card-log selection lists its logs and the user chooses among them. In the
     * second pass (candidateApps null), index picks a stored log and hands it to the callback. If
     * both fields are null, the call does nothing.
     */
    private void readCardLog(final int index, final ResultCallback<CardLogInfo> callback) {
        if (candidateApps != null) {
            // Option 5 takes the adEnabled value, and buildTlvList relies on the same flag when it
            // strips the 14-byte AD prefix.
            kernel.setKernelOption(5, adEnabled ? 1 : 0);
            CardTypeInfo cardInfo = new CardTypeInfo();
            List<CardLogInfo> cardLogs = new ArrayList<CardLogInfo>();
            // The kernel takes a 1-based application number, so a 0-based choice of 0 is passed as
            // 1.
            int ret = kernel.startCardLogAppSelection(cardInfo, index + 1, cardLogs);
            if (ret != 0) {
                reportError(ret);
                return;
            }
            this.cardLogs = cardLogs;
            // With no log entries, a single fallback entry with SFI 0x0B and 10 records is added
            // so that the read can still go ahead.
            if (cardLogs.isEmpty()) {
                cardLogs.add(new CardLogInfo() {
                    private static final long serialVersionUID = 1L;

                    @Override public final byte getSFI() {
                        return 0x0B;
                    }

                    @Override public final int getLogNum() {
                        return 10;
                    }
                });
            }
            // findAppName scans candidateApps, so this loop must run before candidateApps is
            // cleared. An AID with no matching application gives an empty name.
            List<String> appList = new ArrayList<String>();
            for (CardLogInfo cardLog : cardLogs) {
                appList.add(findAppName(cardLog.getAID()));
            }
            // Clearing candidateApps switches the next readCardLog call to the second pass.
            candidateApps = null;
            chooseApplication(appList, callback);
        } else if (cardLogs != null) {
            CardLogInfo cardLog = cardLogs.get(index);
            // A chosen entry with zero records ends the run without reading anything.
            if (cardLog.getLogNum() == 0) {
                onTransactionEnd();
                return;
            }
            callback.onResult(cardLog);
        }
    }

    /**
     * A single option is taken without prompting. Otherwise promptChoice shows the list, and its
     * callback continues the chain later.
     */
    private void chooseApplication(final List<String> appList,
                                   final ResultCallback<CardLogInfo> callback) {
        if (appList.size() == 1) {
            readCardLog(0, callback);
        } else {
            promptChoice(appList, new PBOCTransaction.SelectAppCallback() {
                @Override public final void accept(int select) {
                    // The prompt answers with a 1-based choice, so selecting the first entry
                    // passes 1, which becomes index 0.
                    readCardLog(select - 1, callback);
                }
            });
        }
    }

    /**
     * Splits one raw record into TLVs, with i walking the format bytes and j walking the record
     * bytes. Each step advances i by the entry's getTLLength and j by its getLength. For example,
     * with AD enabled and a first field of length 6, that field is read from record offset 14 and
     * the next from offset 20. The loop stops when the format is used up, not the record.
     */
    private TLVDataList buildTlvList(BytesBuffer fmtInfo, byte[] recInfo) {
        TLVDataList tlvList = new TLVDataList();
        int iRec = 0;
        int fmtLen = fmtInfo.getData().length;
        if (adEnabled) { // 记录前14字节为AD域数据
            tlvList.addTLV(TLVData.fromData("AD", BytesUtil.subBytes(recInfo, 0, 14)));
            iRec += 14;
        }
        for (int i = 0, j = iRec; i < fmtLen; ) {
            TLVData tlv = TLVData.fromRawData(fmtInfo.getData(), i, recInfo, j);
            tlvList.addTLV(tlv);
            i += tlv.getTLLength();
            j += tlv.getLength();
        }
        return tlvList;
    }

    private String findAppName(byte[] aid) {
        for (CandidateAppInfo app : candidateApps) {
            if (Arrays.equals(app.getAID(), aid)) {
                return appName(app);
            }
        }
        return "";
    }

    /**
     * Uses the APN only when it is non-empty, its first byte is non-zero and IssCTIndexFlag is 1.
     * Otherwise it uses the label if its first byte is non-zero; both are decoded as GBK. Failing
     * both, it returns the AID in hex, and a GBK failure returns an empty string.
     */
    private static String appName(CandidateAppInfo app) {
        try {
            if (app.getAPN().length > 0 && app.getAPN()[0] != 0 && app.getIssCTIndexFlag() == 1) {
                return new String(app.getAPN(), "GBK");
            }
            if (app.getAppLabel().length > 0 && app.getAppLabel()[0] != 0) {
                return new String(app.getAppLabel(), "GBK");
            }
            return BytesUtil.bytes2HexString(app.getAID());
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Must show appList and later call callback.accept with a 1-based choice.
     */
    protected abstract void promptChoice(List<String> appList, PBOCTransaction.SelectAppCallback callback);

    /**
     * Called when the chosen log has no records or no record could be read.
     */
    protected abstract void onTransactionEnd();

    /**
     * Called when application selection succeeds but returns no candidates.
     */
    protected abstract void onNoCandidates();

    protected abstract void onError(int errorCode);

    /**
     * Receives one TLVDataList per successfully read record, in record order.
     */
    protected abstract void onRecords(List<TLVDataList> recordList);

    /**
     * Writes the kernel's log before passing the code to onError, so the log is already written
     * when the subclass handles the error.
     */
    final void reportError(int ret) {
        Log.d(TAG, "---------------error(" + ret + ")---------------");
        String kernelLog = kernel.getKernelLog();
        Log.i("L2 kern log", "" + kernelLog);
        onError(ret);
    }
}
