/*
 * Rebuilds a row of recommendation items each time refreshData is called. Each AdvertInfo entry,
 * up to four, becomes an equally weighted item: a cover and a one-line title. The cover shows the
 * default image until its url loads through WebImageView. A click on an item opens its page
 * through AdverInfoManager, and an exposure is reported as the item is built. After the rebuild
 * the listener gets the first secondary title found, or onShowSignView when no item was added.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;

import java.util.List;

/**
 * The recommendations on top of the shelf: a row of up to four covers with titles from the
 * recommendation adverts. A cover opens its page. Without recommendations the shelf is asked to
 * show the sign-in strip instead.
 */
public class GuideViewNew extends LinearLayout {

    public interface OnRefreshCommend {
        /** 推荐区标题 */
        void onRefreshTitle(String title);

        /** 书架内容有变化 */
        void onRefreshShelf();

        /** 没有推荐时改为显示签到 */
        void onShowSignView();
    }

    private static final int MAX_ITEMS = 4;

    private OnRefreshCommend listener;

    public GuideViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setRefreshListener(OnRefreshCommend listener) {
        this.listener = listener;
    }

    /**
     * Shows the AdvertInfo entries of infos (other entries are skipped).
     */
    public void refreshData(List infos) {
        // Clears the previous row, so calling refreshData again replaces the items instead of
        // adding to them.
        removeAllViews();
        int count = 0;
        String title = null;
        if (infos != null) {
            for (Object o : infos) {
                // The loop runs over the whole list but adds nothing after the fourth item, and
                // non-AdvertInfo entries don't count. For a list of a string followed by five
                // AdvertInfo entries, the first four adverts are shown and count ends at 4.
                if (!(o instanceof AdvertInfo) || count >= MAX_ITEMS) {
                    continue;
                }
                AdvertInfo info = (AdvertInfo) o;
                addView(createItem(info), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The title comes from the first added entry that has one. If the first advert's
                // secondary title is null and the second's is "T", the listener receives "T".
                if (title == null && info.getVcSecTitle() != null) {
                    title = info.getVcSecTitle();
                }
                count++;
            }
        }
        if (listener != null) {
            // Without a listener the row is still built, but nobody is told whether it is empty.
            if (count == 0) {
                listener.onShowSignView();
            } else {
                // The listener gets an empty string when no added entry had a secondary title.
                listener.onRefreshTitle(title != null ? title : "");
            }
        }
    }

    private View createItem(final AdvertInfo info) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        WebImageView cover = new WebImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder must be set before setImageUrl, because WebImageView.setImageResource
        // clears the pending url and the loaded cover would then never be shown.
        cover.setImageResource(R.drawable.shelf_cover_defalt);
        // The cover is loaded at most 120 dp wide, twice the 60 dp width of its slot.
        cover.setImageUrl(info.getVcImgUrl(), (int) (120 * density));
        item.addView(cover, new LayoutParams((int) (60 * density), (int) (80 * density)));
        TextView name = new TextView(context);
        name.setText(info.getVcFstTitle());
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setTextColor(0xFF212121);
        item.addView(name);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdverInfoManager.getInstance().openWAP(getContext(), info);
            }
        });
        // Called once for each item every time refreshData builds the row, before the item is
        // added to the layout.
        AdverInfoManager.getInstance().doExpose(context, cover, info);
        return item;
    }
}
