/*
 * Binds a bookshelf of books, an optional advert header and a trailing footer into either a list
 * or a grid, depending on the public isList flag. setDatas appends a footer sentinel item (percent
 * 1000) in shelf mode. getView picks a builder by each item's itemType, and each builder inflates
 * a layout and stores a holder as the view's tag. Book rows flow through setMiddleData to
 * setUpdateTag, setTagIcon, and then setLocalStatus or setCloudStatus. The header flows through
 * setHeaderData to initalLocalHeader. The static userInfo and uiListener are shared by all
 * instances and used by updateUserInfoStatus and refreshVip.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.domain.AdvertImg;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.DownStepInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.ui.view.RoundImageViewByXfermode;
import com.torsaza.framework.os.android.util.DensityUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.text.ParseException;
import java.util.List;

/**
 * The adapter keeps the caller's list as mDatas rather than a copy, so the footer sentinel added
 * by setDatas also appears in the caller's list.
 */
@SuppressLint("HandlerLeak")
public class AllBookShelfAdapter extends BaseAdapter {

    /**
     * Used to inflate layouts, read colours and display metrics, convert dp to px, build the
     * advert image loader and check the user profile.
     */
    private Context mContext;
    /** list列表是否相应展开 */
    public boolean isList;
    /** 是否在书架 */
    public boolean isBookShelf;
    /**
     * Holds books, at most one advert header at position 0 and, in shelf mode, a footer item whose
     * percent is 1000.
     */
    protected List<ListItem> mDatas;
    private LayoutInflater mInflater;

    // Item类型
    private static final int LISTVIEW_HEADER_LAYOUT = 0;
    /**
     * Also written into the sentinel's itemType, which is what sends it down getView's footer
     * branch.
     */
    private static final int LISTVIEW_FOOTER_LAYOUT = 1;
    /**
     * Default type returned by getItemViewType. With getViewTypeCount returning 3, every returned
     * type (0, 1 or 2) stays in range.
     */
    protected static final int LISTVIEW_MIDDLE_LAYOUT = 2;
    /**
     * These six flags are only passed to setTagIcon. GONE_FLAG has no case there, so it falls to
     * default and hides the tag.
     */
    private static final int OFFLINE_FLAG = 1; // 新书(离线)
    private static final int YELLOW_FLAG = 0; // 更新
    private static final int LOCAL_FLAG = 2; // 本地
    private static final int GONE_FLAG = 3; // 隐藏
    private static final int THIRD_PATRT_FLAG = 4; // 第三方
    private static final int RECOMMEND_FLAG = 5; // 推荐
    // List item
    private final int list_book_item_normal = R.layout.ctrl_bookshelf_list_item_v5;
    private final int list_local_head_normal = R.layout.ctrl_bookshelf_list_item_header_view_v5;
    private final int list_foot_normal = R.layout.ctrl_bookshelf_cloud_foot_item;

    // Grid item
    private final int grid_book_item = R.layout.ctrl_bookshelf_grid_item_v5_xlarge;

    /**
     * The grid footer layouts. getFooterView picks the large one when the screen is at least 640
     * px wide.
     */
    private final int grid_foot_normal = R.layout.ctrl_bookshelf_grid_foot_item_v5;
    private final int grid_foot_xlarge = R.layout.ctrl_bookshelf_grid_foot_item_v5_large;

    /**
     * Recreated on every header bind by initalLocalHeader.
     */
    private BitmapUtils advertImageLoader;
    /**
     * Static, so one profile is shared by every adapter instance. It is set by the profile
     * listener or copied from the current profile.
     */
    private static NBSUserInfo userInfo;
    /**
     * Read once in the constructor and used only to choose the grid footer layout.
     */
    private int widthPixels;// 屏幕像素
    /**
     * Holds the holder built by the most recent getMiddleView call; rebinding a recycled row does
     * not update it.
     */
    protected ViewHolder viewHolder;
    /**
     * Static and set through setUIlistener, so the last registration wins for all adapters.
     */
    private static UIListener uiListener; // 刷新UI
    // 差异化尺寸值
    private static float LIST_ITEM_IMG_DPVALUE = 63.333332f;
    private static float LIST_ITEM_IMG_W_H_RATIO = 1.35f;
    /**
     * The advert read from the first item's tag during the last header bind; passed to doExpose.
     */
    private AdvertInfo advert;
    private AdvertInfo gdt;
    /**
     * Created lazily on the first updateUserInfoStatus call that finds a profile, then reused on
     * later calls.
     */
    UserProfileManageService.ProfileChangedListener mProfileChangedListener = null;

