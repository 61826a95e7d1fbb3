/*
 * Runs a UnionPay PBOC or EMV card transaction on the terminal's EMVL2 kernel, for callers that
 * use start, start(cardType), fallback or continueCard and later processOnlineResult. Each flow
 * starts a LooperThread whose looper runs the first PendingAction. Every listener prompt carries a
 * callback that posts the next step back through postTask, so the steps run one at a time on that
 * thread. prepare loads AIDs, CA public keys, terminal data and transaction tags before
 * application selection or qPBOC, so the setters take effect when a flow starts. A flow ends in
 * finish, which aborts the looper, or at the first cryptogram, where the ARQC field-55 data is
 * kept for the second cryptogram.
 */
package com.landicorp.pbocengine.impl;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.pbocengine.PBOCEngine;
import com.landicorp.pbocengine.parameter.AidParameter;
import com.landicorp.pbocengine.parameter.AidParameterStore;
import com.landicorp.pbocengine.parameter.CapKeyStore;
import com.landicorp.pbocengine.parameter.GmCapKeyStore;
import com.landicorp.pbocengine.parameter.RecordScanner;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The UnionPay PBOC transaction on the terminal's EMV kernel. Each flow runs on its own looper
 * thread (LooperThread) and moves on by postTask; an answer callback posts the next step.
 */
public final class EmvTransaction implements PBOCTransaction {

    private static final String TAG = "[UnionPayPBOCTransaction]";
    /** 联机请求的55域数据 */
    private static final String[] FIELD55_TAGS = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C",
            "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "9F63"};
    /**
     * Tags returned by getResultTlv after the second cryptogram; tags the kernel does not hold are
     * skipped.
     */
    private static final String[] RESULT_TAGS = {"9F26", "9F27", "9F10", "9F36", "95", "9B", "8A"};
    /**
     * Tags captured by beforeShowMessage when an ARQC is reported; the issuer script tag is
     * appended to them after the second cryptogram.
     */
    private static final String[] REVERSAL_TAGS = {"95", "9F10", "9F1E", "9F36"};

    /**
     * One step of a flow.
     */
    private interface PendingAction extends Runnable {
    }

    private TransactionListener listener;
    private Handler handler;
    private Looper looper;
    /**
     * Volatile because abort and isRunning run on the caller's thread, while postTask and
     * LooperThread read the flag on the looper thread.
     */
    private volatile boolean stopped;
    /**
     * Handed over through a field because LooperThread can only post it once its looper and
     * handler exist.
     */
    private PendingAction startTask;
    private final EMVL2 emvL2 = EMVL2.getInstance();
    private boolean qpbocForceOnline;

    /**
     * Also the monitor that abort shares with LooperThread.run, so a flow is either stopped before
     * its looper exists or has its looper quit.
     */
    private LooperThread thread;
    private boolean debugEnabled;
    private boolean supportEC;
    private boolean supportSM;
    private boolean needCDCVM;
    private boolean pbocForceOnline;
    private boolean pbocFirst;
    /**
     * Only process() changes this, and only to false; it picks the kernel kind in prepare and the
     * result of getCardMode.
     */
    private boolean quickPath = true;
    private int cardType;
    private int transType;
    /**
     * In the currency's smallest unit; 0 makes start(cardType) ask the listener for the amount
     * before reading the card.
     */
    private long authAmount;
    private String processCode = "00";
    private String merchantName;
    private String merchantId;
    private String terminalId;
    private RFCpuCardDriver rfDriver;
    /**
     * Refilled by each application selection; choose reads it with a 1-based index.
     */
    private final List<CandidateAppInfo> candidates = new ArrayList<CandidateAppInfo>();
    private CandidateAppInfo selectedApp;
    /**
     * Set when a first cryptogram or qPBOC returns an ARQC and cleared by processOnlineResult, so
     * only one second cryptogram follows each ARQC.
     */
    private boolean arqcPending;
    private String arqcData;
    private String reversalTlv = "";

    @Override
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void setSupportEC(boolean support) {
        supportEC = support;
    }

    @Override
    public void setSupportSM(boolean support) {
        supportSM = support;
    }

    @Override
    public void setNeedCDCVM(boolean need) {
        needCDCVM = need;
    }

    @Override
    public void setQPBOCForceOnline(boolean forceOnline) {
        qpbocForceOnline = forceOnline;
    }

    @Override
    public void setPBOCForceOnline(boolean forceOnline) {
        pbocForceOnline = forceOnline;
    }

    @Override
    public void setPBOCFirst(boolean first) {
        pbocFirst = first;
    }

    @Override
    public void setCardType(int type) {
        cardType = type;
    }

