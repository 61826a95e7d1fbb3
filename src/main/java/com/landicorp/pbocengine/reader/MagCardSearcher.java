/*
 * Wraps the platform magnetic stripe reader in a shared singleton. searchCard enables the tracks,
 * starts a search and turns each outcome into one callback on the given MagSearchListener. A swipe
 * whose track 2 passes the separator check becomes a SwipedCardData with the three tracks and the
 * fields parsed from track 2; every other outcome becomes onSwipeError with a code and message.
 * stopSearch ends a running search, and request failures are logged rather than thrown.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.pbocengine.model.SwipedCardData;

/**
 * 磁卡搜索类
 */
public final class MagCardSearcher {

    private static final MagCardSearcher instance = new MagCardSearcher();
    private MagCardReader magCardReader = MagCardReader.getInstance();

    public interface MagSearchListener {
        /**
         * 磁卡刷卡成功
         *
         * @param cardData 磁卡数据
         */
        void onSwipe(SwipedCardData cardData);

        /**
         * 磁卡刷卡错误
         *
         * @param code  错误码
         * @param message 错误信息
         */
        void onSwipeError(int code, String message);
    }

    private MagCardSearcher() {
    }

    public static MagCardSearcher getInstance() {
        return instance;
    }

    /**
     * 搜索磁卡
     *
     * @param listener 搜卡回调
     */
    public final void searchCard(final MagSearchListener listener) {
        // A null listener returns silently without starting a search.
        if (listener == null) {
            return;
        }

        try {
            // The track mask is set again before every search.
            magCardReader.enableTrack(7);
            magCardReader.searchCard(new MagCardReader.OnSearchListener() {
                @Override
                public void onCardStriped(boolean[] check, String[] track) {
                    // A track is kept only when its check flag is set; an unchecked track becomes
                    // an empty string rather than the reader's text.
                    String tk1 = check[0] ? track[0] : "";
                    String tk2 = check[1] ? track[1] : "";
                    String tk3 = check[2] ? track[2] : "";
                    // Without a separator in track 2 the swipe is reported as error code 1 and no
                    // card data is built.
                    if (!CardDataUtil.containsSeparator(tk2)) {
                        listener.onSwipeError(1, "磁道数据非法");
                        return;
                    }
                    // PAN, service code and expiry date all come from track 2 alone.
                    SwipedCardData cardData = new SwipedCardData();
                    cardData.setTrack1(tk1);
                    cardData.setTrack2(tk2);
                    cardData.setTrack3(tk3);
                    cardData.setPan(CardDataUtil.getPan(tk2));
                    cardData.setServiceCode(CardDataUtil.getServiceCode(tk2));
                    cardData.setExpiredDate(CardDataUtil.getExpiryDate(tk2));
                    listener.onSwipe(cardData);
                }

                @Override
                public void onFail(int reason) {
                    String message;
                    // Every failure reason is reported as code 1, the same code as invalid track
                    // data, so callers can tell them apart only by the message; unlisted reasons
                    // get the generic one.
                    switch (reason) {
                        case 2:
                            message = "空卡";
                            break;
                        case 3:
                            message = "需要重试";
                            break;
                        case 65281:
                            message = "磁道或数据校验不过";
                            break;
                        default:
                            message = "未知错误";
                            break;
                    }
                    listener.onSwipeError(1, message);
                }

                @Override
                public void onCrash() {
                    listener.onSwipeError(99, "设备服务异常");
                }

                // Accepts every read; track 2 is checked in onCardStriped instead.
                public boolean checkValid(int[] ints, String[] strings) {
                    return true;
                }
            });
        } catch (final RequestException e) {
            // A RequestException from enableTrack or searchCard is reported as code 100, so the
            // caller gets a callback instead of an exception.
            e.printStackTrace();
            listener.onSwipeError(100, "设备服务出错");
        }
    }

    /**
     * 停止磁卡搜索
     */
    public final void stopSearch() {
        // A failure while stopping is only logged; the caller is not told about it.
        try {
            magCardReader.stopSearch();
        } catch (final RequestException e) {
            e.printStackTrace();
        }
    }
}
