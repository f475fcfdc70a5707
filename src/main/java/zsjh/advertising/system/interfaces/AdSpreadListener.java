package zsjh.advertising.system.interfaces;

/**
 * 开屏广告回调
 */
public interface AdSpreadListener {
    /** 广告页已关闭 */
    void onAdClose();
}
