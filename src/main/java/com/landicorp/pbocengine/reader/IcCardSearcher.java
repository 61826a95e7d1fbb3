/*
 * Wraps the insert-card reader as a singleton that first waits for an IC card to be inserted and
 * then, in a separate call, powers it up through the CPU driver taken from that reader. Device
 * callbacks and request failures are all turned into listener calls with a numeric code and a
 * message: 2 for search failures, 3 for power-up failures, 99 when the device service crashes and
 * 100 when the request itself throws. CardReader calls powerUp from its onCardInsert handler, so
 * power-up follows a detected insertion.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.exception.RequestException;

/**
 * IC 卡搜索类
 */
public final class IcCardSearcher {

    private static final IcCardSearcher instance = new IcCardSearcher();
    private InsertCardReader insertCardReader = InsertCardReader.getInstance();
    /**
     * The CPU driver is fetched once, when the singleton is built, and reused for every power-up.
     */
    private InsertCpuCardDriver cpuCardDriver = (InsertCpuCardDriver) insertCardReader.getDriver("CPU");

    public interface IcSearchListener {
        /**
         * IC 卡插入
         */
        void onCardInsert();

        /**
         * IC 卡搜索错误
         *
         * @param code  错误码
         * @param message 错误信息
         */
        void onSearchError(int code, String message);
    }

    public interface IcPowerupListener {
        /**
         * IC 卡上电返回 ATR
         *
         * @param state ATR 合法性状态{@see InsertCpuCardDriver}
         * @param atr   ATR byte[] 形式数据
         */
        void onPowerup(int state, byte[] atr);

        /**
         * IC 卡上电错误
         *
         * @param code  错误码
         * @param message 错误信息
         */
        void onPowerupError(int code, String message);
    }

    public static IcCardSearcher getInstance() {
        return instance;
    }

    private IcCardSearcher() {
    }

    /**
     * 搜索IC 卡
     *
     * @param listener 搜卡回调
     */
    public final void searchCard(final IcSearchListener listener) {
        // Unlike RfCardSearcher.searchCard, a null listener here is rejected with an exception
        // rather than ignored.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        try {
            insertCardReader.searchCard(new InsertCardReader.OnSearchListener() {
                public void onCardInsert() {
                    listener.onCardInsert();
                }

                public void onFail(int reason) {
                    String message;
                    // Reasons 138 and 143 get their own messages and any other reason falls to the
                    // generic one; all are reported with code 2.
                    switch (reason) {
                        case 138:
                            message = "检测卡片超时";
                            break;
                        case 143:
                            message = "检测卡失败";
                            break;
                        default:
                            message = "未知错误";
                    }
                    listener.onSearchError(2, message);
                }

                public void onCrash() {
                    listener.onSearchError(99, "设备服务异常");
                }
            });
        } catch (final RequestException e) {
            // A RequestException means the search never started, so the failure goes to the
            // listener as code 100 instead of being thrown to the caller.
            e.printStackTrace();
            listener.onSearchError(100, "设备服务出错");
        }
    }

    /**
     * 停止IC 卡搜索
     */
    public final void stopSearch() {
        // Stop failures are only printed, never passed on to the caller.
        try {
            insertCardReader.stopSearch();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * IC 卡上电
     *
     * @param listener 上电回调
     */
    public final void powerUp(final IcPowerupListener listener) {
        try {
            cpuCardDriver.powerup(new InsertCpuCardDriver.OnPowerupListener() {
                @Override
                public void onPowerup(int state, byte[] atr) {
                    listener.onPowerup(state, atr);
                }

                @Override
                public void onFail(int reason) {
                    // The driver's reason is dropped, so every power-up failure reaches the
                    // listener as code 3 with the same message.
                    listener.onPowerupError(3, "IC卡上电失败");
                }

                @Override
                public void onCrash() {
                    listener.onPowerupError(99, "设备服务异常");
                }
            });
        } catch (final RequestException e) {
            e.printStackTrace();
            listener.onPowerupError(100, "设备服务出错");
        }
    }
}
