/*
 * Connects the zsjh ad managers to kj screens. showFeed and showBookCover wait for an ad and place
 * it in row 0 of an AdRow, together with a listener that reports that row's display and clicks
 * back to the same manager. showBanner adds the banner view to a page bar. Ad failures are only
 * logged, and a failed banner also collapses its bar.
 */
package kj.fiction.bq.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

import zsjh.advertising.system.interfaces.AdBannerListener;
import zsjh.advertising.system.interfaces.AdBookCoverListener;
import zsjh.advertising.system.interfaces.AdFeedListener;
import zsjh.advertising.system.manager.AdBannerManager;
import zsjh.advertising.system.manager.AdBookCoverManager;
import zsjh.advertising.system.manager.AdFeedManager;
import zsjh.advertising.system.model.AdInfoBean;

/**
 * zsjh 广告模块的广告放到 kj 的页面上：书籍封面广告和 Feed 广告是列表中的一行（AdRow），Banner 广告
 * 显示在页面的广告栏中。广告的显示和点击交给广告管理类（它们上报给广告服务器）。
 */
public class AdHelper {

    private static final String TAG = "AdHelper";

    /** 第一行能显示一条广告（setAd）的列表 */
    public abstract static class AdRow<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        /**
         * Null means no ad row; subclasses treat position 0 as the ad only when this is set.
         */
        protected AdInfoBean ad;
        protected AdListener adListener;

        public void setAd(AdInfoBean ad, AdListener listener) {
            this.ad = ad;
            this.adListener = listener;
            // Adding the ad shifts every row down by one, so the whole list is redrawn.
            notifyDataSetChanged();
        }

        /** 广告占的行数 */
        protected int adRows() {
            // This is the offset between adapter positions and data items.
            return ad != null ? 1 : 0;
        }
    }

    /** 列表显示或点击广告那一行时调用 */
    public interface AdListener {
        void onShow(View row);

        void onClick(View row);
    }

    /** 列表中的一条 Feed 广告 */
    public static void showFeed(Context context, final AdRow<?> list) {
        final AdFeedManager manager = new AdFeedManager(context);
        manager.setFeedConfigure(new AdFeedListener() {
            @Override
            public void onAdDisplay(List<AdInfoBean> adList) {
                // Only the first ad of the delivered list is used.
                final AdInfoBean ad = adList.get(0);
                list.setAd(ad, new AdListener() {
                    @Override
                    public void onShow(View row) {
                        // The listener captures the ad and its manager, so the reports go out with
                        // this ad's id.
                        manager.onShow(ad.getAdId(), row);
                    }

                    @Override
                    public void onClick(View row) {
                        manager.onClick(ad.getAdId(), row);
                    }
                });
            }

            @Override
            public void onAdFailed(String message) {
                Log.d(TAG, message);
            }
        }, 1);
    }

    /** 书架书籍中的一条书籍封面广告 */
    public static void showBookCover(Context context, final AdRow<?> list) {
        // Uses the instance returned by getInstance, while showFeed creates a new manager on each
        // call.
        final AdBookCoverManager manager = AdBookCoverManager.getInstance(context);
        manager.setBookCoverConfigure(new AdBookCoverListener() {
            @Override
            public void onAdDisplay(final AdInfoBean ad) {
                list.setAd(ad, new AdListener() {
                    @Override
                    public void onShow(View row) {
                        manager.onShow(ad.getAdId(), row);
                    }

                    @Override
                    public void onClick(View row) {
                        // The click on a book cover ad is reported with the row only, not the ad
                        // id.
                        manager.onClick(row);
                    }
                });
            }

            @Override
            public void onAdFailed(String message) {
                Log.d(TAG, message);
            }
        });
    }

    /** 页面广告栏 bar 中的 Banner 广告（载入时 INVISIBLE，以便量出大小载入图片）；没有广告时收起 */
    public static void showBanner(Context context, final RelativeLayout bar) {
        // The bar is kept in layout but hidden while the banner loads.
        bar.setVisibility(View.INVISIBLE);
        new AdBannerManager(context).setBannerConfigure(new AdBannerListener() {
            @Override
            public void onAdDisplay(View view) {
                // A null view still makes the bar visible, with nothing added to it.
                if (view != null) {
                    bar.addView(view);
                }
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdFailed(String message) {
                Log.d(TAG, message);
                // GONE frees the bar's space when no banner comes.
                bar.setVisibility(View.GONE);
            }
        }, bar);
    }
}
