/*
 * Holds one open document at a time, and routes opening, page turns, jumps and auto scrolling
 * through it. openDocument builds a document without touching viewer state, and setDocument then
 * swaps it in on the UI thread after saving the old position. Settings and reading history come
 * from the dao passed to loadSetting, which must be called before persistence works; saveReadPos
 * keeps one history record per book. Back and forward positions live in two bounded lists. A
 * lazily created daemon Timer drives periodic tasks, and every state change ends in refresh, which
 * notifies listeners and asks the owner to repaint.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.ToolConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 与平台无关的阅读器: 打开 KJFileUrl 得到文档, 保存设置和阅读位置, 翻页, 前进后退, 自动滚屏, 并把
 * 事件通知给监听者. 平台子类(AndroidKJViewer)实现界面相关的部分.
 */
public abstract class KJViewer {
    /**
     * Current document; null before the first open and after releaseResource(true). Most
     * operations check isOpen() before using it.
     */
    public IDocument doc;
    public ViewerSetting setting = new ViewerSetting();
    /**
     * Never left null by loadReadHistory: a missing dao or an empty load gives an empty history.
     */
    public ReadHistory readHis;
    /** 当前(或正在打开的)文件的完整路径 */
    public String currentFilePath;
    /**
     * Copied from the document's isNetFile() whenever a document is swapped in.
     */
    public boolean isOnlineBook = false;

    /**
     * Set by the host on activation; repaint requests are silently dropped while it is null.
     */
    protected IKJViewerHost owner;
    /**
     * Null until loadSetting; every save path checks it, so without it nothing is persisted.
     */
    protected IViewerSettingDao settingDao;
    /** 跳转位置的对话框, 由平台创建 */
    protected Object seekFilePosDialog;

    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being dispatched
     * without a ConcurrentModificationException; the loop sees the list as it was when it started.
     */
    private final List<IKJViewerEventListener> listeners = new CopyOnWriteArrayList<IKJViewerEventListener>();
    /** 文本文档的绘制器原型, 每个文档使用它的 clone */
    private ITextDocumentRender textRender;
    /**
     * Once true, setDocument closes any document delivered afterwards instead of showing it.
     */
    private boolean requireClose = false;
    /**
     * Volatile because other threads may poll it while a file is opening.
     */
    private volatile boolean inDataLoading = false;
    /**
     * Stored by refresh and cleared by draw.
     */
    private Rect dirtyRect;

    /**
     * Created on the first createTimerTask and shared by all tasks; releaseResource cancels it and
     * sets it to null, so the next task gets a fresh Timer.
     */
    private Timer timer;
    /**
     * Non-null exactly while auto scrolling runs; isAutoScrollMode reads it.
     */
    private TimerTask autoScrollTask;

    /** 后退/前进的位置 */
    private final LinkedList<NavItem> navBack = new LinkedList<NavItem>();
    /**
     * Positions left by going back, replayed by going forward; any new jump clears it.
     */
    private final LinkedList<NavItem> navFront = new LinkedList<NavItem>();
    /**
     * Upper bound for each list; pushNav drops the oldest entry beyond it.
     */
    private static final int MAX_NAV = 50;

    /**
     * A position to return to: the document's full path and its getCurPos value.
     */
    private static class NavItem {
        final String path;
        final long pos;

        NavItem(String path, long pos) {
            this.path = path;
            this.pos = pos;
        }
    }

    public KJViewer() {
    }

    // ------------------------------------------------------------------
    // 设置和历史
    // ------------------------------------------------------------------

    /**
     * 从 dao 读取设置和阅读历史. 之后的保存也使用这个 dao.
     */
    public boolean loadSetting(IViewerSettingDao settingDao) {
        // Kept before loading, so later saves use this dao even if the load fails.
        this.settingDao = settingDao;
        if (setting == null) {
            setting = new ViewerSetting();
        }
        // Returns false when the dao is null; the history is still loaded and falls back to an
        // empty one.
        boolean ok = settingDao != null && settingDao.loadSetting(setting);
        loadReadHistory();
        return ok;
    }