    /**
     * isBookShelf must be assigned before setDatas runs, because setDatas decides on that flag
     * whether to append the footer. mDatas must not be null.
     */
    public AllBookShelfAdapter(Context mContext, List<ListItem> mDatas, boolean isList,
            boolean isBook) {
        this.mContext = mContext;
        this.isList = isList;
        isBookShelf = isBook;
        setDatas(mDatas);
        mInflater = LayoutInflater.from(mContext);
        // Screen width is read once here; later changes to the display do not update widthPixels.
        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
    }

    /**
     * Only in shelf mode, a footer item is appended unless the last item already has percent 1000,
     * so calling this again on the same list does not stack footers. For example, 3 books become 4
     * items, and a second call leaves 4. An empty list gets only the footer. Outside shelf mode
     * the list is used as given.
     */
    public void setDatas(List<ListItem> datas) {
        mDatas = datas;
        if (isBookShelf) {
            ListItem dir = new ListItem();
            dir.itemType = LISTVIEW_FOOTER_LAYOUT;
            dir.percent = 1000;
            if (mDatas.size() > 0) {
                int percent = mDatas.get(this.mDatas.size() - 1).percent;
                if (percent != 1000) {
                    this.mDatas.add(dir);
                }
            } else {
                this.mDatas.add(dir);
            }
        }

    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions at or past the end of the list.
        return (mDatas != null && mDatas.size() > position) ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // List的item个数
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is a header only when there is more than one item and the advert manager
        // reports 1. In shelf mode the last position is a footer when its percent is 1000. For
        // example, a shelf holding only the sentinel fails the first test (size 1) and is typed as
        // a footer at position 0. Everything else is a middle row.
        int TYPE = LISTVIEW_MIDDLE_LAYOUT;
        if (position == 0 && mDatas.size() > 1) {
            if (AdverInfoManager.getInstance().getItemViewType() == 1) {
                // 最上面广告插入
                TYPE = LISTVIEW_HEADER_LAYOUT;
            }
        } else if (isBookShelf && position == (mDatas.size() - 1)) {
            ListItem item = mDatas.get(position);
            if (item.percent == 1000) {
                // 云书架loading
                TYPE = LISTVIEW_FOOTER_LAYOUT;
            }
        }
        return TYPE;
    }

