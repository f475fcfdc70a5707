/*
 * Keeps the app's adverts in one shared instance, in two maps: adverts loaded from NBS per
 * position, filled by preLoadAdvert and read through getAdvertInfoByType and the shelf helpers,
 * and adverts handed over by the Advert providers per provider type, read by type and order. A
 * third map counts exposures per advert; removing an advert drops its count too. Every map access
 * holds the instance lock. Exposure and click read the current GdtAdvert under the lock, report to
 * it outside the lock, and a click then goes on to openWAP, which either downloads an APK or opens
 * a page.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告数据：按广告位（NBS 的广告类型，如 5 书架、7 推荐弹窗）从 NBS 加载并保存，以及各广告提供者
 * （AdvertDisplayManager 的 1 自有、2 书城、3 百度、4 广点通）取得的阅读器广告。Also handles
 * exposure, clicks and the long click on the shelf advert.
 */
public class AdverInfoManager {
    /** 书架广告位 */
    public static final int POSITION_BOOKSHELF = 5;

    private static final String TAG = "AdverInfoManager";
    /**
     * Created lazily by getInstance and assigned nowhere else, so the maps live as long as the
     * process.
     */
    private static AdverInfoManager instance;

    /** 是否由阅读器打开的广告 */
    public boolean isFromTorsaZaApp = false;

    // 广告位 -> 从 NBS 加载的广告
    private final HashMap<Integer, List<AdvertInfo>> mPositionAdverts = new HashMap<Integer, List<AdvertInfo>>();
    // 提供者类型 -> 提供者取得的广告
    private final HashMap<Integer, List<AdvertInfo>> mTypeAdverts = new HashMap<Integer, List<AdvertInfo>>();
    // 广告 -> 展示次数
    private final HashMap<AdvertInfo, Integer> mExposeCounts = new HashMap<AdvertInfo, Integer>();
    /**
     * Set through setGdtAdvert once GDT ads have loaded; removeAdvertDataWithAdType clears it for
     * the GDT type.
     */
    private GdtAdvert mGdtAdvert;

    /**
     * Synchronized on the class so two threads racing here cannot create two instances.
     */
    public static synchronized AdverInfoManager getInstance() {
        if (instance == null) {
            instance = new AdverInfoManager();
        }
        return instance;
    }

    /**
     * 从 NBS 加载一个广告位的广告并保存。callback gets the list (ArrayList of AdvertInfo), or
     * onFailed when the request fails or the position has no advert.
     */
    public void preLoadAdvert(Context context, final int position, final NBSApiCallback callback) {
        // Without an NBS client no request can be made, so the callback fails at once on the
        // calling thread.
        if (ApplicationInfo.nbsApi == null) {
            if (callback != null) {
                callback.onFailed(NBSError.fromErrCode(0));
            }
            return;
        }
        // The position goes as its decimal string, e.g. POSITION_BOOKSHELF 5 is sent as "5".
        ApplicationInfo.nbsApi.getAdvertInfo(context, Integer.toString(position), new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Non-list results and non-AdvertInfo elements are dropped, so adverts is never
                // null but may be empty.
                List<AdvertInfo> adverts = toAdverts(result);
                synchronized (AdverInfoManager.this) {
                    // Stored even when empty, which replaces the position's earlier adverts;
                    // getAdvertInfoByType then returns null for it.
                    mPositionAdverts.put(position, adverts);
                }
                if (callback == null) {
                    return;
                }
                // An empty result is reported as a failure, so onFinished always gets at least one
                // advert.
                if (adverts.isEmpty()) {
                    callback.onFailed(NBSError.fromErrCode(0));
                } else {
                    callback.onFinished(adverts);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        });
    }

    /**
     * Builds a new list of only the AdvertInfo elements; a null or non-List result gives an empty
     * list.
     */
    private static List<AdvertInfo> toAdverts(Object result) {
        ArrayList<AdvertInfo> adverts = new ArrayList<AdvertInfo>();
        if (result instanceof List) {
            for (Object o : (List<?>) result) {
                if (o instanceof AdvertInfo) {
                    adverts.add((AdvertInfo) o);
                }
            }
        }
        return adverts;
    }

