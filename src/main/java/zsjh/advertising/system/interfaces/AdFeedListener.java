/*
 * Callback pair for feed ads: the list of ads to show, or a failure message.
 */
package zsjh.advertising.system.interfaces;

import java.util.List;

import zsjh.advertising.system.model.AdInfoBean;

/**
 * Feed广告回调
 */
public interface AdFeedListener {
    void onAdDisplay(List<AdInfoBean> adList);

    void onAdFailed(String message);
}