    public void saveSetting() {
        if (settingDao != null && setting != null) {
            settingDao.saveSetting(setting);
        }
    }

    public void loadReadHistory() {
        ReadHistory his = settingDao != null ? settingDao.loadReadHistory() : null;
        readHis = his != null ? his : new ReadHistory();
    }

    /**
     * 把当前阅读位置记入阅读历史; persist 为 true 时同时写入存储
     */
    public void saveReadPos(boolean persist) {
        // Nothing is recorded for a closed document or one without a path.
        if (!isOpen() || doc.getFullPath() == null) {
            return;
        }
        if (readHis == null) {
            readHis = new ReadHistory();
        }
        // Builds the record for the current book: path, current bookmark (an empty one when the
        // document gives none), time and, for text documents, the network book id.
        BookUrl cur = new BookUrl(doc.getFullPath());
        cur.lastReadBmc = doc.getBookmark();
        if (cur.lastReadBmc == null) {
            cur.lastReadBmc = new BookmarkWithContent();
        }
        cur.initTime();
        if (doc instanceof TextDocument) {
            cur.netBookId = ((TextDocument) doc).getNetBookId();
        }
        // Matches the new record against the existing history entry found for it.
        BookUrl old = readHis.find(cur);
        // 网络书换了章节: 同一条记录(云书架也指向它)改记新的章节, 书架上不另列一本
        boolean sameUrl = old != null && cur.url.equalsIgnoreCase(old.url);
        // Update in place when the entry is valid and either has the same URL ignoring case, or
        // both share a positive network book id (the same online book at another chapter URL).
        if (old != null && old.isValid() && (sameUrl || cur.netBookId > 0 && old.netBookId == cur.netBookId)) {
            old.url = cur.url;
            old.lastReadBmc = cur.lastReadBmc;
            old.lastReadDate = cur.lastReadDate;
            if (cur.netBookId > 0) {
                old.netBookId = cur.netBookId;
            }
            // Re-adds the updated entry to the in-memory history.
            readHis.add(old);
            if (persist && settingDao != null) {
                // A changed URL is written by record through saveOrUpdateBookUrl; the same URL
                // only needs its mark updated through a temporary record carrying path, bookmark
                // and date.
                if (!sameUrl) {
                    // 换了章节: 按记录号改记新的章节
                    settingDao.saveOrUpdateBookUrl(old);
                } else {
                    // 按路径找到已有的记录并更新它的位置
                    BookUrl tmp = new BookUrl(old.url);
                    tmp.lastReadBmc = old.lastReadBmc;
                    tmp.lastReadDate = old.lastReadDate;
                    settingDao.savetempReadMark(tmp);
                }
            }
        } else {
            // Otherwise a stale match is dropped from memory, and from storage when valid, before
            // the new record is added.
            if (old != null) {
                readHis.records.remove(old);
                if (persist && settingDao != null && old.isValid()) {
                    // 同一本书换了内部文件(章节): 历史记录改记新的文件, 重新打开时从这里继续
                    settingDao.deleteReadHistory(Collections.singletonList(old));
                }
            }
            readHis.add(cur);
            if (persist && settingDao != null) {
                // Persists only the new record, wrapped in a one-entry history.
                ReadHistory one = new ReadHistory();
                one.add(cur);
                settingDao.saveReadHistory(one);
            }
        }
    }

    // ------------------------------------------------------------------
    // 监听者和事件
    // ------------------------------------------------------------------

    public void addListener(IKJViewerEventListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IKJViewerEventListener listener) {
        listeners.remove(listener);
    }

    public void clearListener() {
        listeners.clear();
    }