    /** 广告位的第一个广告，没有时为 null */
    public synchronized AdvertInfo getAdvertInfoByType(int position) {
        List<AdvertInfo> adverts = mPositionAdverts.get(position);
        return (adverts == null || adverts.isEmpty()) ? null : adverts.get(0);
    }

    /** 保存提供者取得的广告，null 清空 */
    synchronized void setAdvertData(int adType, List<AdvertInfo> data) {
        // Empty is treated like null. A copy is stored so later changes to the caller's list do
        // not reach the map, and removeAdvertData can remove from the copy.
        if (data == null || data.isEmpty()) {
            mTypeAdverts.remove(adType);
        } else {
            mTypeAdverts.put(adType, new ArrayList<AdvertInfo>(data));
        }
    }

    synchronized void setGdtAdvert(GdtAdvert advert) {
        mGdtAdvert = advert;
    }

    /** 提供者类型 adType 中序号为 order 的广告，没有时为 null */
    public synchronized AdvertInfo getAdvertInfoByAdType(int adType, int order) {
        List<AdvertInfo> adverts = mTypeAdverts.get(adType);
        if (adverts == null) {
            return null;
        }
        // Orders are compared as strings, so order 3 matches only an advert whose getiOrder() is
        // exactly "3"; the first match in list order is returned.
        String key = Integer.toString(order);
        for (AdvertInfo info : adverts) {
            if (info != null && key.equals(info.getiOrder())) {
                return info;
            }
        }
        return null;
    }

    /**
     * 广告由哪个提供者显示：广告类型 "2" 书城、"3" 百度、"4" 广点通，其余为应用自己的广告。
     */
    public int getAdvertDetailType(AdvertInfo info) {
        int type = -1;
        if (info != null) {
            try {
                // A missing or non-numeric type throws, is caught, and becomes -1, so it falls to
                // the default branch.
                type = Integer.parseInt(info.getiAdvType());
            } catch (Exception e) {
                type = -1;
            }
        }
        // Any value other than the three listed constants, including -1 from a parse failure, maps
        // to ADVERT_TYPE_KINGREADERAPP_LOCALNEW.
        switch (type) {
            case AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_BOOKSTAR:
            case AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_BAIDU:
            case AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_GDT:
                return type;
            default:
                return AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_LOCALNEW;
        }
    }

    /** 删除提供者类型 adType 当前（第一个）的广告，下次显示下一个 */
    public synchronized void removeAdvertData(int adType) {
        List<AdvertInfo> adverts = mTypeAdverts.get(adType);
        if (adverts != null && !adverts.isEmpty()) {
            // The removed advert's exposure count goes too, so if the same advert is stored again
            // its count restarts at 1.
            mExposeCounts.remove(adverts.remove(0));
            // An emptied list is dropped, so the type looks absent, just as after
            // setAdvertData(null).
            if (adverts.isEmpty()) {
                mTypeAdverts.remove(adType);
            }
        }
    }

    /** 删除提供者类型 adType 的全部广告 */
    public synchronized void removeAdvertDataWithAdType(int adType) {
        List<AdvertInfo> adverts = mTypeAdverts.remove(adType);
        if (adverts != null) {
            for (AdvertInfo info : adverts) {
                mExposeCounts.remove(info);
            }
        }
        // Dropping the GDT provider as well stops doExpose and doAdvertClick from reporting to it
        // until setGdtAdvert is called again.
        if (adType == AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_GDT) {
            mGdtAdvert = null;
        }
    }

    /** 书架广告的展示方式（其广告类型：4 多图，5 大图，6 图标），没有书架广告时为 -1 */
    public int getAdvertType() {
        AdvertInfo info = getAdvertInfoByType(POSITION_BOOKSHELF);
        if (info == null) {
            return -1;
        }
        // A missing or non-numeric type gives -1, the same as having no shelf advert.
        try {
            return Integer.parseInt(info.getiAdvType());
        } catch (Exception e) {
            return -1;
        }
    }

    /** 书架第一行是否为广告：1 是，0 否 */
    public int getItemViewType() {
        return getAdvertInfoByType(POSITION_BOOKSHELF) != null ? 1 : 0;
    }

