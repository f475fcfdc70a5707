/*
 * Shows a book's chapter list from a third-party reader source and, when a chapter is tapped,
 * makes its text available locally before the host page takes the choice through setResult.
 * Chapter metadata comes first from local storage or a shared static cache, chosen by
 * ThridPartyStaticManger's reader flag. It is mirrored into a parallel list of InnerFileInfo rows
 * and drawn as a flat list with free or charged labels, or through the inner tree adapter when
 * node levels differ. Pulling up at the end fetches chapters from the network while fewer than the
 * expected total are loaded. A leaf tap under flag 1 goes to the Wo manager; otherwise the He path
 * may run a verification broadcast, an SMS login or a purchase dialog before saving content and
 * calling the chapter listener.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.IHttpCallback;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisHeReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisWoReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.VerifySuccessBroadcast;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.view.HeReadChapterBuyDlg;
import com.torsaza.framework.os.android.ui.view.HeReadValidatedCodeDlg;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;

/**
 * 目录页面控制
 */
public class ThridReaderChapterPage extends BookMultiList implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>,
        IHomeScreenPage {
    /**
     * Bundle key under which setResult stores the chosen InnerFileInfo.
     */
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";

    /**
     * Adapter position of the last accepted click; the He login callback in getHeContent replays
     * onItemClick with it.
     */
    int selectPosition;
    public static final int PAGE_COUNT = 200;
    KOCResourceSerializer KOCHelp;
    private Context mContext;
    /**
     * Shared singleton used on the He path to save chapter content, send the SMS login and fetch
     * chapter lists.
     */
    private ChareCenterHeReaderManger _heReaderManger;
    /**
     * Receives onFinish once a chapter's content is available; the callbacks call it without a
     * null check, so it has to be set before any chapter can finish loading.
     */
    private OnChapterListener chapterListener;
    /**
     * Created in setInputParam and shown while He content loads. Its back-to-cancel flag feeds
     * setResult, and onDestroy dismisses it and sets it to null.
     */
    WaitDialog waitDialog;

    protected ArrayList<InnerFileInfo> files;
    protected InnerFileInfo selFile;
    /**
     * Source identifiers set by setInputWOParam: woid keys the stored Wo chapter list and Wo
     * paging, cwoid and cwochid go into Wo requests, and heid selects the cached He list.
     */
    public String woid;
    public String cwoid;
    public int cprs;
    public String cwochid;
    public String heid;
    public String cheid;
    public String mBookId;//第三方书籍id
    /**
     * Expected total number of chapters; refeshChapter compares the loaded count with it to decide
     * whether to fetch more.
     */
    private int mCount;//章节数目
    /**
     * Runs parallel to files: index i in both refers to the same chapter, because files is rebuilt
     * from volList each time volList is replaced.
     */
    private NBSBookVolumeSet volList;
    /**
     * One less than curSelIndex; initList compares the selected index against it to decide whether
     * to highlight a row.
     */
    private int startIndex;

    /**
     * Created lazily, only in tree mode; while it is null, click positions are used directly as
     * indexes into files.
     */
    private TreeListAdapter adapter = null;
    /**
     * True when every row shares the first row's nodeLevel; initList then draws a flat labelled
     * list instead of the tree.
     */
    private boolean isListMode = true;
    protected int curSelIndex;
    /**
     * Bound to the thread that builds the page; used to defer initList and the progress dialog.
     */
    private Handler handler;

    public ThridReaderChapterPage(Context context) {
        super(context);
        mContext = context;
        handler = new Handler();
        _heReaderManger = ChareCenterHeReaderManger.getInstance();
    }

    public ThridReaderChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        mContext = context;
        _heReaderManger = ChareCenterHeReaderManger.getInstance();
    }

    //设置书籍和章节信息
    public void setInputParam(String bookId, int curSelIndex, int count, String name, String author) {
        // Must run once after construction: it creates waitDialog and, through initContentView,
        // the lists that clicks and refreshes rely on. Example: curSelIndex 5 gives startIndex 4,
        // and the fifth row is highlighted.
        mBookId = bookId;
        this.curSelIndex = curSelIndex;
        startIndex = this.curSelIndex - 1;
        mCount = count;
        waitDialog = new WaitDialog(mContext, true);
        initContentView();
    }

    //设置第三方阅读信息
    public void setInputWOParam(int cprs, String woid, String cwoid, String cwochid, String heid) {
        // Call this before setInputParam, because refeshChapterFromDB reads woid or heid as soon
        // as initContentView runs.
        this.cprs = cprs;
        this.woid = woid;
        this.cwoid = cwoid;
        this.cwochid = cwochid;
        this.heid = heid;
    }

    @Override
    public int setResult(Bundle in) {
        // Returns -1 and stores selFile under OUTPUT_PARAM_CHOOSE only when a chapter has been
        // selected and needBuyCharge holds; otherwise it returns 0 and leaves the Bundle
        // unchanged.
        InnerFileInfo chapter = selFile;
        int ret = 0;
        boolean needBuyCharge = false;
        if (chapter != null) {
            // isGoback is set true whenever the He path starts an SMS login and is reset on each
            // leaf click, so a selection still waiting for login is not reported. Under flag 2 a
            // back-cancelled or missing waitDialog also suppresses it, and reader flags other than
            // 1 or 2 never report a choice.
            needBuyCharge = !ThridPartyStaticManger.isGoback &&
                    (ThridPartyStaticManger.getReaderFlag() == 2 && waitDialog != null && !waitDialog.getBackToCancel() ||
                            ThridPartyStaticManger.getReaderFlag() == 1);
            if (needBuyCharge) {
                in.putSerializable(OUTPUT_PARAM_CHOOSE, chapter);
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        // This dismisses the dialog and drops the reference. Once it is null, setResult
        // no longer reports a choice under flag 2.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void initContentView() {
        // Starts from empty lists, so the first initList call draws an empty list until
        // refeshChapterFromDB fills volList and files.
        volList = new NBSBookVolumeSet();
        files = new ArrayList<InnerFileInfo>();

        setOnItemClickListener(this);
        initList();
        refeshChapterFromDB();

        getBookList().getListView().setOnRefreshListener(this);
        // Pulling is allowed only from the end, so only onPullUpToRefresh fires.
        getBookList().getListView().setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    public void setOnChapeterListener(OnChapterListener chapterListener) {
        this.chapterListener = chapterListener;
    }

    private void parseChapter() {
        // An empty or null list leaves isListMode at its previous value.
        if (files == null || files.size() <= 0) {
            return;
        }

        short nodeLevel = files.get(0).nodeLevel;
        isListMode = true;
        for (int i = 1, size = files.size(); i < size; i++) {
            InnerFileInfo file = files.get(i);
            // Stops at the first non-null row whose level differs from row 0. Rows built in this
            // class all use level 0, so they always stay in list mode.
            if (file != null && file.nodeLevel != nodeLevel) {
                isListMode = false;
                break;
            }
        }
    }

    private void initList() {
        if (files != null) {
            parseChapter();
            try {
                if (isListMode) {
                    ListDataModel datas = new ListDataModel();

                    int size = volList.size();
                    // Rows are paired by index with volList entries. On a size mismatch the method
                    // returns at once, which also skips hiding the progress views and completing
                    // the refresh below.
                    if (size != files.size()) {
                        return;
                    }

                    ListItem chapterInfo = null;
                    String backsUserName = ApplicationInfo.nbsApi.getUserName();
                    // Assumes the open document is a TextDocument backed by KJTextFileKot; a
                    // failed cast is caught below, and the list is then not rebuilt.
                    OnlineResource online = ((KJTextFileKot) ((TextDocument) ApplicationInfo.doc).getITextFile())
                            .getOnlineResource();
                    // When a KOC header exists, its range check decides per chapter; otherwise the
                    // code checks whether that chapter's single KOC file exists.
                    KOCHeader kocHeader = KOCFileUtil.readKocHeader(backsUserName, online.name, online.id);
                    boolean isRange;
                    Resources resource = mContext.getResources();
                    String freeTxt = resource.getString(R.string.free_txt);
                    String buyTxt = resource.getString(R.string.charged_txt);
                    String advTxt = resource.getString(R.string.charged_txt);

                    int advPos = curSelIndex;
                    boolean needSelect = advPos >= startIndex;
                    for (int i = 1; i <= size; i++) {
                        InnerFileInfo file = files.get(i - 1);
                        NBSBookVolume chapter = volList.get(i - 1);
                        if (file == null || chapter == null) {
                            continue;
                        }

                        String icCanRead;
                        if (null != kocHeader) {
                            isRange = kocHeader.isRange(online.id, chapter.index);
                        } else {
                            isRange = KOCFileUtil.isSingleKocExist(mContext, backsUserName, online.name, chapter.index);
                        }

                        // Label precedence: purchaseType 1 gives the free text, else iscp 1 gives
                        // the charged text, else the charged text only when isRange holds.
                        // Example: purchaseType 0, iscp 0, isRange false gives an empty label and
                        // no coloured span.
                        if (chapter.purchaseType == 1) {
                            icCanRead = freeTxt;
                        } else if (chapter.iscp == 1) {
                            icCanRead = buyTxt;
                        } else {
                            if (isRange) {
                                icCanRead = advTxt;
                            } else {
                                icCanRead = "";
                            }
                        }

                        // curSelIndex is 1-based
                        boolean advFlag = needSelect && (advPos == i);

                        chapterInfo = new ListItem("", file.title, null, null, advFlag, 0, null);
                        if (!StringUtil.isEmpty(icCanRead)) {
                            if (advFlag) {
                                // The flagged row's label is drawn in a different colour from the
                                // labels of the other rows.
                                chapterInfo.spanDemo = Html.fromHtml("<font color=" + "#d74738>" + icCanRead + "</font>");
                            } else {
                                chapterInfo.spanDemo = Html.fromHtml("<font color=" + "#a6ce91>" + icCanRead + "</font>");
                            }
                        }
                        // tag keeps the plain label text without the colour markup.
                        chapterInfo.tag = icCanRead;
                        datas.add(chapterInfo);

                    }

                    initDataModel(datas, 15, 1);
                    if (needSelect) {
                        // Converts the 1-based chapter number to a 0-based row; curSelIndex 5
                        // selects row 4.
                        setSelectionItem(curSelIndex - 1);
                    }
                } else {
                    if (adapter == null) {
                        // The adapter keeps the files list it was built with and is reused on
                        // later calls; only its visibility is recomputed.
                        adapter = new TreeListAdapter(mContext, files);
                    }
                    adapter.parseVisibility();
                    getBookList().getListView().setAdapter(adapter);
                }

            } catch (Exception e) {
                // An exception cancels the rebuild, but execution continues to hide the paging
                // views and end the refresh.
                e.printStackTrace();
            }

            // 设置分页控件不可见
            setTopProVisible(View.GONE);
            setBottomProVisible(View.GONE);

            getBookList().getListView().onRefreshComplete();
            showBookList();
        }
    }

    /**
     * Kept so the He callbacks can replay the same click after a login or purchase.
     */
    AdapterView adapterView;
    View view;

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, final int arg2, final long arg3) {
        // These are stored before the click check below, so a replay reuses the latest view even
        // if this click is then ignored.
        adapterView = arg0;
        this.view = view;

        // Uses the row id unless it is INVALID_POSITION or equals the position. Example: position
        // 3 with id 2 gives index 2, and id 3 gives index 3.
        int index = (int) arg3;
        if (arg3 == AdapterView.INVALID_POSITION || arg3 == arg2) {
            index = (int) arg2;
        }
        // When JSCatch.isJustClick() returns true, the click is ignored.
        if (JSCatch.isJustClick()) {
            return;
        }
        selectPosition = index;
        int realPos = index;
        if (adapter != null) {
            // In tree mode the visible position is mapped to its index in files; -1 means it is
            // out of range.
            realPos = adapter.getRealPos(index);
        }
        // Clearing the flag here lets setResult under flag 2 report this choice unless the dialog
        // is cancelled again; it happens before the range checks.
        waitDialog.setBackToCancel(false);
        if (realPos < 0 || files == null || realPos >= files.size()) {
            return;
        }
        curFile = files.get(realPos);
        if (null == curFile) {
            return;
        }
        // Leaf rows load chapter content; other rows only expand or collapse in the tree adapter.
        if (curFile.isLeafNode) {
            NBSBookVolume vol = volList.get(index);
            String userName = ApplicationInfo.nbsApi.getUserName();
            TextDocument textDoc = (TextDocument) ApplicationInfo.doc;
            if (textDoc != null) {
                OnlineResource online = ((KJTextFileKot) textDoc.getITextFile()).getOnlineResource();
                // True means the chapter can be read from local files, so the callback runs at
                // once with null and the listener finishes without a request.
                boolean canReader = KOCFileUtil.canOfflineRead(mContext, userName, online.name, online.id,
                        vol.index);
                // Hides the progress dialog, then tells the listener the chapter is ready unless
                // the result is the string "gowap" or "error".
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object object) {
                        HideDialog();
                        boolean needAdInfo = false;
                        if (object != null) {
                            if (object instanceof String) {
                                String ss = (String) object;
                                if (ss.equals("gowap") || ss.equals("error")) {
                                    needAdInfo = true;
                                }
                            }
                        }
                        if (!needAdInfo) {
                            chapterListener.onFinish();
                        }
                    }
                };
                // Resets the go-back mark and records the selection before any asynchronous work,
                // so later saves and setResult refer to this chapter.
                ThridPartyStaticManger.isGoback = false;
                selFile = curFile;
                if (!canReader) {// 判断是否离线阅读,false
                    // 网络在线
                    boolean netWork = AndroidHardware.networkIsAvailable(mContext);
                    // Without a network connection the user is prompted and nothing loads, but
                    // selFile already points at this chapter.
                    if (!netWork) {
                        ApplicationInfo.youNeedToOpenNet(mContext);
                        return;
                    }

                    // Only an online resource with cprs 3 fetches content; for any other value the
                    // click ends here.
                    if (online.cprs == 3) {
                        getBufferContent(vol, callback, index);
                    }

                } else {
                    callback.onFinished(null);
                }
            }
        } else {
            if (adapter != null) {
                adapter.toggle(index);
            }

        }
    }

    /**
     * The last row tapped; OnFinshAll copies it into selFile.
     */
    InnerFileInfo curFile = null;
    /**
     * Created by showDialog's posted runnable and cleared by HideDialog.
     */
    private ProgressDialog progressDlg;

    private void getBufferContent(final NBSBookVolume vol, final NBSApiCallback inCallback, final int index) {
        // Reader flag 1 hands the request to the Wo manager with the caller's callback. Any other
        // flag uses the He path, whose completion callback saves content, replays the click, or
        // shows a failure toast.
        if (ThridPartyStaticManger.getReaderFlag() == 1) {
            showDialog();
            ChareCenterWoReaderManger.getInstance().getWoBufferedContent(vol, inCallback, index, mContext, cwoid,
                    selFile);
        } else {
            getHeBufferContent(vol, inCallback, new NBSApiCallback() {
                @Override
                public void onFinished(Object obj) {
                    HideDialog();
                    if (obj instanceof HeBookContent) {
                        HeBookContent book = (HeBookContent) obj;
                        if (book.getContent() != null) {
                            // Content is saved against the current selFile before the caller's
                            // callback ends the flow; a book without content does nothing further.
                            _heReaderManger.saveChapterContent(book.getContent(), vol, selFile);
                            inCallback.onFinished(null);
                        }
                    } else if (adapterView != null && view != null) {
                        // Replays the click at the same index, which runs the whole flow again,
                        // including the network request.
                        onItemClick(adapterView, view, index, index);
                    } else {
                        Toast.makeText(mContext, "章节加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void getHeBufferContent(final NBSBookVolume vol, final NBSApiCallback inCallback,
                                    final NBSApiCallback getContentComplete) {
        // The wait dialog is shown before any check and is hidden by the callbacks below.
        waitDialog.show();
        // Verify status 102 defers the content request until a VerifySuccessBroadcast reports
        // back. Status 100 then continues, 101 shows a toast, and any other status does nothing
        // more.
        if (VerifySuccessBroadcast.getVerifyStatus() == 102) {
            // 注册登录广播
            NBSApiCallback verifyCallback = new NBSApiCallback() {
                @Override
                public void onFinished(Object obj) {
                    super.onFinished(obj);
                    hideWaitDlg();
                    int verify = VerifySuccessBroadcast.getVerifyStatus();
                    if (verify == 100) {
                        getHeContent(vol, inCallback, getContentComplete);
                    } else if (verify == 101) {
                        Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The broadcast object is not stored; the request continues only through
            // verifyCallback.
            new VerifySuccessBroadcast(mContext, verifyCallback);
        } else {
            getHeContent(vol, inCallback, getContentComplete);
        }

    }

    private void getHeContent(final NBSBookVolume vol, final NBSApiCallback inCallback,
                              final NBSApiCallback getContentComplete) {
        // Login result: null means the login went through, so the stored click at selectPosition
        // is replayed; any non-null result shows the failure toast.
        final INBSApiCallback loginComplete = new NBSApiCallback() {
            @Override
            public void onFinished(Object object) {
                hideWaitDlg();
                if (object != null) {
                    Toast toast = Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    onItemClick(adapterView, view, selectPosition, selectPosition);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(error);
                hideWaitDlg();
                if (error != null && error.errMsg != null) {
                    Toast toast = Toast.makeText(mContext, error.errMsg, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        };

        RuqestUtlisHeReader.getBookContent(vol.bid, vol.id, ThridPartyStaticManger.getCMCode(), new IHttpCallback() {
            @Override
            public void onFinished(Object obj) {
                // A null response starts an SMS login and sets isGoback, so setResult will not
                // report the chapter while the login is pending.
                if (obj == null) {
                    _heReaderManger.setLoginProDlg(waitDialog);
                    _heReaderManger.sendSmsLongin(mContext,
                            loginComplete, null);
                    ThridPartyStaticManger.isGoback = true;
                } else if (obj instanceof HeBookContent) {
                    HeBookContent book = (HeBookContent) obj;
                    // Content present: it is saved and the caller's callback finishes the chapter.
                    if (book.getContent() != null) {
                        hideWaitDlg();
                        _heReaderManger.saveChapterContent(book.getContent(), vol, selFile);
                        inCallback.onFinished(null);
                    } else if (book.getShowName() != null) {
                        hideWaitDlg();
                        new HeReadChapterBuyDlg(mContext).show(book, getContentComplete);
                    } else {
                        // Otherwise the book data is stored as He configuration before the SMS
                        // login is sent.
                        _heReaderManger.setLoginProDlg(waitDialog);
                        ThridPartyStaticManger.setHeReaerConfigInfo(book);
                        _heReaderManger.sendSmsLongin(mContext,
                                loginComplete, null);
                        ThridPartyStaticManger.isGoback = true;
                    }
                } else if (obj instanceof HeWholeBuyContent) {
                    hideWaitDlg();
                    HeWholeBuyContent bookBuy = (HeWholeBuyContent) obj;
                    new HeReadValidatedCodeDlg(mContext).show(bookBuy, getContentComplete);
                }
            }

            @Override
            public void onError(Object obj) {
                // Every error shows the same login-failed message.
                hideWaitDlg();
                Toast toast = Toast.makeText(mContext, "和阅读登录失败，无法加载收费章节", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @SuppressLint("NewApi")
    private void refeshChapterFromDB() {

        // Flag 1 reads the stored list for woid and publishes a copy, with its stored count, to
        // ThridPartyStaticManger. Other flags read the cached He list for heid. If nothing is
        // found, volList stays as initContentView's empty set.
        if (ThridPartyStaticManger.getReaderFlag() == 1) {
            ThridPartyBookVolumeSet volList_sql = StorageService.instance().GetBooklistJson(woid);
            if (volList_sql != null) {
                volList = volList_sql.getBookVolumList();
                ThridPartyBookVolumeSet userBookVolumeInfo = new ThridPartyBookVolumeSet();
                userBookVolumeInfo.SetBookVolumLists(volList);
                userBookVolumeInfo.setNum(volList_sql.getNum());
                ThridPartyStaticManger.SetWoBookVolums(userBookVolumeInfo);
            }
        } else {
            ThridPartyBookVolumeSet volList_sql = ThridPartyStaticManger.getHeBookVolumLists(heid);
            if (volList_sql != null) {
                volList = volList_sql.getBookVolumList();
            }
        }

        int size = volList.size();
        files = new ArrayList<InnerFileInfo>(size);
        for (int i = 0; i < size; i++) {
            NBSBookVolume volume = volList.get(i);
            // Each row uses the volume name as title, its index as a string, level 0 and leaf
            // true, so parseChapter always chooses list mode for these rows.
            InnerFileInfo fileInfo = new InnerFileInfo(volume.name, Integer.toString(i), (short) 0, true);
            files.add(fileInfo);
        }
        // A non-empty list is drawn after the current call returns; an empty one triggers a
        // network fetch instead.
        if (size > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initList();
                }
            });
        } else {
            refeshChapter(ThridPartyStaticManger.getReaderFlag() == 1);
        }
    }

    @Override
    public void showMenu() {
    }

    public void showMenu(Object obj) {
    }

    @Override
    public void onFocus() {
    }

    public void setTopProVisible(int visible) {
        getBookList().setTopProVisible(visible);
    }

    public void setBottomProVisible(int visible) {
        getBookList().setBottomProVisible(visible);
    }

    public void OnFinshAll() {
        // Commits the last tapped row as the selection, without checking its content, and notifies
        // the listener.
        selFile = curFile;
        chapterListener.onFinish();
    }

    /**
     * Shows files as a collapsible tree. isVisible runs parallel to files, and visible list
     * positions are mapped back to files indexes through getRealPos.
     */
    private class TreeListAdapter extends BaseAdapter {
        private ArrayList<InnerFileInfo> files;
        /**
         * Allocated once, with the size files has at the first parseVisibility call.
         */
        private boolean[] isVisible;
        private Context ctx;

        public TreeListAdapter(Context context, ArrayList<InnerFileInfo> files) {
            ctx = context;
            this.files = files;
            parseVisibility();
        }

        @Override
        public int getCount() {
            // Counts the visible rows, scanning the whole array on every call.
            int count = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Both the item and its id are the visible position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.ctrl_tree_list_item, parent, false);
            }

            // From here on, position is an index into files rather than a list position.
            position = getRealPos(position);
            if (!isVisible[position]) {
                return convertView;
            }

            InnerFileInfo node = files.get(position);
            View space = convertView.findViewById(R.id.space);
            // Indent level is nodeLevel minus one, minus one more for leaves, then 15 dp per
            // level. Example: a level-3 leaf and a level-2 folder both get 15 dp.
            int nodeLevel = node.nodeLevel - 1 - (node.isLeafNode ? 1 : 0);
            space.setPadding((int) (AndroidHardware.getDisplayMetrics((Activity) ctx).density * (15 * nodeLevel)), 0,
                    space.getPaddingRight(), 0);

            ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setTextColor(0xff000000);
            // Leaf, expanded and collapsed rows get different icons and backgrounds, and expanded
            // rows also get white title text.
            if (node.isLeafNode) {
                cover.setImageResource(R.drawable.expander_empty);
                convertView.setBackgroundColor(0xffffffff);
            } else if (node.isExpand) {
                cover.setImageResource(R.drawable.expander_maximized);
                convertView.setBackgroundColor(0xff68b6ff);
                title.setTextColor(0xffffffff);
            } else {
                cover.setImageResource(R.drawable.expander_minimized);
                convertView.setBackgroundColor(0xffd9dde2);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(node.title);
            return convertView;
        }

        public void toggle(int position) {
            // Flips this node's expansion, then collapses every other expanded node at the level
            // of the ancestor found below, so only one branch at that level stays open.
            position = getRealPos(position);
            InnerFileInfo node = files.get(position);
            node.isExpand = !node.isExpand;

            // walk up through the directly preceding nodes of lower level
            InnerFileInfo parent = node;
            // Climbs only while each directly preceding row has a lower level than the last one
            // found. Example: levels [1,2,2,3] toggling index 3 stops at index 2, a level-2 row,
            // and index 1 is then collapsed if it was expanded.
            for (int i = position - 1; i >= 0 && files.get(i).nodeLevel < parent.nodeLevel; i--) {
                parent = files.get(i);
            }

            if (parent != null) {
                for (int i = 0, size = files.size(); i < size; i++) {
                    InnerFileInfo pcd = files.get(i);
                    if (parent != pcd && parent.nodeLevel == pcd.nodeLevel && pcd.isExpand) {
                        pcd.isExpand = false;
                    }
                }
            }

            // Visibility must be recomputed before notifying, because getCount and getView read
            // isVisible.
            parseVisibility();
            notifyDataSetChanged();
        }

        public int getRealPos(int position) {
            // Returns the files index of the position-th visible row, or -1 when there are not
            // that many. Example: isVisible [true,false,true] maps position 1 to index 2.
            for (int i = 0, pos = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    if (position == pos) {
                        return i;
                    }
                    pos++;
                }
            }
            return -1;
        }

        public void parseVisibility() {
            // After a collapsed non-leaf row, the following rows with a deeper level are hidden
            // until a row at the same or a shallower level appears. Example: levels [1
            // collapsed,2,2,1] give [true,false,false,true]. Hidden rows never start a new hidden
            // run.
            if (isVisible == null) {
                isVisible = new boolean[files.size()];
            }

            InnerFileInfo parent = null;
            for (int i = 0, size = files.size(); i < size; i++) {
                InnerFileInfo pcd = files.get(i);
                if (parent != null) {
                    if (parent.nodeLevel < pcd.nodeLevel) {
                        isVisible[i] = false;
                        continue;
                    } else {
                        parent = null;
                    }
                }

                isVisible[i] = true;
                if (pcd.isExpand || pcd.isLeafNode) {
                    continue;
                }
                parent = pcd;
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling up at the end fetches further chapters for the current reader flag.
        refeshChapter(ThridPartyStaticManger.getReaderFlag() == 1);
    }

    public void refeshChapter(boolean isWo) {
        try {
            // Loaded count, compared with mCount to decide whether anything needs fetching.
            final int size = volList.size();
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object object) {
                    // The result replaces volList entirely; files is rebuilt from it and initList
                    // is reposted. A null result leaves both lists unchanged.
                    if (object != null) {
                        NBSBookVolumeSet volList1 = (NBSBookVolumeSet) object;
                        volList = volList1;
                        // The pull indicator is completed one second later.
                        getBookList().getListView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBookList().getListView().onRefreshComplete();
                            }
                        }, 1000);

                        int size = volList.size();
                        files = new ArrayList<InnerFileInfo>(size);
                        for (int i = 0; i < size; i++) {
                            NBSBookVolume volume = volList.get(i);
                            InnerFileInfo f = new InnerFileInfo(volume.name, Integer.toString(i), (short) 0, true);
                            files.add(f);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                initList();
                            }
                        });
                    }
                }
            };
            // Each refresh builds its own dialog, separate from waitDialog, so it does not affect
            // the back-cancel check in setResult.
            WaitDialog waitDlg = new WaitDialog(mContext, true);
            if (isWo) {
                if (size != mCount) {
                    // Wo paging uses 200 chapters per page. Example: 450 loaded gives page 3,
                    // starting at offset 400.
                    int curIndex = size / 200 + 1;
                    RuqestUtlisWoReader.GetBookChapters(woid, cwochid, cwoid, Integer
                            .toString(curIndex), 200, "" + woid, callback, true, mCount,
                            (curIndex - 1) * 200, waitDlg);
                } else {
                    notNeedRefresh();
                }
            } else {
                if (size != mCount) {
                    // The He request asks for mCount chapters, in ascending order, starting from
                    // "1".
                    NBSBookInfo bookInfo = new NBSBookInfo();
                    bookInfo.id = mBookId;
                    bookInfo.heid = this.heid;
                    _heReaderManger.getHeReaderBookList(bookInfo, "asc", "1", String.valueOf(mCount), true, false,
                            callback, waitDlg);
                } else {
                    notNeedRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notNeedRefresh() {
        // Ends the pull indicator after one second without loading anything.
        getBookList().getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getBookList().getListView().onRefreshComplete();
            }
        }, 1000);
    }

    public void HideDialog() {
        // Dismisses only a dialog that is showing, always clears the field, and does nothing when
        // no dialog exists.
        if (progressDlg != null) {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
            progressDlg = null;
        }
    }

    public void showDialog() {
        // Because creation is deferred by 10 ms, progressDlg remains null until the posted
        // runnable runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CharSequence title = null;
                title = mContext.getText(R.string.please_wait);

                progressDlg = ProgressDialog.show(mContext, null, title);
                progressDlg.getWindow().clearFlags(6);
                progressDlg.setCancelable(true);
            }
        }, 10);
    }

    private void hideWaitDlg() {
        // Hides rather than dismisses, so the same waitDialog can be shown again on later clicks;
        // onDestroy dismisses it.
        if (waitDialog != null) {
            waitDialog.hide();
        }
    }
}
