/*
 * Singleton that detects a contactless card on either the default RF reader or a named one,
 * classifies it, and then activates it to hand back an RFDriver. searchCard picks the reader from
 * the config and stores it in rfCardReader; stopSearch and activate both work on that stored
 * reader and do nothing until a search has set it. Detection reports a type string that activate
 * takes as input, so the order is searchCard, then onDetected, then activate. Failures become
 * listener calls with code 4 for detection, 5 for activation, 99 for a service crash and 100 when
 * a request throws.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;

/**
 * RF 卡搜索类。
 */
public class RfCardSearcher {

    private static final String TAG = RfCardSearcher.class.getSimpleName();
    private static final RfCardSearcher instance = new RfCardSearcher();
    /**
     * Replaced on each searchCard call, so stopSearch and activate act on whichever reader the
     * latest search chose.
     */
    private RFCardReader rfCardReader;
    private RFDriver driver;

    public interface RfDetectListener {

        /**
         * RF 卡探测成功
         *
         * @param rfType 卡类型
         */
        void onDetected(String rfType);

        /**
         * RF 卡探测错误
         *
         * @param code  错误码
         * @param message 错误信息
         */
        void onDetectError(int code, String message);
    }

    public interface RfActivateListener {
        /**
         * RF 卡激活成功
         *
         * @param driver 卡驱动
         */
        void onActivated(RFDriver driver);


        /**
         * RF 卡激活失败
         *
         * @param code  错误码
         * @param message 错误信息
         */
        void onActivateFailed(int code, String message);
    }

    /**
     * Filled from the search bundle by CardReader; only type decides between the two reader
     * instances, and name is read only when type is 1.
     */
    public static final class RfDeviceConfig {
        /**
         * 设备类型
         */
        public int type; // 1 = other instance, otherwise the default instance

        /**
         * 模块设备名称；设备类型为 1 时使用
         */
        public String name;

    }

    public static RfCardSearcher getInstance() {
        return instance;
    }

    private RfCardSearcher() {
    }

    /**
     * 搜索 RF 卡
     *
     * @param config   {@link RfDeviceConfig} RF 卡搜索配置
     * @param listener 搜卡回调
     */
    public final void searchCard(RfDeviceConfig config, final RfDetectListener listener) {
        // A null listener makes the call a silent no-op, so no reader is chosen and rfCardReader
        // keeps its previous value.
        if (listener == null) {
            return;
        }

        // Any type other than 1, including the default 0, selects the default reader instance.
        if (config.type == 1) {
            rfCardReader = RFCardReader.getOtherInstance(config.name);
        } else {
            rfCardReader = RFCardReader.getInstance();
        }

        try {
            // The named reader needs the extended search listener; both listener bodies are the
            // same, so any change to the type mapping or the messages must be made in both.
            if (config.type == 1) {
                rfCardReader.searchCard(new RFCardReader.OnSearchListenerEx() {
                    @Override
                    public void onCardPass(int cardType) {
                        // Only card type 5 is reported as TYPEB; 2, 3, 4 and every unlisted type
                        // are reported as PRO, so for example a cardType of 7 yields PRO.
                        switch (cardType) {
                            case 2:
                            case 3:
                            case 4:
                                listener.onDetected("PRO");
                                break;
                            case 5:
                                listener.onDetected("TYPEB");
                                break;
                            default:
                                listener.onDetected("PRO");
                                break;
                        }
                    }

                    @Override
                    public void onFail(int reason) {
                        String message;
                        // Reasons 162, 163, 164, 167 and 179 each get a fixed message and any
                        // other reason a generic one; all are sent with code 4.
                        switch (reason) {
                            case 162:
                                message = "通信错误";
                                break;
                            case 163:
                                message = "卡片返回数据不符合规范要求";
                                break;
                            case 164:
                                message = "感应区内多卡存在";
                                break;
                            case 167:
                                message = "超时无响应";
                                break;
                            case 179:
                                message = "Pro卡或者TypeB卡未激活";
                                break;
                            default:
                                message = "未知错误";
                                break;
                        }
                        listener.onDetectError(4, message);
                    }

                    @Override
                    public void onCrash() {
                        listener.onDetectError(99, "设备服务异常");
                    }
                });
            } else {
                rfCardReader.searchCard(new RFCardReader.OnSearchListener() {
                    @Override
                    public void onCardPass(int cardType) {
                        // Same mapping as the extended listener above: type 5 gives TYPEB,
                        // everything else PRO.
                        switch (cardType) {
                            case 2:
                            case 3:
                            case 4:
                                listener.onDetected("PRO");
                                break;
                            case 5:
                                listener.onDetected("TYPEB");
                                break;
                            default:
                                listener.onDetected("PRO");
                                break;
                        }
                    }

                    @Override
                    public void onFail(int reason) {
                        String message;
                        switch (reason) {
                            case 162:
                                message = "通信错误";
                                break;
                            case 163:
                                message = "卡片返回数据不符合规范要求";
                                break;
                            case 164:
                                message = "感应区内多卡存在";
                                break;
                            case 167:
                                message = "超时无响应";
                                break;
                            case 179:
                                message = "Pro卡或者TypeB卡未激活";
                                break;
                            default:
                                message = "未知错误";
                                break;
                        }
                        listener.onDetectError(4, message);
                    }

                    @Override
                    public void onCrash() {
                        listener.onDetectError(99, "设备服务异常");
                    }
                });
            }

        } catch (final RequestException e) {
            // Thrown when the search request cannot be made; it is reported to the listener as
            // code 100 and not rethrown.
            e.printStackTrace();
            listener.onDetectError(100, "设备服务出错");
        }
    }

    /**
     * 停止 RF 卡搜索
     */
    public final void stopSearch() {
        // Without a prior searchCard there is no reader to stop, so the call returns quietly.
        if (rfCardReader == null) {
            return;
        }

        try {
            rfCardReader.stopSearch();
        } catch (final RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * RF 卡激活。
     *
     * @param rfType   卡类型；TYPEB 按 CPU 卡激活
     * @param listener 卡激活回调
     */
    public final void activate(final String rfType, final RfActivateListener listener) {
        // If no search has picked a reader, activation returns without calling the listener at
        // all, so a caller waiting for a result gets none.
        if (rfCardReader == null) {
            return;
        }

        try {
            String type = rfType;
            // TYPEB cards are activated with the CPU driver type; other values, such as PRO from
            // detection, are passed to the reader unchanged.
            if (rfType.equals("TYPEB")) {
                type = "CPU";
            }
            driver = rfCardReader.getDriver(type);
            rfCardReader.activate(type, new RFCardReader.OnActiveListener() {
                @Override
                public void onCardActivate(RFDriver rfDriver) {
                    listener.onActivated(rfDriver);
                }

                @Override
                public void onActivateError(int reason) {
                    // The reader's reason is not passed on: activation failure and an unsupported
                    // type are both reported as code 5 and told apart only by the message.
                    listener.onActivateFailed(5, "卡片激活失败");
                }

                @Override
                public void onUnsupport(String type) {
                    listener.onActivateFailed(5, "卡片不支持");
                }

                @Override
                public void onCrash() {
                    listener.onActivateFailed(99, "设备服务异常");
                }
            });
        } catch (final RequestException e) {
            // A RequestException from either getDriver or activate is reported as code 100.
            e.printStackTrace();
            listener.onActivateFailed(100, "设备服务出错");
        }
    }
}