    /** 书架广告的列表项（tag 为广告），没有书架广告时为 null */
    public ListItem addAdvert() {
        // Each call builds a new item from the first shelf advert; tag holds the advert object
        // itself, which doAdvertClick accepts as obj.
        AdvertInfo info = getAdvertInfoByType(POSITION_BOOKSHELF);
        if (info == null) {
            return null;
        }
        ListItem item = new ListItem();
        item.title = info.getVcFstTitle();
        item.detail = info.getVcSecTitle();
        item.coverUrl = info.getVcImgUrl();
        item.tag = info;
        // the shelf's adapter shows it with its advert header layout
        item.itemType = 2;
        return item;
    }

    /** 广告展示：记下次数，广点通的广告同时报告给广点通 */
    public void doExpose(Context context, View view, AdvertInfo info) {
        if (info == null) {
            return;
        }
        GdtAdvert gdt;
        int count;
        // The provider is read and the count raised under one lock, so concurrent exposures of one
        // advert each add one; e.g. the third call stores 3. Counts are keyed by AdvertInfo's
        // equals and hashCode.
        synchronized (this) {
            gdt = mGdtAdvert;
            Integer old = mExposeCounts.get(info);
            count = (old == null) ? 1 : old + 1;
            mExposeCounts.put(info, count);
        }
        // GDT is told outside the lock; GdtAdvert.expose ignores adverts it did not load.
        if (gdt != null) {
            gdt.expose(view, info);
        }
        MLog.d(TAG, "expose advert " + info.getVcFstTitle() + " x" + count);
    }

    /** 点击广告位 position 的广告（obj 为广告时点击它） */
    public void doAdvertClick(Context context, ImageView view, int position, Object obj) {
        // An AdvertInfo passed as obj wins; otherwise the first advert of the position is used,
        // and nothing happens when there is none.
        AdvertInfo info = (obj instanceof AdvertInfo) ? (AdvertInfo) obj : getAdvertInfoByType(position);
        if (info == null) {
            return;
        }
        GdtAdvert gdt;
        synchronized (this) {
            gdt = mGdtAdvert;
        }
        // GDT click reporting comes first, and openWAP still runs afterwards for every advert, GDT
        // ones included.
        if (gdt != null) {
            gdt.doClick(context, view, info);
        }
        openWAP(context, info);
    }

    /** 长按书架广告：确认后不再显示书架广告，callback.onFinished 后书架刷新 */
    public void doAdvertLongClick(Context context, final NBSApiCallback callback) {
        // No dialog is shown when there is no shelf advert.
        if (getAdvertInfoByType(POSITION_BOOKSHELF) == null) {
            return;
        }
        new AlertDialog.Builder(context).setTitle(R.string.tips_title).setMessage("不再显示这个广告？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (AdverInfoManager.this) {
                            // Only the in-memory list goes; a later preLoadAdvert for the shelf
                            // position will store adverts again.
                            mPositionAdverts.remove(POSITION_BOOKSHELF);
                        }
                        if (callback != null) {
                            callback.onFinished(null);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * 打开广告：类型 "1" 的广告下载其应用（DownLoadAPKService），其余打开广告页面（引导类广告的地址
     * 由 NBSApi.getGuideUrl 补全）。
     */
    public void openWAP(Context context, AdvertInfo info) {
        if (context == null || info == null) {
            return;
        }
        // Type "1" starts an APK download and never opens a page.
        if ("1".equals(info.getiAdvType())) {
            DownLoadAPKService.getInstance().startDownloadAPK(info, null);
            return;
        }
        String url = null;
        // The guide address is tried first; vcGoUrl is only the fallback when it is empty, and
        // with neither nothing opens.
        if (ApplicationInfo.nbsApi != null && info.getiAdvType() != null) {
            url = ApplicationInfo.nbsApi.getGuideUrl(context, info);
        }
        if (StringUtil.isEmpty(url)) {
            url = info.getVcGoUrl();
        }
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // An Activity context opens the in-app book store screen; any other context goes to
        // WAPActivity.
        if (context instanceof Activity) {
            OnlineBookStoreActivity.open(context, url, null, null, R.string.recent_page_book_store);
        } else {
            WAPActivity.openWAP(context, url, "", "");
        }
    }
}
