/*
 * Callback pair for a book-cover ad: the ad to show, or a failure message.
 */
package zsjh.advertising.system.interfaces;

import zsjh.advertising.system.model.AdInfoBean;

/**
 * 书籍封面广告回调
 */
public interface AdBookCoverListener {
    void onAdDisplay(AdInfoBean adInfo);

    void onAdFailed(String message);
}