    @Override
    public void setTransType(int type) {
        transType = type;
    }

    @Override
    public void setAuthAmount(long amount) {
        authAmount = amount;
    }

    @Override
    public void setProcessCode(String code) {
        processCode = code;
    }

    @Override
    public void setMerchantName(String name) {
        merchantName = name;
    }

    @Override
    public void setMerchantId(String id) {
        merchantId = id;
    }

    @Override
    public void setTerminalId(String id) {
        terminalId = id;
    }

    @Override
    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    private boolean isSupportEC() {
        return supportEC;
    }

    private boolean isFlag9F66Needed() {
        return needCDCVM;
    }

    /**
     * 参数表中有非接限额（DF19、DF20 或 DF21）时支持qPBOC
     */
    @Override
    public boolean isQPBOCEnabled() {
        // An array so the anonymous callback can write the answer back.
        final boolean[] found = {false};
        AidParameterStore.getInstance().scan(new RecordScanner.AidCallback() {
            @Override
            public boolean accept(Object o) {
                AidParameter p = (AidParameter) o;
                // Each record visited overwrites found[0]; returning false on the first record
                // with a contactless limit asks the scan to stop there.
                found[0] = p.getRfFloorLmt() != null || p.getRfLimt() != null || p.getRfCVMLimt() != null;
                return !found[0];
            }
        });
        return found[0];
    }

    /**
     * 1 while this contactless transaction takes the quick path, else 0.
     */
    @Override
    public int getCardMode() {
        // A flow counts as ended only once a thread has been started and then stopped, so before
        // any flow the mode can still be 1.
        boolean ended = thread != null && stopped;
        // Quick only for a contactless card on the quick path, when PBOC is not preferred, and not
        // for balance checks, the simple flow or Q_QUERY.
        boolean quick = cardType == PBOCEngine.CARD_RF && quickPath && !pbocFirst && !ended
                && transType != PBOCEngine.CHECK_BALANCE && transType != PBOCEngine.SIMPLE_PROCESS
                && transType != PBOCEngine.Q_QUERY;
        return quick ? 1 : 0;
    }

    @Override
    public void initRfDevice(String deviceName) {
        rfDriver = (RFCpuCardDriver) RFCardReader.getOtherInstance(deviceName).getDriver("CPU");
    }

    @Override
    public RFCpuCardDriver getRfCardDriver() {
        return rfDriver;
    }

    /* 流程 */

    @Override
    public void start() {
        // qPBOC goes straight to the kernel's contactless flow, with no separate application
        // selection step.
        run(new PendingAction() {
            @Override
            public void run() {
                quickPboc();
            }
        });
    }

