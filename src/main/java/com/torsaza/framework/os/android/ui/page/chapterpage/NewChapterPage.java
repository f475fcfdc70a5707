/*
 * Shows a book's chapter list one page of PAGE_COUNT chapters at a time. The user can jump between
 * pages from a drop-down, append the next page by pulling up, and open a tapped chapter. Each load
 * first reads the page from the local database and fetches it from the network API when
 * getFromInternet judges the local page incomplete; network results are then written back to
 * storage on a background thread. setInputParam must run first, because bookId, mCount and the
 * page-position fields drive every calculation. A tapped chapter is either read offline or given a
 * chapter key, then stored in selFile for setResult and reported to the OnChapterListener.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.DropDownListView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.vicereading.ReadingStopReason;

import java.util.ArrayList;

public class NewChapterPage extends LinearLayout implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, DropDownListView.OnSelectListener {

    /**
     * Bundle key under which setResult stores the chosen chapter as an InnerFileInfo.
     */
    public final static String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    public final static String OUTPUT_PARAM_CHAPTERS = "OP_CHAPTERS";
    /**
     * Chapters per page; it serves as database limit, API page size, drop-down range width and
     * list-position modulus.
     */
    public static final int PAGE_COUNT = 200;

    protected String bookId;
    protected String bookName;
    /**
     * One-based number of the current chapter; the arithmetic below subtracts 1 before dividing or
     * taking the remainder.
     */
    protected int curSelIndex;
    protected int mBookType;
    protected PullToRefreshListView listView;
    protected Context mContext;
    /**
     * One-based first chapter of the current page; each load realigns it to a value of the form
     * k*PAGE_COUNT+1.
     */
    protected int startIndex;
    /**
     * Working start of the page being requested: pull-up advances it by a page, a failed pull-up
     * moves it back, and every load realigns it.
     */
    protected int startTemp;
    /**
     * First chapter of the first page in the list, kept so that the title after appending pages
     * still starts there.
     */
    protected int firstStartIndex;
    /**
     * Total chapter count given by the caller; it fixes the number of pages and where pull-up
     * stops.
     */
    protected int mCount;
    protected InnerFileInfo selFile;
    protected OnChapterListener chapterListener;
    protected TextView tv_chapters;
    /**
     * Chapters shown in the list: a normal load replaces it and a pull-up appends to it.
     */
    protected NBSBookVolumeSet volList;
    protected NewOnlinePageAdapter adapter;
    /**
     * Bound to the looper of the thread that builds the view; loads post setAdapter through it.
     */
    protected Handler handler = new Handler();
    private DropDownListView dropDownListView;
    /**
     * Read once when the view is built and used by onItemClick, while the load methods ask nbsApi
     * for the user name again on each call.
     */
    String userId = ApplicationInfo.nbsApi.getUserName();
    /**
     * Set by setCacheInfo to 1, 2 or 3 and copied into the chapter's OnlineResourceItem before it
     * opens.
     */
    public int cacheflag;
    public String dateTime;

    public NewChapterPage(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public NewChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    public void setOnChapeterListener(OnChapterListener onChapterListener) {
        this.chapterListener = onChapterListener;
    }

    public void setInputParam(String bookId, int curSelIndex, int count, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.curSelIndex = curSelIndex;
        // Aligns to the page holding the current chapter: 450 gives (449/200)*200+1 = 401, and 200
        // gives 1.
        this.startIndex = ((this.curSelIndex - 1) / PAGE_COUNT) * PAGE_COUNT + 1;
        this.startTemp = startIndex;
        this.firstStartIndex = startIndex;
        this.mCount = count;
        this.volList = new NBSBookVolumeSet();
        // The load may finish asynchronously; setTitle below only needs startIndex and mCount,
        // which are already set.
        this.loadDatas();
        setTitle(count, false);

    }

    /**
     * Reloads the page at startTemp and replaces the list rather than appending to it.
     */
    public void loadDatas() {
        refeshChapterFromDB(false);
    }

    protected void initUI() {
        // Inflating with attach true makes the layout's views children of this LinearLayout, so
        // findViewById on v finds them.
        final View v = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.chapter_page_new, this, true);
        this.setOrientation(LinearLayout.VERTICAL);
        tv_chapters = (TextView) v.findViewById(R.id.tv_chapters);
        listView = (PullToRefreshListView) v.findViewById(R.id.lv_chapter_list);
        dropDownListView = (DropDownListView) v.findViewById(R.id.drop_down_list_view);
        dropDownListView.setOnSelectListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Only pulling from the end is enabled, which is why onPullDownToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getRefreshableView().setFastScrollEnabled(true);
    }

    public void setChapterSelectVisible(boolean visible) {
        if (visible) {
            dropDownListView.setVisibility(VISIBLE);
        } else {
            dropDownListView.setVisibility(GONE);
        }
    }

    /**
     * Must run on the view's thread, so the load paths post it through handler; isRefresh true
     * keeps the scroll position after appending.
     */
    protected void setAdapter(boolean isRefresh) {
        boolean isFromDb;
        // The current chapter is treated as part of this page when it lies in [startIndex,
        // startIndex + PAGE_COUNT). Only then is the list scrolled to it.
        if (this.curSelIndex >= this.startIndex
                && this.curSelIndex < this.startIndex + PAGE_COUNT) {
            isFromDb = true;
        } else {
            isFromDb = false;
        }
        // Zero-based position of the current chapter inside its page: chapter 450 gives 50 then
        // 49, and chapter 400 gives 200 then 199.
        int temp = (this.curSelIndex % PAGE_COUNT == 0) ? PAGE_COUNT : this.curSelIndex % PAGE_COUNT;
        temp = temp - 1;
        // The first call creates and attaches the adapter, and later calls hand the new list to
        // the same adapter.
        if (adapter == null) {
            adapter = new NewOnlinePageAdapter(mContext, volList, bookId, bookName, isFromDb, temp);
            adapter.setBookType(mBookType);
            listView.setAdapter(adapter);
        } else {
            adapter.setDatas(volList, isFromDb, temp);
            adapter.notifyDataSetChanged();
        }
        if (!isRefresh) {
            if (isFromDb) {
                // The same offset as temp, so chapter 450 on page 401 scrolls to row 49.
                setSelectionItem((this.curSelIndex - 1) % PAGE_COUNT);
            } else {
                setSelectionItem(0);
            }
        }
        // Dismisses the pull-up indicator on every load, including first loads where none was
        // shown.
        listView.onRefreshComplete();
    }

    /**
     * currCount is the last chapter number shown in the drop-down header, not the total;
     * tv_chapters always shows the total mCount.
     */
    protected void setTitle(int currCount, boolean isRefresh) {
        String temp = "共" + mCount + "章";
        tv_chapters.setText(temp);
        // Rounds up: 450 chapters give 2 full pages plus 1, so the items are "1~200", "201~400"
        // and "401~450"; a count of 0 gives no items.
        int pages = mCount / PAGE_COUNT;
        if (mCount % (PAGE_COUNT) > 0) {
            pages++;
        }
        ArrayList<String> dropItems = new ArrayList<String>();
        for (int i = 0; i < pages; i++) {
            String pageTitle;
            if (i < pages - 1) {
                pageTitle = Integer.toString(PAGE_COUNT * i + 1) + "~"
                        + Integer.toString(PAGE_COUNT * (i + 1));
            } else {
                pageTitle = Integer.toString(PAGE_COUNT * i + 1)
                        + "~" + Integer.toString(mCount);
            }
            dropItems.add(pageTitle);
        }
        // Zero-based page of startIndex: 401/200 = 2.
        int selPage = startIndex / PAGE_COUNT;
        String selDropItemTitle;
        if (selPage < dropItems.size()) {
            // After a pull-up the header starts at firstStartIndex so it spans every appended
            // page; for example, starting at 201 and appending page 3 of 450 gives "201~450".
            int startCap = isRefresh ? firstStartIndex : PAGE_COUNT * selPage + 1;
            String endCap = selPage < (dropItems.size() - 1) ?
                    Integer.toString((selPage + 1) * PAGE_COUNT) : Integer.valueOf(currCount)
                    .toString();
            selDropItemTitle = startCap + "~" + endCap;
        } else {
            // Covers a startIndex past the last page, for example when mCount is 0.
            selDropItemTitle = firstStartIndex + "~" + currCount;
        }
        setDropListData(dropItems, selDropItemTitle, selPage, false);
    }

    /**
     * setTitle always passes false, so the drop-down is refilled without being opened.
     */
    protected void setDropListData(ArrayList<String> items, String title, int recentSelectPage, boolean isShowDropList) {
        if (dropDownListView != null) {
            dropDownListView.setItemsData(items, title, recentSelectPage, isShowDropList);
        }

    }

    protected void setChapterCount(String pageTitleStr) {
        if (tv_chapters != null) {
            tv_chapters.setText(pageTitleStr);
        }
    }

    /**
     * 刷新从数据库取出的章节数据
     */
    private void refeshChapterFromDB(boolean isRefresh) {
        // Without a book id nothing loads, and no adapter is set.
        if (StringUtil.isEmpty(bookId)) return;
        // Lets callers pass any chapter number: 250 becomes 201.
        startIndex = ((startTemp - 1) / PAGE_COUNT) * PAGE_COUNT + 1;
        startTemp = startIndex;
        if (isRefresh) {
            // The page is read at offset startIndex-1, so page 401 uses offset 400 and limit 200.
            NBSBookVolumeSet tmpVolList = ApplicationInfo.loadVolums(bookId,
                    ApplicationInfo.nbsApi.getUserName(), startIndex - 1, PAGE_COUNT);
            int size = tmpVolList.size();
            boolean fromNet = getFromInternet(size);
            // Local rows are appended only when the local page is complete; otherwise the whole
            // page comes from the network, so partial local rows are never added twice.
            for (int i = 0; !fromNet && i < size; i++) {
                NBSBookVolume volume = tmpVolList.get(i);
                volList.add(volume);
            }

            // Last chapter of the appended page, capped at the total: with start 401 and 450
            // chapters, min(600, 450) = 450.
            int v = startTemp + PAGE_COUNT - 1;
            int n = (v > mCount ? mCount : v);
            setTitle(n, true);
            if (getFromInternet(size)) {
                refeshChapter(isRefresh);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter(isRefresh);
                    }
                });
            }
        } else {
            // A normal load replaces the list; when loadVolums returns null, this branch does
            // nothing further.
            volList = ApplicationInfo.loadVolums(bookId, ApplicationInfo.nbsApi.getUserName(),
                    startIndex - 1, PAGE_COUNT);
            if (volList != null) {
                if (getFromInternet(volList.size())) {
                    refeshChapter(isRefresh);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setAdapter(isRefresh);
                        }
                    });
                }

            }
        }
    }

    /**
     * 从网络获取章节
     */
    private void refeshChapter(final boolean isRefresh) {
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Any other result is ignored, leaving the list and page fields as they were.
                if (result == null || !(result instanceof NBSBookVolumeSet))
                    return;

                if (isRefresh) {
                    NBSBookVolumeSet tmpVolList = (NBSBookVolumeSet) result;
                    int size = tmpVolList.size();
                    startIndex = ((startTemp - 1) / PAGE_COUNT) * PAGE_COUNT + 1;
                    startTemp = startIndex;
                    for (int i = 0; i < size; i++) {
                        NBSBookVolume volume = tmpVolList.get(i);
                        volList.add(volume);
                    }

                    int v = startTemp + PAGE_COUNT - 1;
                    int n = (v > mCount ? mCount : v);
                    setTitle(n, true);
                } else {
                    // A normal load takes the network page as the whole list.
                    volList = (NBSBookVolumeSet) result;
                    startIndex = ((startTemp - 1) / PAGE_COUNT) * PAGE_COUNT + 1;
                    startTemp = startIndex;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter(isRefresh);
                    }
                });
                // Storage is written after the UI update is posted; the thread reads volList when
                // it runs, which after a pull-up is the whole accumulated list.
                new Thread() {
                    @Override
                    public void run() {
                        if (!StringUtil.isEmpty(bookId)) {
                            String uName = ApplicationInfo.nbsApi.getUserName();
                            StorageService.instance().insertBoughtChapters(bookId, uName, volList, false);
                        }
                    }
                }.start();
            }

            @Override
            public void onFailed(final NBSError err) {
                // A failed pull-up moves back one page so the next pull requests the same page
                // again: 401 becomes 201, and startIndex follows.
                if (isRefresh) {
                    startTemp -= PAGE_COUNT;
                    startIndex = startTemp;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErr(mContext, err);
                        listView.onRefreshComplete();
                    }
                });
            }
        };
        WaitDialog dialog = new WaitDialog(mContext, true);
        // The API takes a one-based page number, so start 401 is requested as page 3 with size
        // 200.
        startTemp = ((startTemp - 1) / PAGE_COUNT) * PAGE_COUNT + 1;
        int page = (startTemp - 1) / PAGE_COUNT + 1;
        String pageNum = Integer.toString(page);
        ApplicationInfo.nbsApi.getBookVolumeList(mContext, bookId, null, pageNum,
                Integer.toString(PAGE_COUNT), null, null, null, callback, dialog);
    }

    /**
     * 本地数据是否足够
     * 本地数据+请求参数是否足够
     */
    public boolean getFromInternet(final int size) {
        boolean getFromInternet = false;
        int yushu = mCount % PAGE_COUNT;
        int shang = mCount / PAGE_COUNT;
        int totalCount = (yushu == 0) ? shang : shang + 1;//总页数
        int currentCount = (startTemp - 1) / PAGE_COUNT + 1;//当前页
        if (size == 0) {
            getFromInternet = true;
        } else if (size != PAGE_COUNT) {
            // With 450 chapters and start 401, the last page is 3 with a remainder of 50, so 50
            // local rows suffice and 30 do not; when mCount is a multiple of 200 the remainder is
            // 0, so any short page is fetched.
            if (!(currentCount == totalCount && size == yushu)) {
                getFromInternet = true;
            }
        }
        return getFromInternet;
    }

    /**
     * Negative positions are ignored; getChildAt counts only the rows currently laid out, so focus
     * is requested only when a child exists at that index.
     */
    public void setSelectionItem(int i) {
        if (i >= 0 && listView != null) {
            listView.getRefreshableView().setSelection(i);
            final View view = listView.getRefreshableView().getChildAt(i);
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    //设置离线缓存或者缓冲的信息
    public void setCacheInfo(KeyInfo kInfo) {
        try {
            // A null KeyInfo leaves the previous cacheflag and dateTime unchanged.
            if (kInfo != null) {
                if (!(kInfo.getIvippay() == 1) && AppManager.getInstance().getUserInfo() != null &&
                        AppManager.getInstance().getUserInfo().vipday > 0 && kInfo.getIfl() != 1) {
                    cacheflag = 2;
                    dateTime = AppManager.getInstance().getUserInfo().memberUnuselessTime;
                } else if (kInfo.getIfl() == 1) {
                    cacheflag = 3;
                    dateTime = kInfo.getIfld();
                } else {
                    cacheflag = 1;
                    dateTime = "3000-01-01";
                }
            }
        } catch (Exception e) {
            // Any exception, such as missing user details, falls back to mode 1.
            cacheflag = 1;
            dateTime = "3000-01-01";
        }
    }

    /**
     * Entry point for pull-up and other callers; the private overload realigns the given start to
     * a page boundary.
     */
    public void refeshChapterFromDB(int startTemp, boolean isRefresh) {
        this.startTemp = startTemp;
        refeshChapterFromDB(isRefresh);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stops at the end of the book: with 450 chapters, start 401 gives 601 > 450, while start
        // 201 gives 401 and loads page 3; a value of 0 or less catches int overflow.
        int tempCount = startTemp + PAGE_COUNT;
        if (tempCount > mCount || tempCount <= 0) {
            // No page is loaded; the indicator is dismissed after one second.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            }, 1000);
            return;
        }
        refeshChapterFromDB(startTemp + PAGE_COUNT, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        if (JSCatch.isJustClick()) {
            return;
        }
        // The list may hold header views that shift click positions by one.
        int c = listView.getRefreshableView().getHeaderViewsCount();
        if (c > 0 && i > 0) {
            i--;
        }
        // Clicks beyond the loaded chapters are ignored.
        if (i < volList.size()) {
            final NBSBookVolume vol = volList.get(i);
            final String volumeId = vol.id;
            // Nothing happens without an open document; the casts expect a TextDocument whose text
            // file is a KJTextFileKot.
            TextDocument doc = (TextDocument) ApplicationInfo.doc;
            if (doc != null) {
                final OnlineResource res = ((KJTextFileKot) doc.getITextFile()).getOnlineResource();
                boolean canOfflineRead = KOCFileUtil.canOfflineRead(mContext, userId,
                        res.name, res.id, vol.index);
                // The chapter index as text becomes the chosen file once the callback accepts the
                // chapter.
                final InnerFileInfo curFile = new InnerFileInfo(vol.name,
                        Integer.toString(vol.index), (short) 0, true);
                // Shared by the direct offline path, which passes null, and by the key download,
                // which passes its result.
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        try {
                            if (null == result || !(result instanceof KeyInfo) ||
                                    null == ApplicationInfo.doc) {
                            } else {
                                KeyInfo kinfo = (KeyInfo) result;
                                setCacheInfo(kinfo);
                                // A chapter not opened yet is filled from the database (the
                                // chapter list stored it) before it is read here.
                                if (res.getItem(vol.index) == null) {
                                    OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(res,
                                            vol.index);
                                }
                                OnlineResourceItem item = res.getItem(vol.index);
                                item.flag = cacheflag;
                                item.dateTime = dateTime;
                                // A vok containing "money" marks the chapter as bought, and the
                                // book is added to the cloud list on a thread if cloudHistory has
                                // no entry for it.
                                if (kinfo.getVok().indexOf("money") > -1) {
                                    vol.iscp = 1;
                                    String fullPath = (String) ApplicationInfo.doc.getFullPath();
                                    final BookUrl bookUrl = new BookUrl(fullPath);
                                    bookUrl.lastReadBmc = ApplicationInfo.doc.getBookmark();
                                    bookUrl.initTime();
                                    if (ApplicationInfo.cloudHistory.find(bookUrl) == null) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                SyncUtil.addCloudBook(bookUrl, res, mContext, false);
                                            }
                                        }.start();
                                    }
                                }
                                // Records this single chapter as bought in storage, passing true
                                // where the list loads pass false.
                                if (!StringUtil.isEmpty(res.id)) {
                                    NBSBookVolumeSet volSet = new NBSBookVolumeSet();
                                    vol.iscp = 1;
                                    volSet.add(vol);
                                    StorageService.instance().insertBoughtChapters(res.id, userId, volSet, true);
                                }
                            }

                            // Null and KeyInfo results both select the chapter; batch-pay info and
                            // a ReadingStopReason stop here, and any exception is swallowed,
                            // leaving selFile unchanged.
                            if (!(result instanceof NBSChapterBatchPayInfo) && !(result instanceof ReadingStopReason)) {
                                selFile = curFile;
                                chapterListener.onFinish();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                if (canOfflineRead) {
                    boolean cannextread = true;
                    OnlineResourceItem item = null;
                    // When cprs is 1, a locally stored chapter must still pass isOffChapter;
                    // otherwise an offline-readable chapter opens directly.
                    if (res.cprs == 1) {
                        item = KOCFileUtil.readChapter(mContext, userId, res.name, res.id, vol.index);
                        if (item != null) {
                            cannextread = BookCacheUtil.isOffChapter(mContext, item);
                        }
                    }
                    if (cannextread) {
                        // A null result skips the key handling and goes straight to selecting the
                        // chapter.
                        callback.onFinished(null);
                    } else if (!AndroidHardware.networkIsAvailable(mContext)) {
                        ApplicationInfo.youNeedToOpenNet(mContext);
                    } else {
                        // item is non-null here, because cannextread turns false only after
                        // readChapter returned an item.
                        final SubscribeChapterInfo scInfo = new SubscribeChapterInfo(vol.index,
                                res.id, res.name, volumeId, vol.name);
                        scInfo.setMaxCount(res.getItemCount());
                        scInfo.setShowCacheTitle(item.flag);

                        ChapterKeyCharge charge = new ChapterKeyCharge(mContext);
                        charge.setSubscribeInfo(scInfo);
                        charge.downloadCacheKey(callback, false);
                    }
                } else {
                    // Chapters that cannot be read offline always need the network to download a
                    // key.
                    if (!AndroidHardware.networkIsAvailable(mContext)) {
                        ApplicationInfo.youNeedToOpenNet(mContext);
                    } else {
                        final SubscribeChapterInfo scInfo = new SubscribeChapterInfo(vol.index,
                                res.id, res.name, volumeId, vol.name);
                        scInfo.setMaxCount(res.getItemCount());

                        ChapterKeyCharge charge = new ChapterKeyCharge(mContext);
                        charge.setSubscribeInfo(scInfo);
                        charge.downloadCacheKey(callback, false);
                    }
                }
            }

        }
    }

    /**
     * Puts the chosen chapter into data and returns RESULT_OK, or returns RESULT_CANCELED when no
     * chapter was chosen.
     */
    public int setResult(Bundle data) {
        if (null != selFile) {
            data.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
            return Activity.RESULT_OK;
        }
        return Activity.RESULT_CANCELED;
    }

    @Override
    public void onChapterSelect(int itemCount) {
        // The drop-down reports a zero-based page: page 2 gives start 401, which also becomes the
        // header start.
        startTemp = itemCount * PAGE_COUNT + 1;
        firstStartIndex = startTemp;
        refeshChapterFromDB(false);
    }
}
