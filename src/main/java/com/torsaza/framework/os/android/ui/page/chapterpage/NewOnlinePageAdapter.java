/*
 * Adapts one page of an online book's chapter list to rows showing a name and a status. Rows come
 * from volList, and when isFromDb is set the row at selIndex is highlighted. The status combines
 * each NBSBookVolume's purchase state with a downloaded mark. That mark comes from asking
 * KOCFileUtil whether the chapter can be read offline for the current user.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;

/**
 * 在线书目录一页(最多 NewChapterPage.PAGE_COUNT 章)的列表适配器. 当前阅读的章节高亮,
 * 每章后面标出免费、收费或已购买, 以及已下载.
 */
public class NewOnlinePageAdapter extends BaseAdapter {
    private Context mContext;
    private NBSBookVolumeSet volList;
    private String bookId;
    private String bookName;
    /** 当前阅读的章节在这一页里 */
    private boolean isFromDb;
    /** 当前阅读的章节在这一页中的行号(从 0 开始) */
    private int selIndex;
    private int bookType;
    private String userId;

    public NewOnlinePageAdapter(Context context, NBSBookVolumeSet volList, String bookId, String bookName,
                                boolean isFromDb, int selIndex) {
        this.mContext = context;
        this.bookId = bookId;
        this.bookName = bookName;
        // The user name is read once, here. If nbsApi is null, userId stays null for every offline
        // check.
        this.userId = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        setDatas(volList, isFromDb, selIndex);
    }

    /**
     * Replaces the data without calling notifyDataSetChanged, so the list shows the new page only
     * once that is called.
     */
    public void setDatas(NBSBookVolumeSet volList, boolean isFromDb, int selIndex) {
        this.volList = volList;
        this.isFromDb = isFromDb;
        this.selIndex = selIndex;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    @Override
    public int getCount() {
        return volList == null ? 0 : volList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or an out-of-range position.
        return volList != null && position >= 0 && position < volList.size() ? volList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. Its three views are cached
        // in a ViewHolder on the tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chapter_page_new_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_chapter_name);
            holder.state = (TextView) convertView.findViewById(R.id.tv_chapter_state);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NBSBookVolume vol = volList.get(position);
        holder.name.setText(vol.name);
        // 行会被复用, 两种情况都要设置颜色和背景
        if (isFromDb && position == selIndex) {
            holder.name.setTextColor(0xff56768f);
            holder.layout.setBackgroundResource(R.color.chapter_light_background);
        } else {
            holder.name.setTextColor(0xff999999);
            holder.layout.setBackgroundResource(R.drawable.chapter_page_new_item_selector);
        }
        holder.state.setText(getStateText(vol));
        return convertView;
    }

    // 免费、已购买或收费（书城的 isc、isuc），已缓存的章节再标出已下载
    private String getStateText(NBSBookVolume vol) {
        String state = "";
        // The order decides the label: purchaseType 1 wins, then iscp 1, then purchaseType 2. For
        // example, purchaseType 2 with iscp 1 gives the bought label, and any other combination
        // leaves the text empty.
        if (vol.purchaseType == 1) {
            state = mContext.getString(R.string.free_txt);
        } else if (vol.iscp == 1) {
            state = "已购买";
        } else if (vol.purchaseType == 2) {
            state = mContext.getString(R.string.charged_txt);
        }
        // A cached chapter gets the downloaded mark, after a space when a purchase label exists. A
        // free cached chapter reads the free text, a space, then the mark; a chapter with no label
        // shows only the mark.
        if (KOCFileUtil.canOfflineRead(mContext, userId, bookName, bookId, vol.index)) {
            state = state.length() > 0 ? state + " 已下载" : "已下载";
        }
        return state;
    }

    static class ViewHolder {
        TextView name;
        TextView state;
        LinearLayout layout;
    }
}