    @Override
    public void start(int cardType) {
        this.cardType = cardType;
        runAfterSelection(new PendingAction() {
            @Override
            public void run() {
                // An amount set beforehand skips the amount prompt, so the card is read at once.
                if (authAmount > 0) {
                    readCard();
                    return;
                }
                // The callback can arrive on any thread, so it posts readCard back to the flow's
                // looper instead of calling it.
                listener.onRequireAmount(new AmountCallback() {
                    @Override
                    public void run() {
                        postTask(new PendingAction() {
                            @Override
                            public void run() {
                                readCard();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 简化流程：选择应用并读应用数据
     */
    @Override
    public void fallback() {
        runAfterSelection(new PendingAction() {
            @Override
            public void run() {
                // Ends after selection and reading application data, with no cardholder
                // verification or cryptogram.
                if (emvL2.readAppData() != 0) {
                    finish(PBOCEngine.EMV_ERROR, "读卡片数据失败");
                } else {
                    finish(PBOCEngine.EMV_COMPLETE, "");
                }
            }
        });
    }

    /**
     * 选择应用并读电子现金余额（9F79）
     */
    @Override
    public void continueCard() {
        runAfterSelection(new PendingAction() {
            @Override
            public void run() {
                // The read's return value is not checked, so this flow always ends with
                // EMV_COMPLETE.
                emvL2.readCardData("9F79");
                finish(PBOCEngine.EMV_COMPLETE, "");
            }
        });
    }

    /**
     * Readies the full PBOC on the contactless card; start(cardType) runs it.
     */
    @Override
    public void process() {
        quickPath = false;
    }

    /**
     * Starts a flow whose first step is the application selection, then next.
     */
    private void runAfterSelection(final PendingAction next) {
        run(new PendingAction() {
            @Override
            public void run() {
                select(next);
            }
        });
    }

    /**
     * stopped is cleared before the thread starts, so the new LooperThread does not exit at once
     * on the flag left by an earlier flow.
     */
    private void run(PendingAction first) {
        startTask = first;
        stopped = false;
        thread = new LooperThread(this);
        thread.start();
    }

    /**
     * Reads the handler into a local once; a null handler (looper not yet created) or a stopped
     * flow drops the action, so nothing runs after abort or finish.
     */
    private void postTask(PendingAction action) {
        Handler h = handler;
        if (h != null && !stopped) {
            h.post(action);
        }
    }

    @Override
    public boolean abort() {
        // Before any flow has started there is nothing to stop, and false is returned.
        if (thread == null) {
            return false;
        }
        // Locking the thread object keeps this from interleaving with LooperThread.run: either run
        // sees stopped and never loops, or looper is already set here and gets quit.
        synchronized (thread) {
            boolean running = !stopped;
            stopped = true;
            if (looper != null) {
                looper.quit();
            }
            // True only when this call is the one that stopped a running flow; a second abort
            // returns false.
            return running;
        }
    }

    @Override
    public boolean isRunning() {
        return thread != null && !stopped;
    }

    /**
     * Aborting first drops any step still queued, so nothing runs after the listener hears the
     * end; with debugging on, the kernel log is written before that.
     */
    private void finish(int ret, String message) {
        abort();
        if (debugEnabled) {
            Log.d(TAG, emvL2.getKernelLog());
        }
        listener.onPBOCTransactionFinish(ret, message);
    }

    /**
     * 向内核载入AID、公钥、终端参数和交易数据
     */
    private void prepare() {
        // Resets the kernel, then replaces its AID list and CA key list, so nothing is left over
        // from an earlier transaction.
        emvL2.initTransaction();
        // The kernel kind depends on a contactless card on the quick path; every other case uses
        // 0.
        emvL2.setKernKind(cardType == PBOCEngine.CARD_RF && quickPath ? 68 : 0);
        emvL2.delAllTerminalAIDList();
        AidParameterStore.getInstance().scan(new AidListAdder(this));
        emvL2.delAllCAPKey();
        RecordScanner.AidCallback addKey = new RecordScanner.AidCallback() {
            @Override
            public boolean accept(Object o) {
                emvL2.addCAPKey((PublicKeyInfo) o);
                return true;
            }
        };
        CapKeyStore.getInstance().scan(addKey);
        // National-algorithm keys are added to the same kernel key list, only when SM support is
        // on.
        if (supportSM) {
            GmCapKeyStore.getInstance().scan(addKey);
        }
        emvL2.setTerminalFixData(EmvConfig.getFixData());
        emvL2.setTerminalConfiguration(EmvConfig.getConfiguration());
        // 9F02 gets the amount known at this point; readCard sets it again after the amount
        // prompt.
        emvL2.setTLV("9F02", amount());
        emvL2.setTLV("9C", ByteUtil.hexString2Bytes(processCode));
        emvL2.setTLV("9F4E", merchantName == null ? null : ByteUtil.toGBK(merchantName));
        emvL2.setTLV("9F16", merchantId == null ? null : ByteUtil.toGBK(merchantId));
        emvL2.setTLV("9F1C", terminalId == null ? null : ByteUtil.toGBK(terminalId));
        // One timestamp feeds both tags, so 9A (the yyMMdd part) and 9F21 (the HHmmss part) always
        // agree.
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        emvL2.setTLV("9A", ByteUtil.hexString2Bytes(now.substring(0, 6)));
        emvL2.setTLV("9F21", ByteUtil.hexString2Bytes(now.substring(6)));
    }

    /**
     * The amount is written as 12 decimal digits before conversion; for 1234 the string is
     * 000000001234.
     */
    private byte[] amount() {
        return ByteUtil.hexString2Bytes(String.format(Locale.US, "%012d", authAmount));
    }

    private CardTypeInfo cardInfo() {
        CardTypeInfo info = new CardTypeInfo();
        info.setCardType(cardType);
        // Protocol 1 for a contactless card, 0 for any other card type.
        info.setProtocol(cardType == PBOCEngine.CARD_RF ? 1 : 0);
        return info;
    }

    /**
     * 应用选择：无应用结束；多个应用由持卡人选择（从1开始）
     */
    private void select(final PendingAction next) {
        prepare();
        candidates.clear();
        // The kernel fills candidates with the card's applications that match the terminal AID
        // list.
        int ret = emvL2.startAppSelection(cardInfo(), 0, candidates);
        if (ret != 0) {
            finish(PBOCEngine.EMV_ERROR, String.format("应用选择失败[%02X]", ret));
        } else if (candidates.isEmpty()) {
            finish(PBOCEngine.EMV_NO_APPLICATION, "无卡片应用");
        } else if (candidates.size() == 1) {
            // A single application is chosen without asking the cardholder.
            choose(1, next);
        } else {
            // The listener gets a copy, so it cannot change the list that choose reads; its answer
            // is a 1-based index, posted back to the looper.
            listener.onSelectApplication(new ArrayList<CandidateAppInfo>(candidates), new SelectAppCallback() {
                @Override
                public void accept(final int select) {
                    postTask(new PendingAction() {
                        @Override
                        public void run() {
                            choose(select, next);
                        }
                    });
                }
            });
        }
    }

    private void choose(int index, PendingAction next) {
        // The kernel takes the same 1-based index; the candidate is read at index - 1 only after
        // the kernel accepts it.
        if (emvL2.selectApp(index) != 0) {
            finish(PBOCEngine.EMV_ERROR, "应用选择失败");
            return;
        }
        selectedApp = candidates.get(index - 1);
        next.run();
    }

    private void readCard() {
        // Reading application data is what loads the PAN, card sequence number and expiry that the
        // listener is asked to confirm.
        if (emvL2.readAppData() != 0) {
            finish(PBOCEngine.EMV_ERROR, "读卡片数据失败");
            return;
        }
        // Set again because prepare may have run with no amount yet, before the onRequireAmount
        // answer.
        emvL2.setTLV("9F02", amount());
        listener.onConfirmCardInfo(getData("PAN"), getData("CARD_SN"), getData("EXPIRED_DATE"), new CardConfirmCallback() {
            @Override
            public void run() {
                postTask(new PendingAction() {
                    @Override
                    public void run() {
                        verifyCardholder();
                    }
                });
            }
        });
    }

    /**
     * 持卡人验证：按卡片CVM列表（8E）的第一条规则
     */
    private void verifyCardholder() {
        final PendingAction next = new PendingAction() {
            @Override
            public void run() {
                firstAc();
            }
        };
        // Only the first CVM rule is used; with 8E 00000000000000004203, byte 8 is 0x42, its low
        // six bits give 0x02, and the online PIN branch runs.
        switch (cvmCode(emvL2.getTLV("8E"))) {
            case 0x20:
                // The prompt shows the certificate type from 9F62 and the number from 9F61, read
                // as GBK text.
                listener.onConfirmCertInfo(certType(emvL2.getTLV("9F62")), getText("9F61"), new CertConfirmCallback() {
                    @Override
                    public void onFirst() {
                        // The first option cancels, the second continues to the first cryptogram,
                        // and the third ends with a cardholder verification error.
                        postTask(new PendingAction() {
                            @Override
                            public void run() {
                                finish(PBOCEngine.EMV_ERROR, "持卡人取消");
                            }
                        });
                    }

                    @Override
                    public void onSecond() {
                        postTask(next);
                    }

                    @Override
                    public void onThird() {
                        postTask(new PendingAction() {
                            @Override
                            public void run() {
                                finish(PBOCEngine.EMV_CARD_HOLDER_VALIDATE_ERROR, "持卡人证件不符");
                            }
                        });
                    }
                });
                break;
            case 0x02:
                // The online PIN is not checked here; whatever the PIN result, the first
                // cryptogram is posted next.
                new PinThenPostTask(this, next).run();
                break;
            case 0x01:
                askOfflinePin(next);
                break;
            default:
                // Any other code, or no rule at all (-1), goes straight to the first cryptogram
                // without verification.
                next.run();
                break;
        }
    }

    private void askOfflinePin(final PendingAction next) {
        // The remaining tries come from the first byte of 9F17, or 0 when the card has no 9F17.
        byte[] tries = emvL2.getTLV("9F17");
        listener.onCardHolderValidateOfflinePin(tries == null ? 0 : tries[0], new PinCallback() {
            @Override
            public void onEnd() {
                // Ending the prompt without PIN data skips offline verification and continues to
                // the first cryptogram.
                postTask(next);
            }

            @Override
            public void onData(final byte[] data) {
                postTask(new PendingAction() {
                    @Override
                    public void run() {
                        int left = emvL2.verifyOfflinePin(data);
                        // The kernel's answer decides the next step: 0 continues, a positive count
                        // asks for the PIN again with the new tries from 9F17, and a negative
                        // value ends the flow as locked.
                        if (left == 0) {
                            next.run();
                        } else if (left > 0) {
                            askOfflinePin(next);
                        } else {
                            finish(PBOCEngine.EMV_CARD_HOLDER_VALIDATE_ERROR, "脱机PIN已锁定");
                        }
                    }
                });
            }
        });
    }

    /**
     * The CVM code of the first rule of a CVM list (8E): after the two 4-byte amounts, each rule
     * is two bytes, the code in the low six bits of the first. -1 when the list has no rule.
     */
    private static int cvmCode(byte[] cvmList) {
        // The list needs at least 10 bytes for one rule; byte 8 is the first rule's first byte,
        // and masking 0x3F drops its two high bits.
        return cvmList == null || cvmList.length < 10 ? -1 : cvmList[8] & 0x3F;
    }

    /** 9F62 持卡人证件类型 */
    private static String certType(byte[] type) {
        String[] names = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其他"};
        // A null type gives the last name, and a type of 7 is clamped to index 5, the last name.
        int index = type == null ? names.length - 1 : Math.min(type[0] & 0xFF, names.length - 1);
        return names[index];
    }

    private void firstAc() {
        // The force-online setting is passed to the kernel, which returns the cryptogram
        // information (CID) that decides the branch below.
        int cid = emvL2.generateFirstAC(pbocForceOnline);
        String field55 = getTlvList(FIELD55_TAGS);
        // The looper is stopped before the result is reported, so the flow's thread ends here; the
        // second cryptogram later runs on whatever thread calls processOnlineResult.
        abort();
        // Only an ARQC leaves a second cryptogram pending; TC and AAC are reported at once with
        // the same field-55 data.
        if (cid == EMVL2.CID_ARQC) {
            arqcPending = true;
            arqcData = field55;
            new ShowMessageTask(this, field55).run();
        } else {
            listener.onActionAnalysisResult(cid == EMVL2.CID_TC ? PBOCEngine.AARESULT_TC : PBOCEngine.AARESULT_AAC, field55);
        }
    }

    /**
     * Keeps the reversal data of the ARQC before it is reported.
     */
    private void beforeShowMessage() {
        // Called just before an ARQC is reported, so the reversal data matches the cryptogram that
        // goes to the host.
        reversalTlv = getTlvList(REVERSAL_TAGS);
    }

    /**
     * 快速非接（qPBOC）
     */
    private void quickPboc() {
        // qPBOC does its own application selection inside startQPBOC, using the per-AID parameters
        // that the scan below appends to data.
        prepare();
        EMVL2.QPBOCDataV2 data = new EMVL2.QPBOCDataV2();
        AidParameterStore.getInstance().scan(new AppParamAdder(this, data));
        int ret = emvL2.startQPBOC(data, cardInfo());
        // Every result other than an ARQC ends the flow here, with the kernel's result code and
        // its message.
        if (ret != PBOCEngine.QPBOC_ARQC) {
            finish(ret, qpbocMessage(ret));
            return;
        }
        final String field55 = getTlvList(FIELD55_TAGS);
        arqcData = field55;
        arqcPending = true;
        beforeShowMessage();
        PendingAction report = new PendingAction() {
            @Override
            public void run() {
                finish(PBOCEngine.QPBOC_ARQC, field55);
            }
        };
        // The contactless CVM limit comes from the parameter record for the AID in 4F; without a
        // record or a limit, no PIN is asked.
        AidParameter parameter = AidParameterStore.getInstance().findAid(emvL2.getTLV("4F"));
        byte[] cvmLimit = parameter == null ? null : parameter.getRfCVMLimt();
        // The limit is read as decimal digits; with a limit of 000000010000, an amount of 12000
        // asks for the online PIN before reporting, and 9000 reports at once.
        if (cvmLimit != null && authAmount >= Long.parseLong(ByteUtil.fromBytes(cvmLimit))) {
            new PinThenRunTask(this, report).run();
        } else {
            report.run();
        }
    }

    private static String qpbocMessage(int ret) {
        switch (ret) {
            case PBOCEngine.QPBOC_TC:
                return "脱机批准";
            case PBOCEngine.QPBOC_AAC:
                return "脱机拒绝";
            case PBOCEngine.QPBOC_NO_APP:
                return "无卡片应用";
            case PBOCEngine.QPBOC_NOT_CPU_CARD:
                return "非CPU卡";
            case PBOCEngine.EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK:
                return "超过非接交易限额";
            default:
                return String.format("非接交易失败[%02X]", ret);
        }
    }

    /**
     * The second cryptogram from the host's data; ONLINE_RESULT_ERROR when no ARQC is pending.
     */
    @Override
    public int processOnlineResult(byte onlineFlag, String hostTlv, StringBuilder result) {
        // A second call after an ARQC, or a call with no ARQC, returns an error without touching
        // the kernel.
        if (!arqcPending) {
            return PBOCEngine.ONLINE_RESULT_ERROR;
        }
        arqcPending = false;
        // The host's TLV data goes to the kernel as bytes; onlineFlag 0 is passed as true, any
        // other value as false.
        int cid = emvL2.generateSecondAC(onlineFlag == 0, ByteUtil.hexString2Bytes(hostTlv));
        // Issuer script results are appended to the reversal data after the second cryptogram,
        // since the script runs during it.
        if (hasScript()) {
            reversalTlv += getScriptTlv();
        }
        result.append(getResultTlv());
        // The result TLV is appended to result on every path, including AAC.
        if (cid != EMVL2.CID_TC) {
            return PBOCEngine.ONLINE_RESULT_AAC;
        }
        // An approval is reported as online TC when onlineFlag is 0, otherwise as offline TC.
        return onlineFlag == 0 ? PBOCEngine.ONLINE_RESULT_TC : PBOCEngine.ONLINE_RESULT_OFFLINE_TC;
    }

    /* 数据 */

    @Override
    public boolean hasScript() {
        // DF31 is present only once the kernel has issuer script results.
        return emvL2.getTLV("DF31") != null;
    }

    @Override
    public String getScriptTlv() {
        return getTlvList(new String[]{"DF31"});
    }

    @Override
    public String getResultTlv() {
        return getTlvList(RESULT_TAGS);
    }

    @Override
    public String getReversalTlv() {
        return reversalTlv;
    }

    @Override
    public String getArqcData() {
        return arqcData;
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo() {
        return selectedApp;
    }

    @Override
    public byte[] getCardBytes(String tag) {
        return emvL2.getTLV(tag);
    }

    @Override
    public String getTlvList(String[] tags) {
        // Tags the kernel does not hold are skipped, so the result only holds the tags present, in
        // the array's order.
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            byte[] value = emvL2.getTLV(tag);
            if (value != null) {
                sb.append(TLVData.fromData(tag, value));
            }
        }
        return sb.toString();
    }

    /**
     * Named data ("PAN", "TRACK2", "CARD_SN", "EXPIRED_DATE", "DATE", "TIME", "BALANCE" or
     * "EC_BALANCE", "ARQC_DATA", "APP_LABEL", "APN"); any other name is an EMV tag, its value as
     * hex. Null when absent.
     */
    @Override
    public String getData(String name) {
        switch (name) {
            case "PAN":
                return ByteUtil.trimPadding(getHex("5A"));
            case "TRACK2":
                // The D separator of track 2 becomes '=' after padding is trimmed.
                String track2 = ByteUtil.trimPadding(getHex("57"));
                return track2 == null ? null : track2.replace('D', '=');
            case "CARD_SN":
                return getHex("5F34");
            case "EXPIRED_DATE":
                String expiry = getHex("5F24");
                // Only the first four digits of 5F24 are kept; 251231 gives 2512.
                return expiry == null ? null : expiry.substring(0, 4);
            case "DATE":
                return getHex("9A");
            case "TIME":
                return getHex("9F21");
            case "BALANCE":
            case "EC_BALANCE":
                return getHex("9F79");
            case "ARQC_DATA":
                return arqcData;
            case "APP_LABEL":
                return getHex("50");
            case "APN":
                return getHex("9F12");
            default:
                return getHex(name);
        }
    }

    private String getHex(String tag) {
        byte[] value = emvL2.getTLV(tag);
        return value == null ? null : ByteUtil.bytes2HexString(value);
    }

    private String getText(String tag) {
        byte[] value = emvL2.getTLV(tag);
        return value == null ? "" : ByteUtil.fromGBK(value);
    }

    /**
     * 卡组织：按所选应用AID的RID
     */
    @Override
    public String getCardOrg() {
        String aid = getHex("4F");
        // The first 10 hex digits of 4F are the RID; an AID beginning A000000333 gives CUP, and a
        // missing, short or unknown AID gives an empty string.
        if (aid == null || aid.length() < 10) {
            return "";
        }
        switch (aid.substring(0, 10)) {
            case "A000000333":
                return "CUP";
            case "A000000003":
                return "VIS";
            case "A000000004":
                return "MCC";
            case "A000000065":
                return "JCB";
            case "A000000025":
                return "AMX";
            case "A000000152":
                return "DCC";
            default:
                return "";
        }
    }

    /**
     * The AID's DDOL, else the default 9F3704.
     */
    private byte[] getDdol(AidParameter parameter) {
        byte[] ddol = parameter.getDDOL();
        // An AID record with no DDOL, or an empty one, gets the default DDOL.
        return ddol != null && ddol.length > 0 ? ddol : ByteUtil.hexString2Bytes("9F3704");
    }

    /**
     * Turns 12 digits into 6-byte BCD; BCD stays as it is, and null stays null.
     */
    private static byte[] convertLimit(byte[] limit) {
        // Only a 12-byte value is converted; a null or a value of any other length is returned
        // unchanged.
        if (limit == null || limit.length != 12) {
            return limit;
        }
        // The 12 digit bytes are read as text and then converted; the digits 000000010000 go to
        // hexString2Bytes as that string.
        return ByteUtil.hexString2Bytes(ByteUtil.fromBytes(limit));
    }

    /**
     * Turns a 4-byte binary amount (9F1B, DF15) into 12 digits.
     */
    private static byte[] formatLimit(byte[] amount) {
        if (amount == null) {
            return null;
        }
        // Big-endian: bytes 00 00 27 10 give 10000, formatted as 000000010000; a value longer than
        // eight bytes loses its high bytes by shifting.
        long value = 0;
        for (byte b : amount) {
            value = (value << 8) | (b & 0xFF);
        }
        // The digits are returned as the platform's default-encoded bytes, 12 long, which is the
        // length convertLimit converts.
        return String.format(Locale.US, "%012d", value).getBytes();
    }

    /**
     * Runnable that requests a PIN and then runs the pending action
     *
     */
    private static final class PinThenRunTask implements Runnable {
        final EmvTransaction outer;
        private final EmvTransaction.PendingAction action;

        /**
         * Holds the transaction and the pending action; the action runs after the PIN request ends,
         * whatever its outcome.
         */
        PinThenRunTask(EmvTransaction outer, EmvTransaction.PendingAction action) {
            this.outer = outer;
            this.action = action;
        }

        public final void run() {
            // The listener's PIN callback runs the action itself, so with qPBOC the report runs on
            // the thread that delivers the PIN.
            outer.listener.onCardHolderValidateOnlinePin(new RunActionPinCallback(action));
        }
    }

    /**
     * PIN callback that runs the pending action on either result
     *
     */
    private static final class RunActionPinCallback implements PBOCTransaction.PinCallback {
        private final EmvTransaction.PendingAction action;

        RunActionPinCallback(EmvTransaction.PendingAction action) {
            this.action = action;
        }

        /**
         * The PIN bytes are not used here; data and end both run the same action directly on the
         * callback's thread.
         */
        public final void onData(final byte[] encryptedPin) {
            action.run();
        }

        public final void onEnd() {
            action.run();
        }
    }

    /**
     * Runnable that requests a PIN and then posts the pending action
     *
     */
    private static final class PinThenPostTask implements Runnable {
        final EmvTransaction outer;
        private final EmvTransaction.PendingAction action;

        PinThenPostTask(EmvTransaction outer, EmvTransaction.PendingAction action) {
            this.outer = outer;
            this.action = action;
        }

        /**
         * Same PIN request as the direct-run variant, but the callback hands the action to postTask
         * instead of running it.
         */
        public final void run() {
            // Posting keeps the next step on the flow's looper, and postTask drops it if the flow
            // was aborted meanwhile.
            outer.listener.onCardHolderValidateOnlinePin(new PostActionPinCallback(this, action));
        }
    }

    /**
     * PIN callback that posts the pending action on either result
     *
     */
    private static final class PostActionPinCallback implements PBOCTransaction.PinCallback {
        final PinThenPostTask outer;
        private final EmvTransaction.PendingAction action;

        PostActionPinCallback(final PinThenPostTask outer, EmvTransaction.PendingAction action) {
            this.outer = outer;
            this.action = action;
        }

        /**
         * The PIN is not used; both outcomes pass the action to the transaction's postTask rather than
         * running it inside this callback.
         */
        public final void onData(final byte[] encryptedPin) {
            this.outer.outer.postTask(action);
        }

        public final void onEnd() {
            this.outer.outer.postTask(action);
        }
    }

    /**
     * Runnable to display message
     *
     */
    private static final class ShowMessageTask implements Runnable {
        final EmvTransaction outer;
        private final int resultCode;
        private final String message;

        ShowMessageTask(final EmvTransaction outer, String message) {
            this.outer = outer;
            // The result code is fixed at ARQC for every message; only the text varies between
            // instances.
            resultCode = PBOCEngine.AARESULT_ARQC;
            this.message = message;
        }

        public final void run() {
            outer.beforeShowMessage();
            outer.listener.onActionAnalysisResult(resultCode, message);
        }
    }

    /**
     * Adds AppParam with the information of EMV AID list
     *
     */
    private static final class AppParamAdder implements RecordScanner.AidCallback {
        final EmvTransaction outer;
        private final EMVL2.QPBOCDataV2 data;

        AppParamAdder(final EmvTransaction outer, EMVL2.QPBOCDataV2 data) {
            this.outer = outer;
            this.data = data;
        }

        /**
         * Builds one AppParam from each AID record and appends it to data; always returns true, for
         * every record.
         */
        @Override
        public final boolean accept(Object o) {
            final AidParameter parameter = (AidParameter) o;
            EMVL2.QPBOCDataV2.AppParam param = new EMVL2.QPBOCDataV2.AppParam();
            param.setAid(parameter.getAID());
            param.setPartSelect(parameter.getPartSelect());
            // The AID's own DDOL, or the default when the record has none.
            param.setDdol(outer.getDdol(parameter));
            param.setAppVerNo(parameter.getAppVerNo());
            param.setPercent(parameter.getPercent());
            param.setMaxPercent(parameter.getMaxPercent());
            param.setTac_Default(parameter.getTACDefault());
            param.setTac_Denial(parameter.getTACDenial());
            param.setTac_Online(parameter.getTACOnline());
            // The TDOL is the same fixed bytes for every AID and is not taken from the record.
            param.setTdol(BytesUtil.hexString2Bytes("9F0802"));
            param.setTmType(EmvConfig.getConfiguration().getTmType());
            // Contact limits go through formatLimit and then convertLimit; the contactless and EC
            // limits below go through convertLimit twice.
            param.setLmt(EmvTransaction.convertLimit(EmvTransaction.formatLimit(parameter.getLmt())));
            param.setFloorLmt(EmvTransaction.convertLimit(EmvTransaction.formatLimit(parameter.getFloorLmt())));
            param.setRfLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfLimt())));
            param.setRfCVMLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfCVMLimt())));
            param.setRfFloorLmt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getRfFloorLmt())));
            param.setEcLimt(EmvTransaction.convertLimit(EmvTransaction.convertLimit(parameter.getEcLimt())));
            param.setEcflag(parameter.getEcflag());
            // Only the first byte of the terminal capability array is kept; a null array leaves the
            // field unset, as does a null additional capability.
            if (parameter.getTmCap() != null) {
                param.setTmCap(parameter.getTmCap()[0]);
            }
            if (parameter.getTmCapAd() != null) {
                param.setTmCapAd(parameter.getTmCapAd());
            }
            Log.e("[UnionPayPBOCTransaction]", "startQPBOCSaleInBackground | isQPBOCForceOnline = " + outer.qpbocForceOnline + ", isSupportEC = " + outer.isSupportEC());
            // Either the force-online flag or missing EC support is enough to force the transaction
            // online.
            param.setForceOnline(outer.qpbocForceOnline || !outer.isSupportEC());
            // The 9F66 flag is set only when the transaction asks for it; otherwise it stays unset.
            if (outer.isFlag9F66Needed()) {
                param.setFlagFor9F66(BytesUtil.hexString2Bytes("00004000"));
            }
            // Each record adds one AppParam, so the qPBOC data carries one entry per stored AID,
            // in the store's scan order.
            data.addAppParam(param);
            return true;
        }
    }

    /**
     * Thread running Looper
     *
     */
    private static final class LooperThread extends Thread {
        final EmvTransaction outer;

        LooperThread(final EmvTransaction outer) {
            super();
            this.outer = outer;
        }

        public final void run() {
            synchronized (this) {
                // If the transaction is stopped before this thread gets the lock, no looper is created
                // and startTask never runs.
                if (outer.stopped) {
                    return;
                }
                // The looper is set up while holding the lock, so abort either sees no looper and
                // the stopped flag ends this run, or sees the looper and quits it.
                Looper.prepare();
                outer.looper = Looper.myLooper();
                outer.handler = new Handler(outer.looper);
                // stopped was checked above, so the first step is queued; it runs once Looper.loop
                // starts below.
                outer.postTask(outer.startTask);
            }
            // loop() runs outside the lock and blocks this thread until the looper quits.
            Looper.loop();
        }
    }

    /**
     * Aid-List-Adding callback
     *
     */
    private static final class AidListAdder implements RecordScanner.AidCallback {
        final EmvTransaction outer;

        AidListAdder(final EmvTransaction outer) {
            this.outer = outer;
        }

        /**
         * Registers each AID with its partial-selection flag in the EMV kernel; always returns true,
         * for every record.
         */
        @Override
        public final boolean accept(Object o) {
            final AidParameter param = (AidParameter) o;
            // Only the AID and the partial-selection flag reach the kernel's list; the other
            // per-AID parameters are supplied through AppParamAdder for qPBOC.
            outer.emvL2.setAidListItem(param.getAID(), param.getPartSelect());
            return true;
        }
    }
}