    protected void fireChangeScreenModeEvent() {
        KJViewerEventArgs args = new KJViewerEventArgs(this);
        // Every listener gets the same argument object.
        for (IKJViewerEventListener l : listeners) {
            l.onChangeScreenMode(args);
        }
    }

    protected void fireChangeInfoEvent() {
        KJViewerEventArgs args = new KJViewerEventArgs(this);
        for (IKJViewerEventListener l : listeners) {
            l.onChangeInfo(args);
        }
    }

    protected void fireChangeBatteryInfoEvent() {
        KJViewerEventArgs args = new KJViewerEventArgs(this);
        for (IKJViewerEventListener l : listeners) {
            l.onChangeBatteryInfo(args);
        }
    }

    protected void fireChangeFileEvent() {
        KJViewerEventArgs args = new KJViewerEventArgs(this);
        for (IKJViewerEventListener l : listeners) {
            l.onChangeFile(args);
        }
    }

    protected void fireOpenFileFailedEvent(String filePath, String reason) {
        KJViewerOpenFileFailedEventArgs args = new KJViewerOpenFileFailedEventArgs(this, filePath, reason);
        for (IKJViewerEventListener l : listeners) {
            l.onOpenFileFailed(args);
        }
    }

    /**
     * 主题(字体, 颜色, 边距)改变后: 重新排版并重绘. args 为引起改变的快速调节, 可以为 null.
     */
    public void fireChangeThemeEvent(KJViewerQuickAdjustmentEventArgs args) {
        // Relayout comes before the host reset and the repaint, so the redraw uses the new layout.
        if (isOpen()) {
            doc.relayout();
        }
        if (owner != null) {
            owner.resetKJViewerEnv();
        }
        refresh(true, null);
    }

    /**
     * 工作区大小改变: rect 为新的视图大小, 为 null 时只按新的设置重新排版
     */
    public void fireChangeWorkAreaSizeEvent(Rect rect) {
        // A null rect keeps the stored view size and only relays out.
        if (rect != null) {
            setting.setViewRect(rect);
        }
        if (isOpen()) {
            doc.relayout();
        }
        refresh(true, null);
    }

    /** 文档翻到了新的一页 */
    void onPageChanged(IDocument d) {
        // Ignores pages changed on a document that is not the current one, such as one still being
        // opened through openDocument.
        if (d != doc) {
            return;
        }
        setting.infoArea.percent = d.getPercent();
        fireChangeInfoEvent();
    }

    // ------------------------------------------------------------------
    // 宿主和绘制
    // ------------------------------------------------------------------

    public IKJViewerHost getOwner() {
        return owner;
    }

    /** 由宿主在激活时调用 */
    public void setOwner(IKJViewerHost host) {
        owner = host;
    }

    /** 设置文本绘制器的原型(平台提供) */
    public void setTextRender(ITextDocumentRender render) {
        textRender = render;
    }

    public void setDirtyRect(Rect rect) {
        dirtyRect = rect;
    }

    /**
     * 请求重绘. recalc 为 true 时先更新阅读信息; dirty 为 null 时重绘全部.
     */
    public void refresh(boolean recalc, Rect dirty) {
        // With recalc, the percent in the info area is refreshed and listeners get onChangeInfo
        // before the repaint request.
        if (recalc && isOpen()) {
            setting.infoArea.percent = doc.getPercent();
            fireChangeInfoEvent();
        }
        // Kept until draw clears it.
        dirtyRect = dirty;
        if (owner != null) {
            owner.repaint(dirty);
        }
    }

    /** 把当前文档画到 display 上 */
    public void draw(IDisplay display, Rect bound) {
        if (isOpen()) {
            doc.draw(display, bound, null);
        }
        // Cleared even when nothing is open, so a finished draw never leaves a stale region.
        dirtyRect = null;
    }