    /**
     * Builds a header view with a fresh HeaderHolder. The holder records the current mode so
     * getView can tell when a recycled header belongs to the other layout. The grid header reuses
     * the grid book layout and fills gridImg and ivStatus; the list header fills advertImg and
     * description.
     */
    private View getHeaderView(ViewGroup parent) {
        View view = null;
        HeaderHolder viewHolder = new HeaderHolder();
        viewHolder.isList = isList;
        if (isList) { // 列表布局
            view = mInflater.inflate(list_local_head_normal, parent, false);
            viewHolder.rlayout = (RelativeLayout) view.findViewById(R.id.rlAdvert);
            viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
            viewHolder.description = (TextView) view.findViewById(R.id.tv_desc);
            viewHolder.advertImg = (RoundImageViewByXfermode) view
                    .findViewById(R.id.advert_view);
            viewHolder.headPBar = (ProgressBar) view.findViewById(R.id.progressbar_head);
        } else { // 网格布局
            view = mInflater.inflate(grid_book_item, parent, false);

            viewHolder.rlayout = (RelativeLayout) view.findViewById(R.id.rlAdvert);
            viewHolder.gridImg = (WebImageView) view.findViewById(R.id.img);
            viewHolder.title = (TextView) view.findViewById(R.id.text);
            viewHolder.ivStatus = (ImageView) view.findViewById(R.id.btn_update);
            viewHolder.headPBar = (ProgressBar) view.findViewById(R.id.progressbar);
        }
        // The holder is filled before it is attached as the tag, so a new header comes back
        // already bound.
        setHeaderData(viewHolder);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Binds the advert content, then shows the progress of the download keyed "apk" in the header
     * bar.
     */
    private void setHeaderData(HeaderHolder viewHolder) {
        // 本地广告
        initalLocalHeader(viewHolder, AdverInfoManager.getInstance().addAdvert());

        DownStepInfo down = ChapterDownloadUtil.getDownLoadingInfo("apk");
        if (down != null) {
            // For example, a maxProgress of 200 with progress 50 draws a quarter-filled bar.
            // INVISIBLE in the else branch keeps the bar's space so the header does not shift.
            viewHolder.headPBar.setVisibility(View.VISIBLE);
            viewHolder.headPBar.setMax(down.maxProgress);
            viewHolder.headPBar.setProgress(down.progress);
        } else {
            viewHolder.headPBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates a book row for the current mode. setList or setGrid fills the holder and sets its
     * isList, which the reuse check in getView compares. Only list rows also capture the
     * book_cover image as bg.
     */
    protected View getMiddleView(ViewGroup parent, final ListItem dir) {
        ViewHolder viewHolder = new ViewHolder();
        View view = null;
        if (isList) { // 列表布局
            view = mInflater.inflate(list_book_item_normal, parent, false);
            viewHolder.setList((WebImageView) view.findViewById(R.id.img),
                    (TextView) view.findViewById(R.id.tv_title),
                    (TextView) view.findViewById(R.id.tv_desc),
                    (TextView) view.findViewById(R.id.tv_status),
                    (TextView) view.findViewById(R.id.tv_update_type),
                    (ProgressBar) view.findViewById(R.id.progressbar),
                    (TextView) view.findViewById(R.id.tv_book_type),
                    (CheckBox) view.findViewById(R.id.seleter));
            viewHolder.bg = (ImageView) view.findViewById(R.id.book_cover);
        } else { // 网格布局
            view = mInflater.inflate(grid_book_item, parent, false);
            viewHolder.setGrid((WebImageView) view.findViewById(R.id.img),
                    (TextView) view.findViewById(R.id.text),
                    (ImageView) view.findViewById(R.id.btn_update),
                    (ProgressBar) view.findViewById(R.id.progressbar),
                    (ImageView) view.findViewById(R.id.newState),
                    (TextView) view.findViewById(R.id.tv_status),
                    (TextView) view.findViewById(R.id.tv_book_type),
                    (CheckBox) view.findViewById(R.id.seleter));
        }

        this.viewHolder = viewHolder;
        setMiddleData(dir, viewHolder);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Binds one book into a holder. If the tag is not a BookUrl, the cast fails and the method
     * returns without touching the views. A null tag skips the tag and status steps but still sets
     * the cover and title.
     */
    private void setMiddleData(final ListItem dir, ViewHolder viewHolder) {
        BookUrl bu;
        try {
            bu = (BookUrl) dir.tag;
        } catch (Exception e) {
            return;
        }
        // setUpdateTag runs first because setLocalStatus, in list mode, overwrites updateTvTag
        // with the local label; swapping the calls would let the computed tag win.
        if (bu != null) {
            // 设置图标
            setUpdateTag(bu, dir, viewHolder, isList);
            if (!dir.isCloud) {
                // 设置本地书状态
                setLocalStatus(bu, viewHolder, dir.extName);
            } else {
                // 设置网络书状态
                setCloudStatus(bu, viewHolder);
            }
        }
        // Only list covers get a fixed pixel size; grid covers keep their layout size.
        if (isList) {
            adjustImgViewWH(viewHolder);
        }
        // bitmap加载错误时，设置默认图片
        viewHolder.img.setImageDrawable(dir.cover);
        if (!StringUtil.isEmpty(dir.coverUrl)) {
            viewHolder.img.setImageUrl(dir.coverUrl, 320);
        }
        String title = null;
        if (title == null) {
            title = dir.title;
        }
        viewHolder.title.setText(title);
    }

    /**
     * A footer carries no data. Its holder only has bg in list mode. Neither setList nor setGrid
     * is called, so isList stays false, and in list mode getView's mismatch check rebuilds the
     * footer each time it is reused.
     */
    private View getFooterView(ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = new ViewHolder();
        if (isList) { // 列表布局
            view = mInflater.inflate(list_foot_normal, parent, false);
            viewHolder.bg = (ImageView) view.findViewById(R.id.iv_add_bg);
        } else { // 网格布局
            // 多区域适配主界面list item布局与文字对齐
            int layoutId = widthPixels >= 640 ? grid_foot_xlarge : grid_foot_normal;
            view = mInflater.inflate(layoutId, parent, false);
        }
        view.setTag(viewHolder);
        return view;
    }

    /**
     * 调整图片宽高等比属性
     * 
     * @param viewHolder
     */
    private void adjustImgViewWH(ViewHolder viewHolder) {
        // The cast requires the cover's parent in the list layout to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.img
                .getLayoutParams();
        params.width = DensityUtil.dip2px(mContext, LIST_ITEM_IMG_DPVALUE);
        // If dip2px returns 190 px for the width, the height becomes (int)(190 * 1.35) = 256.
        params.height = (int) (params.width * LIST_ITEM_IMG_W_H_RATIO);
        viewHolder.img.setLayoutParams(params);
    }

    /**
     * List mode shows a text label in updateTvTag; grid mode shows an icon in updateTag plus the
     * newStateCircle dot. A value of -1 for textId or iconId means nothing was chosen, and the
     * view is hidden. For example, RECOMMEND_FLAG gives the recommend text in the newtype colour
     * in a list, and the recommend icon in a grid.
     */
    private void setTagIcon(ViewHolder viewHolder, int i, boolean isList) {
        // 0 更新 1离线 2本地 3 更新完成 4第三方 5推荐
        int iconId = -1;
        int textId = -1;
        // Every list label uses this colour except the update and recommend labels, which switch
        // to the newtype colour.
        int colorId = R.color.shelf_list_item_localtype;
        // In grid mode the dot is cleared first, so a recycled cell only shows it when the flag is
        // YELLOW_FLAG.
        if (!isList)
            viewHolder.newStateCircle.setVisibility(View.GONE);
        switch (i) {
            case YELLOW_FLAG: // 更新
                if (isList) {
                    textId = R.string.shelf_book_status_new;
                    colorId = R.color.shelf_list_item_newtype;
                } else {
                    viewHolder.newStateCircle.setVisibility(View.VISIBLE);
                }
                break;
            case OFFLINE_FLAG:// 离线数据
                if (isList) {
                    textId = R.string.shelf_book_status_offline;
                } else {
                    iconId = R.drawable.shelf_lable_download;
                }
                break;
            case LOCAL_FLAG:// 本地数据
                if (isList)
                    textId = R.string.shelf_book_status_local;
                else
                    iconId = R.drawable.shelf_lable_local;
                break;
            case THIRD_PATRT_FLAG:// 第三方数据
                if (isList)
                    textId = R.string.shelf_book_status_third;
                else
                    iconId = R.drawable.shelf_lable_third;
                break;
            case RECOMMEND_FLAG:// 推荐书籍
                if (isList) {
                    textId = R.string.shelf_book_status_recommend;
                    colorId = R.color.shelf_list_item_newtype;
                } else
                    iconId = R.drawable.shelf_lable_recommend;
                break;
            default: // 隐藏状态，更新完成
                break;
        }
        if (isList) {
            if (textId != -1) {
                viewHolder.updateTvTag.setText(textId);
                viewHolder.updateTvTag.setVisibility(View.VISIBLE);
                viewHolder.updateTvTag.setTextColor(mContext.getResources().getColor(colorId));

            } else
                viewHolder.updateTvTag.setVisibility(View.GONE);

        } else {
            if (iconId != -1) {
                viewHolder.updateTag.setVisibility(View.VISIBLE);
                viewHolder.updateTag.setImageResource(iconId);
            } else
                viewHolder.updateTag.setVisibility(View.GONE);
        }
    }

    /**
     * 设置更新图标
     * 
     * @param bu
     * @param item
     * @param viewHolder
     * @param isList
     */
    private void setUpdateTag(BookUrl bu, ListItem item, ViewHolder viewHolder, boolean isList) {
        // Reads three bits from item.type: 0x1 (markOff), 0x2 (markUpdate) and 0x10 (markLocal). A
        // cprs of 3 overrides them all and gives the third-party tag. The checks run in order, and
        // the first match wins. For example, with cprs 1: type 0x3 gives YELLOW_FLAG, type 0x11
        // gives OFFLINE_FLAG, and type 0x13 also gives YELLOW_FLAG because the update test comes
        // first. Type 0x10 with cprs 2 gives LOCAL_FLAG.
        int type = item.type;
        int markOff = 1 & type;
        int markLocal = 0x10 & type;
        int markUpdate = 2 & type;
        if (bu.cprs == 3L) {// 第三方书
            setTagIcon(viewHolder, THIRD_PATRT_FLAG, isList);
        } else {
            // 初始化在线图标且获取更新成功,出现更新图标
            if (markOff != 0 && markUpdate != 0 && bu.cprs != 2L) {
                setTagIcon(viewHolder, YELLOW_FLAG, isList);
            } else if (markOff != 0 && markLocal != 0
                    && bu.cprs != 2L) {
                // 出现离线图标&&不出现本地图标
                setTagIcon(viewHolder, OFFLINE_FLAG, isList);
            } else if (markLocal != 0 && bu.cprs == 2L) {// 离线图标隐藏&&出现本地图标
                setTagIcon(viewHolder, LOCAL_FLAG, isList);
            } else {
                // When no bit pattern matches, the tag is decided by where the book came from:
                // non-cloud items are tagged local, and cloud items lose their tag.
                if (!item.isCloud) {
                    // 本地书架导入书籍出现本地标签
                    setTagIcon(viewHolder, LOCAL_FLAG, isList);
                } else {
                    setTagIcon(viewHolder, GONE_FLAG, isList);
                }

            }
        }
    }

    /**
     * 设置本地状态
     * 
     * @param bu
     * @param viewHolder
     * @param extName
     */
    private void setLocalStatus(BookUrl bu, ViewHolder viewHolder, String extName) {
        // Builds the status line in sb and writes it to status once at the end. In list mode it
        // also sets a fixed description and forces the local label. The file type is shown
        // upper-cased, so an extName of "txt" appears as "TXT".
        StringBuilder sb = new StringBuilder("");
        if (isList) {
            viewHolder.desc.setText("本地书籍  无章节信息");
            viewHolder.updateTvTag.setTextColor(mContext.getResources().getColor(
                    R.color.shelf_list_item_localtype));
            viewHolder.updateTvTag.setText(R.string.shelf_book_status_local);
            viewHolder.updateTvTag.setVisibility(View.VISIBLE);
            // Only ParseException is caught below. Anything else, such as a missing lastReadBmc,
            // goes up to getView's catch-all and leaves the row partly bound.
            if (StringUtil.isEmpty(bu.lastReadDate)) { // 未阅读
                sb.append("尚未阅读");
            } else {
                try {

                    // An empty bookmark text gives "date 阅读过"; otherwise the text follows "阅读至".
                    if (StringUtil.isEmpty(bu.lastReadBmc.content.toString())) {
                        // 阅读过
                        sb.append(StringUtil.format(bu.formatter.parse(bu.lastReadDate)))
                                .append(" 阅读过");
                    } else
                        sb.append(StringUtil.format(bu.formatter.parse(bu.lastReadDate)))
                                .append(" 阅读至").append(bu.lastReadBmc.content.toString());

                } catch (ParseException e) {
                    // On a parse failure sb stays empty, so the status line is cleared to an empty
                    // string.
                    e.printStackTrace();
                }

            }
        } else {
            if (!StringUtil.isEmpty(bu.lastReadDate)) {
                if (bu.lastReadBmc != null && bu.lastReadBmc.percent > 0) {
                    // percent is 0..100 as the document gives it: 45.67 is shown as "已读45.7%".
                    // A percent of zero or below counts as unread.
                    sb.append("已读").append(
                            String.format("%.1f%%", bu.lastReadBmc.percent));
                } else {
                    sb.append("尚未阅读");

                }
            } else {
                sb.append("尚未阅读");
            }

        }
        viewHolder.status.setText(sb.toString());
        // 设置本地书籍类型
        if (!StringUtil.isEmpty(extName)) {
            viewHolder.tvLocalBookType.setVisibility(View.VISIBLE);
            viewHolder.tvLocalBookType.setText(extName.toUpperCase());
        } else {
            viewHolder.tvLocalBookType.setVisibility(View.GONE);
        }
    }

    /**
     * 设置网络图书状态
     * 
     * @param bu
     * @param viewHolder
     */
    private void setCloudStatus(BookUrl bu, ViewHolder viewHolder) {
        // Looks up the user's BookNetMark by the current user name and netBookId. Without a mark,
        // nothing is bound, and a recycled row keeps the previous book's texts. When a mark
        // exists, a list row gets a chapter summary in desc; both modes then show download
        // progress or the reading position in status.
        String uid = ApplicationInfo.nbsApi.getUserName();
        BookNetMark bm = StorageService.instance().getBookNetMark(uid, bu.netBookId);
        try {
            if (bm != null) {
                viewHolder.tvLocalBookType.setVisibility(View.GONE);
                if (isList) {
                    int vct;
                    // The chapter count is taken from bm.vct when present; otherwise it is counted
                    // from storage by book_identity.
                    if (StringUtil.isEmpty(bm.vct)) {
                        vct = StorageService.startService(mContext)
                                .getChapterCounts((int) bm.book_identity, uid);

                    } else {
                        vct = Integer.parseInt(bm.vct);
                    }

                    String es = bm.es;
                    if (es != null && !es.equals("e")) {
                        // 连载中：更新日期 更新: 第多少章
                        try {

                            // A cprs of 2 shows the total chapter count with how many are stored
                            // locally. Otherwise the update time is parsed, converted by
                            // getLocalToGMT and formatted. A failure there is caught locally and
                            // leaves desc unchanged.
                            if (bm.cprs != 2L) {
                                String volumeUpdateTime = StringUtil.format(StringUtil
                                        .getLocalToGMT(bu.formatter.parse(bm.volume_update_time)));
                                viewHolder.desc.setText(volumeUpdateTime + "更新：第" + vct + "章 ");
                            } else {

                                viewHolder.desc.setText("总章节" + vct + "章   本地已有"
                                        + bm.downCount + "章   ");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (bm.cprs == 2L) {
                            viewHolder.desc.setText("总章节" + vct + "章   本地已有"
                                    + bm.downCount + "章   ");
                        } else {
                            viewHolder.desc.setText("已完结：共计" + vct + "章 ");
                        }
                    }
                }
                // Downloads are keyed by the book id as a string, the same lookup setHeaderData
                // does with "apk".
                String fileName = String.valueOf(bu.netBookId);
                DownStepInfo downInfo = ChapterDownloadUtil.getDownLoadingInfo(fileName);
                if (downInfo != null) {
                    if (isList) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setMax(downInfo.maxProgress);
                        viewHolder.progressBar.setProgress(downInfo.progress);
                    } else {
                        viewHolder.progressBarInGrid.setVisibility(View.VISIBLE);
                        viewHolder.progressBarInGrid.setMax(downInfo.maxProgress);
                        viewHolder.progressBarInGrid.setProgress(downInfo.progress);
                    }

                    // While a download runs, the status shows the downloading text instead of the
                    // reading position.
                    viewHolder.status.setText("图书下载中...");
                } else {
                    if (isList) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.progressBarInGrid.setVisibility(View.INVISIBLE);
                    }
                    if (StringUtil.isEmpty(bu.lastReadDate)) {
                        viewHolder.status.setText("尚未阅读");
                    } else {
                        String statusStr = "";
                        String lastReadDateStr = bu.lastReadDate;
                        lastReadDateStr = StringUtil.format(bu.formatter.parse(lastReadDateStr));
                        String chapteId = "";
                        // oid is a zero-based chapter index shown plus one. For example, oid "4"
                        // shows "阅读至5章" in a list and "已读5章" in a grid. Chapter 0 with empty
                        // bookmark text counts as unread. A null oid leaves status unchanged.
                        if (bm.oid != null) {
                            chapteId = bm.oid;
                            int chapterNum = Integer.parseInt(chapteId);
                            if (chapterNum == 0) {
                                if (StringUtil.isEmpty(bu.lastReadBmc.content.toString())) {
                                    statusStr = "尚未阅读";
                                    viewHolder.status.setText(statusStr);
                                } else {
                                    statusStr = lastReadDateStr + "  阅读至" + (chapterNum + 1) + "章";
                                    if (!isList) {
                                        statusStr = "已读" + (chapterNum + 1) + "章";
                                    }// 已读
                                    viewHolder.status.setText(statusStr);
                                }
                            } else {
                                statusStr = lastReadDateStr + "  阅读至" + (chapterNum + 1) + "章";
                                if (!isList) {
                                    statusStr = "已读" + (chapterNum + 1) + "章";
                                }// 已读
                                viewHolder.status.setText(statusStr);
                            }
                        }

                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the builder by the item's itemType rather than by getItemViewType. A new view is
     * bound inside its builder. A recycled view is rebuilt when its holder's isList differs from
     * the current mode, and otherwise rebound in place; footers need no rebinding. Any exception
     * is printed, and convertView is returned as it stands, which may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            ListItem dir = mDatas.get(position);
            if (dir != null) {
                // itemType: 0 书籍, 1 底部, 其他 广告头
                int itemViewType = dir.itemType;
                if (convertView == null) {
                    if (itemViewType == 0) {
                        convertView = getMiddleView(parent, dir);
                    } else if (itemViewType == 1) {
                        convertView = getFooterView(parent);
                    } else {
                        convertView = getHeaderView(parent);
                    }
                } else {
                    // For example, after setIsList(false), a recycled list row still has
                    // holder.isList true, so a fresh grid cell replaces it.
                    if (itemViewType == 0) {
                        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder.isList != isList) {
                            convertView = getMiddleView(parent, dir);
                            viewHolder = (ViewHolder) convertView.getTag();
                        }
                        setMiddleData(dir, viewHolder);
                    } else if (itemViewType == 1) {
                        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder.isList != isList) {
                            convertView = getFooterView(parent);
                            viewHolder = (ViewHolder) convertView.getTag();
                        }

                    } else {
                        HeaderHolder viewHolder = (HeaderHolder) convertView.getTag();
                        if (viewHolder.isList != isList) {
                            convertView = getHeaderView(parent);
                            viewHolder = (HeaderHolder) convertView.getTag();
                        }
                        setHeaderData(viewHolder);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Only delegates to BaseAdapter; call it after setDatas or setIsList so views are rebuilt.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * isList is copied from the adapter when the header is built; getView compares it to spot a
     * mode change.
     */
    public static class HeaderHolder {
        public RoundImageViewByXfermode advertImg; // 广告图片
        public TextView title; // 标题
        public TextView description; // 概括
        public ProgressBar headPBar, gridHeadPBar; // 进度条
        public RelativeLayout rlayout;
        public ImageView ivStatus;
        public WebImageView gridImg;
        public boolean isList;

    }

    /**
     * Some fields are only set in one mode: desc, updateTvTag, progressBar and bg in list mode;
     * updateTag, newStateCircle and progressBarInGrid in grid mode. The others stay null, so
     * callers branch on isList before touching them.
     */
    public static class ViewHolder {
        public ImageView bg;
        public WebImageView img;
        public TextView title;
        public TextView desc;
        public TextView status;
        public TextView updateTvTag; // 列表书籍状态
        public ImageView updateTag; // 网格书籍状态
        public TextView tvLocalBookType; // 本地书籍类型
        public ProgressBar progressBar, progressBarInGrid;
        public ImageView newStateCircle;
        public CheckBox check;
        public boolean isList;

        // 列表模式
        public void setList(WebImageView img, TextView title, TextView desc,
                TextView status, TextView updateTv, ProgressBar bar,
                TextView tvLocalBookType, CheckBox check) {
            // Marks the holder as list-built, which getView's reuse check relies on.
            this.isList = true;
            this.img = img;
            this.title = title;
            this.desc = desc;
            this.status = status;
            this.updateTvTag = updateTv;
            this.progressBar = bar;
            this.tvLocalBookType = tvLocalBookType;
            this.check = check;
        }

        // 网格模式
        public void setGrid(WebImageView img, TextView title, ImageView update, ProgressBar bar,
                ImageView newBookStatus, TextView status, TextView tvLocalBookType, CheckBox check) {
            // Marks the holder as grid-built, so getView rebuilds it if the adapter switches to
            // list mode.
            this.isList = false;
            this.img = img;
            this.title = title;
            this.updateTag = update;
            this.status = status;
            this.newStateCircle = newBookStatus;
            this.progressBarInGrid = bar;
            this.tvLocalBookType = tvLocalBookType;
            this.check = check;
        }

        /**
         * Does nothing when no cover view was captured, for example for a footer holder.
         */
        public void setImageValue(int value) {
            if (img != null) {
                img.setImageResource(value);
            }

        }
    }

    public class FooterHolder {
        ImageView addBg;
        TextView tv;
    }

    /**
     * 初始化本地广告
     * 
     * @param holder
     */
    private void initalLocalHeader(HeaderHolder holder, ListItem item) {
        // With no data the header is left unbound. Otherwise it reads the AdvertInfo from the
        // first item's tag, and the manager's advert type picks the image source. Type 4 uses the
        // first image in a list and the second in a grid; 5 and 11 to 13 use a single image; 6
        // uses the icon in a list. Any other type leaves the title, description and URL empty.
        // Failures such as a non-advert tag are caught and printed.
        if (ValueUtil.isListEmpty(mDatas)) {
            return;
        }
        // A new loader is built on every header bind rather than kept between binds.
        advertImageLoader = new BitmapUtils(mContext);
        try {
            advert = (AdvertInfo) mDatas.get(0).tag;
            String title = "";
            String desc = "";
            String imgUrl = "";
            if (advert != null) {
                int type = AdverInfoManager.getInstance().getAdvertType();
                switch (type) {
                    case 4:
                        if (isList) {
                            // In grid mode, type 4 needs at least two images; a shorter list
                            // throws and is caught below.
                            imgUrl = ((AdvertImg) advert.getVcImgUrllist().get(0)).getImgUrl();
                        } else {
                            imgUrl = ((AdvertImg) advert.getVcImgUrllist().get(1)).getImgUrl();
                        }
                        title = advert.getVcFstTitle();
                        desc = advert.getVcSecTitle();
                        break;
                    // the guide adverts (11 a book, 12 a store page, 13 a web page) show as type 5
                    case 5:
                    case 11:
                    case 12:
                    case 13:
                        imgUrl = advert.getVcImgUrl();
                        title = advert.getVcFstTitle();
                        desc = advert.getVcSecTitle();
                        break;
                    case 6:
                        if (isList) {
                            imgUrl = advert.vcIconUrl;
                        } else {
                            imgUrl = advert.getVcImgUrl();
                        }
                        title = advert.getVcFstTitle();
                        desc = advert.getVcSecTitle();
                        break;
                    default:
                        break;
                }

                if (isList) {
                    holder.title.setText(title);
                    holder.description.setText(desc);
                    advertImageLoader.display(holder.advertImg, imgUrl);
                } else {
                    holder.title.setText(title);
                    // A grid header always shows the recommend icon, whatever the advert type.
                    holder.ivStatus.setImageResource(R.drawable.shelf_lable_recommend);
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    advertImageLoader.display(holder.gridImg, imgUrl);
                }
                if (advert != null) {
                    // The exposure is reported against whichever image view was just filled for
                    // the current mode.
                    AdverInfoManager.getInstance().doExpose(mContext,
                            isList ? holder.advertImg : holder.gridImg,
                            advert);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the shared userInfo, which may still be null, to the shared listener when ValueUtil
     * reports that one is set.
     */
    protected void refreshVip() {
        if (ValueUtil.isNotEmpty(uiListener)) {
            uiListener.notifyUI(userInfo);
        }
    }

    /**
     * Static, so a single listener serves every adapter, and a later call replaces an earlier one.
     */
    public static void setUIlistener(UIListener uiListenerX) {
        AllBookShelfAdapter.uiListener = uiListenerX;
    }

    /**
     * Only flips the flag. Existing rows switch layout when getView next sees their holder's
     * isList differ, so call notifyDataSetChanged afterwards.
     */
    public void setIsList(boolean isList) {
        this.isList = isList;
    }

    /**
     * Does nothing without a current profile. Otherwise it registers the lazily created listener
     * on the profile every call. When checkStatus is true it asks for a profile update; when false
     * it fills userInfo from the current profile, but only if userInfo is still null. It ends with
     * refreshVip in both cases.
     */
    public void updateUserInfoStatus() {
        if (UserProfileManageService.currentUserProfile() != null) {
            if (mProfileChangedListener == null) {
                mProfileChangedListener = new UserProfileManageService.ProfileChangedListener() {

                    // Stores the new profile in the static field, so every adapter sees it, then
                    // notifies the UI listener.
                    @Override
                    public void onChaged(NBSUserInfo profile) {
                        userInfo = profile;
                        refreshVip();

                    }

                };
            }
            UserProfileManageService.currentUserProfile().setProfileChangedListener(
                    mProfileChangedListener);
            if (UserProfileManageService.currentUserProfile().checkStatus(mContext)) {
                UserProfileManageService
                        .updateProfile(mContext, false);

            } else {

                if (userInfo == null) {
                    userInfo = UserProfileManageService.currentUserProfile()
                            .getCurrentProfile();
                }
            }
            refreshVip();
        }
    }
}
