package com.torsaza.framework.model.file.format.online;

import android.content.Context;
import android.os.Looper;

import com.torsaza.framework.model.file.KJFileUrl;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.CacheManager;

/**
 * 当前打开的在线书：书的信息、预载其章节表、章节表就绪后的回调。
 */
public class BookInfoManager {
    /** 章节表每页的章节数，与章节目录页一致 */
    public static final int PAGE_COUNT = 200;
    /** 阅读器打开的书的路径，由打开书的地方设置 */
    public static String filePath;

    private static BookInfoManager instance;

    /** 保存的书是否已在云书架中 */
    public boolean existInBookNetMark;

    private NBSBookInfo currentBookInfo;
    private NBSApiCallback payCallBack;
    private String payBookId;
    private NBSBookInfo payBookInfo;
    private int viewStatus;
    private int woReaderMaxChargeNum;
    /** 正在预载（取章节表并缓存打开的章节）的书，没有时为 null */
    private String loadingBookId;

    public static synchronized BookInfoManager getInstance() {
        if (instance == null) {
            instance = new BookInfoManager();
        }
        return instance;
    }

    public NBSBookInfo getCurrentBookInfo() {
        return currentBookInfo;
    }

    /**
     * 保存为当前的书，并查出它是否已在云书架中。
     */
    public void saveBookInfo(NBSBookInfo info) {
        currentBookInfo = info;
        existInBookNetMark = false;
        if (info == null || info.id == null || ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        try {
            long bookId = Long.parseLong(info.id);
            existInBookNetMark = StorageService.instance().getBookNetMark(ApplicationInfo.nbsApi.getUserName(), bookId) != null;
        } catch (NumberFormatException e) {
            existInBookNetMark = false;
        }
    }

    /**
     * 该书的章节表就绪、打开的章节缓存完后调用一次 callback（失败时调用其 onFailed）。
     */
    public void setPayCallBack(NBSBookInfo info, NBSApiCallback callback) {
        payBookId = (info == null) ? null : info.id;
        payBookInfo = info;
        payCallBack = callback;
        viewStatus = 0;
    }

    /**
     * 记下书的页面状态：1 阅读中，3 已从书城页面返回。返回后不再执行该书待执行的回调。
     */
    public void setViewStatus(NBSBookInfo info, int status) {
        if (info == null) {
            return;
        }
        viewStatus = status;
        if (status == 3 && info.id != null && info.id.equals(payBookId)) {
            payCallBack = null;
            payBookId = null;
        }
    }

    /**
     * 第三方缓存图书已收费的章节数，退出时据此不再重复收费。
     */
    public void SetWoReadermaxChargeNum(int num) {
        woReaderMaxChargeNum = num;
    }

    /**
     * 预载书的章节表：取打开的章节所在的一页章节存入数据库，并缓存打开的章节（书信息中第一卷的序号，
     * 没有卷时为 filePath 中的章节），然后执行该书的回调。
     * 第三方图书、无网络或未登录时只存入书信息中已有的章节。
     */
    public void preLoadData(Context context, final NBSBookInfo info) {
        if (info == null || info.id == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        final String userName = ApplicationInfo.nbsApi.getUserName();
        boolean online = info.cprs != 3 && ApplicationInfo.nbsApi.isLogin() && context != null
                && AndroidHardware.networkIsAvailable(context);
        if (!online) {
            saveVolumes(info.id, userName, info.vols, false);
            firePayCallBack(info.id, null);
            return;
        }
        int index = 0;
        if (info.vols != null && info.vols.size() > 0) {
            index = (int) info.vols.get(0).index;
        } else {
            index = chapterOf(filePath);
        }
        if (index < 0) {
            index = 0;
        }
        final int chapter = index;
        setLoading(info.id);
        // 页号从 1 开始，例如第 401 章（序号 400）在第 3 页
        String page = Integer.toString(index / PAGE_COUNT + 1);
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof NBSBookVolumeSet) {
                    saveVolumes(info.id, userName, (NBSBookVolumeSet) result, true);
                    cacheChapter(info, (NBSBookVolumeSet) result, chapter);
                } else {
                    loaded(info.id);
                    firePayCallBack(info.id, null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                loaded(info.id);
                firePayCallBack(info.id, err);
            }
        };
        ApplicationInfo.nbsApi.getBookVolumeList(context, info.id, null, page, Integer.toString(PAGE_COUNT), null, null,
                null, callback, null);
    }

    /**
     * 缓存打开的章节（已有缓存时直接读出），阅读器打开该章时等它完成。未购买的收费章节服务器不给内容。
     */
    private void cacheChapter(final NBSBookInfo info, NBSBookVolumeSet vols, int index) {
        OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
        for (int i = 0; i < vols.size(); i++) {
            res.setItem(OnlineResourceFactory.createItem(vols.get(i)));
        }
        CacheManager.getInstance().setOnlineResouce(res);
        CacheManager.getInstance().startCache(index, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                loaded(info.id);
                firePayCallBack(info.id, null);
            }

            @Override
            public void onFailed(NBSError err) {
                loaded(info.id);
                firePayCallBack(info.id, null);
            }
        });
    }

    private synchronized void setLoading(String bookId) {
        loadingBookId = bookId;
        notifyAll();
    }

    private synchronized void loaded(String bookId) {
        if (bookId.equals(loadingBookId)) {
            setLoading(null);
        }
    }

    /**
     * 在后台线程等书 bookId 的预载完成（最多 30 秒），主线程上不等。
     */
    public synchronized void awaitPreLoad(String bookId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        long end = System.currentTimeMillis() + 30 * 1000;
        long left;
        while (bookId != null && bookId.equals(loadingBookId) && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // 路径 "书.kot|章节序号" 中的章节序号，没有时为 0
    private static int chapterOf(String path) {
        KJFileUrl url = path == null ? null : KJFileUrl.parse(path);
        try {
            return url != null && url.isCompositeFile() ? Integer.parseInt(url.innerFilePath.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // paid 为 true：章节来自书城的章节表，连同其已购买标记（isuc）存入
    private void saveVolumes(String bookId, String userName, NBSBookVolumeSet vols, boolean paid) {
        if (vols != null && vols.size() > 0 && StorageService.instance() != null) {
            StorageService.instance().insertBoughtChapters(bookId, userName, vols, paid);
        }
    }

    private void firePayCallBack(String bookId, NBSError err) {
        NBSApiCallback callback = null;
        NBSBookInfo info = null;
        synchronized (this) {
            if (payCallBack != null && bookId != null && bookId.equals(payBookId) && viewStatus != 3) {
                callback = payCallBack;
                info = payBookInfo;
                payCallBack = null;
                payBookId = null;
            }
        }
        if (callback != null) {
            if (err != null) {
                callback.onFailed(err);
            } else {
                callback.onFinished(info);
            }
        }
    }
}