    /** 视图大小 */
    public void initWorkArea(Rect rect) {
        if (rect == null) {
            return;
        }
        Rect old = setting.getViewRect();
        setting.setViewRect(rect);
        // Relayout happens only when the size really changed or no size was known; otherwise only
        // the new rect is stored.
        if (isOpen() && (old == null || !old.equals(rect))) {
            doc.relayout();
            refresh(false, null);
        }
    }

    public void setBetteryLife(byte life) {
        setting.infoArea.batteryLife = life;
        fireChangeBatteryInfoEvent();
    }

    public void setFullScreen(boolean fullScreen) {
        // Fires the event only on an actual change.
        if (setting.isFullScreenMode() != fullScreen) {
            setting.setFullScreenMode(fullScreen);
            fireChangeScreenModeEvent();
        }
    }

    // ------------------------------------------------------------------
    // 打开文件
    // ------------------------------------------------------------------

    /**
     * 打开上次的文件: filePath 为 null 时打开最后阅读的文件, 否则打开它(复合文件打开上次读的内部文件)
     */
    public void init(String filePath) {
        // History is needed before opening, because setDocument records the read position.
        if (readHis == null) {
            loadReadHistory();
        }
        String path = filePath;
        if (settingDao != null) {
            // With a dao, a null path becomes the last read file, and a given path is mapped to
            // its last path (for a composite file, the inner file read last).
            path = path == null ? settingDao.loadLastReadFile() : settingDao.getFileLastPath(path);
        }
        if (path != null) {
            currentFilePath = path;
            // Opens with no bookmark, so openDocument falls back to the stored last bookmark.
            asyncOpenFile(path, null, 109);
        }
    }

    public void asyncOpenFile(String filePath, int opCmdId) {
        asyncOpenFile(filePath, null, opCmdId);
    }

    /**
     * 打开文件; 平台子类在后台打开, 这里直接打开
     */
    public boolean asyncOpenFile(String filePath, Bookmark bm, int opCmdId) {
        return openFile(filePath, bm, opCmdId);
    }

    public boolean openFile(String filePath, Bookmark bm, int opCmdId) {
        // The finally block clears the loading flag even if opening throws.
        setInDataLoading(true);
        IDocument d;
        try {
            d = openDocument(filePath, bm);
        } finally {
            setInDataLoading(false);
        }
        return setDocument(d, filePath, opCmdId);
    }

