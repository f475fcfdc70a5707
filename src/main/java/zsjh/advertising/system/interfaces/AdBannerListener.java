package zsjh.advertising.system.interfaces;

import android.view.View;

/**
 * Banner广告回调
 */
public interface AdBannerListener {
    /** 广告已显示；自有广告显示在传入的布局中时 view 为 null */
    void onAdDisplay(View view);

    void onAdClick();

    void onAdFailed(String message);
}