    /**
     * 建立并打开文档, 不改变阅读器的状态(可以在后台线程调用). bm 为 null 时从上次读到的位置开始. 失败时返回 null.
     */
    public IDocument openDocument(String filePath, Bookmark bm) {
        if (filePath == null) {
            return null;
        }
        // The type comes from the extension; a type that createDocument does not know gives null.
        IDocument d = createDocument(getDocTypeByPath(filePath));
        if (d == null) {
            return null;
        }
        // Without an explicit bookmark the document resumes at the stored last position for this
        // path.
        if (bm == null && settingDao != null) {
            bm = settingDao.loadFileLastBookmark(filePath);
        }
        // An exception counts as a failed open; the half-opened document is closed and null
        // returned.
        try {
            if (d.open(filePath, bm)) {
                return d;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        d.close();
        return null;
    }

    /**
     * 使用打开的文档(在界面线程调用). newDoc 为 null 表示打开失败.
     */
    public boolean setDocument(IDocument newDoc, String filePath, int opCmdId) {
        // A null document means the open failed: listeners get onOpenFileFailed with no reason.
        if (newDoc == null) {
            fireOpenFileFailedEvent(filePath, null);
            return false;
        }
        // The exit flag wins over a late background open, so the viewer never shows a new document
        // after exit.
        if (requireClose) {
            // 阅读器正在退出: 后台打开的文档直接关闭
            newDoc.close();
            return false;
        }
        // Before replacing, the old document's position is saved and pushed as a back entry
        // (clearing forward history), auto scrolling is stopped and the old document is closed.
        if (doc != null && doc != newDoc) {
            saveReadPos(true);
            if (doc.getFullPath() != null) {
                pushNav(navBack, new NavItem(doc.getFullPath(), doc.getCurPos()));
                navFront.clear();
            }
            setAutoScrollMode(false);
            doc.close();
        }
        // Path, online flag, title and percent are taken from the new document before listeners
        // are told.
        doc = newDoc;
        currentFilePath = newDoc.getFullPath();
        isOnlineBook = newDoc.isNetFile();
        setting.infoArea.bookTitle = makeTitle(newDoc);
        setting.infoArea.percent = newDoc.getPercent();
        // 建立阅读记录, 书签, 章节和批注都要用到它
        saveReadPos(true);
        // Listeners see the file change only after the history record exists.
        fireChangeFileEvent();
        refresh(true, null);
        return true;
    }

    private static String makeTitle(IDocument d) {
        // An online item's title wins over the file name.
        InnerFileInfo inner = d.getCurOpenInnerFile();
        if (inner instanceof OnlineResourceItem && ((OnlineResourceItem) inner).title != null) {
            return ((OnlineResourceItem) inner).title;
        }
        String path = d.getRealPath();
        if (path == null) {
            return "";
        }
        // Strips the last extension: a name book.txt gives book, while .hidden (dot at index 0)
        // and a name without a dot stay whole.
        String name = FileInfo.getFileName(path);
        if (name != null) {
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
        return "";
    }

    /**
     * 按扩展名判断文档类型: 图片, 文件夹和漫画压缩包(CBR, CBZ)为 3, 网页为 2, EPUB 为 4, 其他为文本 1
     */
    public static int getDocTypeByPath(String filePath) {
        // For a URL into a composite file, the outer file's path decides the type.
        KJFileUrl url = KJFileUrl.parse(filePath);
        String path = url != null && url.filePath != null ? url.filePath : filePath;
        // A directory is an image folder.
        if (new File(path).isDirectory()) {
            return IDocument.DOC_TYPE_PIC;
        }
        String ext = FileInfo.getFileExeName(path);
        // A missing extension becomes an empty string and ends as text; the comparison is
        // case-insensitive, so a.CbZ gives the picture type.
        ext = ext == null ? "" : ext.toUpperCase();
        if (PicDocument.isImageFormat(ext) || ext.equals("CBR") || ext.equals("CBZ")) {
            return IDocument.DOC_TYPE_PIC;
        }
        if (ext.equals("HTM") || ext.equals("HTML") || ext.equals("XHTML") || ext.equals("CHM")) {
            return IDocument.DOC_TYPE_HTML;
        }
        if (ext.equals("EPUB")) {
            return IDocument.DOC_TYPE_EPUB;
        }
        return IDocument.DOC_TYPE_TEXT;
    }

    /** 文本, 图片, 网页和 EPUB 文档 */
    public IDocument createDocument(int docType) {
        switch (docType) {
        case IDocument.DOC_TYPE_HTML:
        case IDocument.DOC_TYPE_EPUB:
            return new HtmlDocument(this, docType);
        case IDocument.DOC_TYPE_TEXT:
            // Each text document gets its own clone of the render prototype; without a prototype
            // it gets null.
            return new TextDocument(this, textRender == null ? null : (ITextDocumentRender) textRender.clone());
        case IDocument.DOC_TYPE_PIC:
            return new PicDocument(this);
        default:
            return null;
        }
    }

    public boolean isInDataLoading() {
        return inDataLoading;
    }

    public void setInDataLoading(boolean loading) {
        inDataLoading = loading;
    }

    public boolean isOpen() {
        // A document that exists but failed to open or was closed counts as not open.
        return doc != null && doc.isOpen();
    }

    public int getDocType() {
        return doc == null ? 0 : doc.getDocType();
    }

    public boolean isFormat(String format) {
        return doc != null && format != null && format.equalsIgnoreCase(doc.getFormatName());
    }

    public IKJViewerTool getActiveTool() {
        return doc == null ? null : doc.getToolPool().getActiveTool();
    }

    public boolean isSelectionMode() {
        IKJViewerTool tool = getActiveTool();
        // Selection mode means the active tool's name equals the text selection tool constant.
        return tool != null && tool.getName() != null && ToolConstant.TXT_SEL_TOOL.equals(tool.getName().toString());
    }

    /** 回到普通阅读: 停止自动滚屏, 退出文字选择 */
    public void setNormalMode() {
        setAutoScrollMode(false);
        // Only text documents have a selection tool to leave.
        if (isSelectionMode() && doc instanceof TextDocument) {
            ((TextDocument) doc).setDefaultTool();
        }
    }

    // ------------------------------------------------------------------
    // 翻页和跳转
    // ------------------------------------------------------------------

    /**
     * 翻页; 到了文件末尾且可以自动打开下一个文件时打开下一个(章节)
     */
    public boolean turnPage(boolean next) {
        if (!isOpen()) {
            return false;
        }
        // The document decides whether the page can move; false means it is already at the start
        // or end.
        boolean ok = next ? doc.nextPage() : doc.prevPage();
        if (ok) {
            // On success: page sound, advert page bookkeeping (with the page number for text
            // documents), then a refresh with updated info.
            turnPageSoundPlay();
            AdvertDisplayManager ad = AdvertDisplayManager.getInstance();
            ad.jumpPage(this, next);
            if (doc instanceof TextDocument) {
                ad.setIfAdPage(this, ((TextDocument) doc).getPage());
            }
            refresh(true, null);
        } else if (doc.isCompositeFile() && (!next || setting.txtSetting.autoNextFile)) {
            ok = onViewerCmd(next ? 121 : 122);
        }
        return ok;
    }

    public void jumpToBm(BookmarkWithContent bm) {
        if (!isOpen() || bm == null) {
            return;
        }
        // Every explicit jump saves the current position for going back and clears the forward
        // list.
        pushNav(navBack, new NavItem(doc.getFullPath(), doc.getCurPos()));
        navFront.clear();
        doc.setCurPos(bm.txtPos);
        refresh(true, null);
    }

    public void gotoPercent(float percent) {
        if (!isOpen()) {
            return;
        }
        pushNav(navBack, new NavItem(doc.getFullPath(), doc.getCurPos()));
        navFront.clear();
        doc.gotoPercent(percent);
        refresh(true, null);
    }

    private static void pushNav(LinkedList<NavItem> list, NavItem item) {
        // Entries without a path are not kept.
        if (item.path == null) {
            return;
        }
        list.addLast(item);
        // For example, the 51st push drops the oldest entry, so each list holds at most 50.
        while (list.size() > MAX_NAV) {
            list.removeFirst();
        }
    }

    private boolean navigate(LinkedList<NavItem> from, LinkedList<NavItem> to) {
        if (!isOpen() || from.isEmpty()) {
            return false;
        }
        // Takes the newest entry from the source list.
        NavItem item = from.removeLast();
        // Within the same document only the position moves; the current spot goes onto the
        // opposite list.
        if (item.path.equals(doc.getFullPath())) {
            pushNav(to, new NavItem(doc.getFullPath(), doc.getCurPos()));
            doc.setCurPos(item.pos);
            refresh(true, null);
            return true;
        }
        // Another document is opened at the stored position, passed as a bookmark.
        IDocument d = openDocument(item.path, new Bookmark(item.pos, 0));
        if (d == null) {
            // On failure the entry is put back so it can be retried, and listeners are told the
            // open failed.
            from.addLast(item);
            fireOpenFileFailedEvent(item.path, null);
            return false;
        }
        // Mirrors setDocument: push the current spot, save the position, stop auto scrolling,
        // close the old document and swap in the new one, without touching the navigation lists
        // further.
        pushNav(to, new NavItem(doc.getFullPath(), doc.getCurPos()));
        saveReadPos(true);
        setAutoScrollMode(false);
        doc.close();
        doc = d;
        currentFilePath = d.getFullPath();
        isOnlineBook = d.isNetFile();
        setting.infoArea.bookTitle = makeTitle(d);
        fireChangeFileEvent();
        refresh(true, null);
        return true;
    }

    /** 回到跳转前的位置 */
    public boolean onCmd_NavigateBack() {
        return navigate(navBack, navFront);
    }

    /** 前进到后退前的位置 */
    public boolean onCmd_NavigateFront() {
        return navigate(navFront, navBack);
    }

    // ------------------------------------------------------------------
    // 自动滚屏和定时任务
    // ------------------------------------------------------------------

    /**
     * 建立并开始一个定时任务; 平台子类可以在界面线程执行回调
     */
    public TimerTask createTimerTask(long delay, long period, final IKJViewerTimerTaskCallback callback) {
        // The task runs on the timer's thread, so callbacks that touch the UI must switch threads
        // themselves.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                callback.onTimer(KJViewer.this);
            }
        };
        // Synchronized because releaseResource may cancel the timer from another thread.
        synchronized (this) {
            if (timer == null) {
                timer = new Timer("KJViewer", true);
            }
            // Clamping avoids the exceptions Timer.schedule throws for a negative delay or a
            // non-positive period.
            timer.schedule(task, Math.max(0, delay), Math.max(1, period));
        }
        return task;
    }

    public boolean isAutoScrollMode() {
        return autoScrollTask != null;
    }

    /** 开始或停止自动滚屏 */
    public void setAutoScrollMode(boolean on) {
        // Always cancels the old task first, so turning on again restarts with the current
        // settings.
        if (autoScrollTask != null) {
            autoScrollTask.cancel();
            autoScrollTask = null;
        }
        // Scroll state is reset for both on and off.
        setting.txtSetting.autoScrolling = false;
        setting.txtSetting.curRowOffset = 0;
        // Only open text documents scroll automatically; in any other case the call just stops
        // scrolling.
        if (on && isOpen() && getDocType() == IDocument.DOC_TYPE_TEXT) {
            setting.txtSetting.autoScrolling = true;
            ScrollMode sm = setting.txtSetting.settingScrollMode;
            // Page mode treats waitTime as seconds: 3 gives 3000 ms, 0 gives 1000 ms. Other modes
            // use it as milliseconds with a floor of 10, so 5 gives 10 ms.
            long period = sm.scrollMode == ScrollMode.SCROLL_PAGE ? Math.max(1, sm.waitTime) * 1000L
                    : Math.max(10, sm.waitTime);
            autoScrollTask = createTimerTask(period, period, new IKJViewerTimerTaskCallback() {
                @Override
                public void onTimer(KJViewer viewer) {
                    // Checks again because a cancelled task may still be running its last tick, or
                    // the document may have closed.
                    if (!isOpen() || autoScrollTask == null) {
                        return;
                    }
                    // Each tick advances one step and repaints; when no step is left, scrolling
                    // stops.
                    if (doc.scrollStep()) {
                        refresh(true, null);
                    } else {
                        setAutoScrollMode(false);
                        refresh(true, null);
                        // Optionally continues with the next entry (121) through the command
                        // handler.
                        if (TextDocument.scrollToNextChapter) {
                            onViewerCmd(121);
                        }
                    }
                }
            });
        }
        // Repaints without recalculating info, whether scrolling was turned on or off.
        refresh(false, null);
    }

    // ------------------------------------------------------------------
    // 命令
    // ------------------------------------------------------------------

    /**
     * 阅读器本身的命令: 105/117 上一页, 106/116 下一页, 113 文件开头, 114 文件末尾, 115 自动滚屏开关,
     * 127 回到普通模式
     */
    public boolean onViewerCmd(int cmdId) {
        switch (cmdId) {
        case 105:
        case 117:
            return turnPage(false);
        case 106:
        case 116:
            return turnPage(true);
        case 113:
            gotoPercent(0);
            // The jump happens only when a document is open, and the return value reports that.
            return isOpen();
        case 114:
            gotoPercent(100);
            return isOpen();
        case 115:
            setAutoScrollMode(!isAutoScrollMode());
            return true;
        case 127:
            setNormalMode();
            return true;
        default:
            return false;
        }
    }

    public boolean viewerCmdIsEnable(int cmdId) {
        switch (cmdId) {
        case 102:
        case 109:
            return true;
        case 101:
        case 115:
            return isOpen() && getDocType() == IDocument.DOC_TYPE_TEXT;
        case 121:
        case 122:
        case 130:
            // Only composite documents have entries to switch between.
            return isOpen() && doc.isCompositeFile();
        case 123:
            return isOpen() && !navFront.isEmpty();
        case 124:
            return isOpen() && !navBack.isEmpty();
        default:
            return isOpen();
        }
    }

    /**
     * 上下文菜单: 平台子类处理特定的目标; 其他情况退出全屏以显示菜单
     */
    public void showContextMenu(KJViewerContextInfo con) {
        // Leaves selection and auto scroll and drops full screen so a menu can show.
        setNormalMode();
        setFullScreen(false);
    }

    /** 翻页声音, 由平台实现 */
    public abstract void turnPageSoundPlay();

    // ------------------------------------------------------------------
    // 退出和释放
    // ------------------------------------------------------------------

    /** 置位后不再接受新打开的文档 */
    public void setRequireCloseFlag(boolean flag) {
        requireClose = flag;
    }

    /**
     * 退出阅读: 保存阅读位置和设置, 释放资源
     */
    public void exit(boolean releaseRes) {
        // The flag is set first, so a background open that finishes afterwards is closed by
        // setDocument; the position is saved while the document is still open.
        setRequireCloseFlag(true);
        saveReadPos(true);
        saveSetting();
        releaseResource(releaseRes);
    }

    /**
     * 停止定时任务; releaseDoc 为 true 时关闭文档
     */
    public void releaseResource(boolean releaseDoc) {
        if (autoScrollTask != null) {
            autoScrollTask.cancel();
            autoScrollTask = null;
        }
        setting.txtSetting.autoScrolling = false;
        // The shared timer is cancelled along with all its tasks.
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // The position is saved before the document closes.
        if (releaseDoc && doc != null) {
            saveReadPos(true);
            doc.close();
            doc = null;
        }
        seekFilePosDialog = null;
    }

    /** 释放缓存: 文档, 绘制器的图片缓存, 前进后退记录 */
    public void recycle() {
        releaseResource(true);
        if (textRender != null) {
            // Clears the prototype's cache; recycle also calls releaseResource(true), so the
            // document is closed and the back and forward lists emptied.
            textRender.clearBkImageCache();
        }
        navBack.clear();
        navFront.clear();
    }

    // ------------------------------------------------------------------
    // 章节
    // ------------------------------------------------------------------

    /**
     * 在文件中查找章节标题(如 "第...章"): file 为书的路径, 复合文件取上次读的内部文件
     */
    public static ArrayList<BookmarkWithContent> findAllChapter(IViewerSettingDao dao, String file, char prefix,
            char suffix) {
        String path = file;
        // Uses the last path the dao stores for this book when there is one, else the given path.
        if (dao != null && file != null) {
            String last = dao.getFileLastPath(file);
            if (last != null) {
                path = last;
            }
        }
        // Loads the whole text and searches it for chapter titles framed by prefix and suffix.
        String content = TextDocument.loadText(path);
        return TextDocument.findChapters(content, prefix, suffix);
    }
}
