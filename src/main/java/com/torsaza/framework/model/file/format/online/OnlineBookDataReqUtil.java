/*
 * Fills in a single chapter of an OnlineResource from the local volume table of the current user.
 * Nothing changes when the resource, the API or the storage service is missing, or when no
 * matching volume is found.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * 从本地数据库补全在线书的章节。
 */
public class OnlineBookDataReqUtil {
    private static OnlineBookDataReqUtil instance;

    public static synchronized OnlineBookDataReqUtil getInstance() {
        if (instance == null) {
            instance = new OnlineBookDataReqUtil();
        }
        return instance;
    }

    /**
     * 从数据库读出序号为 index 的章节放入 res，数据库中没有时 res 不变。
     */
    public void queryResourceItemVolueFromDB(OnlineResource res, long index) {
        // A negative index is rejected before the (int) cast and the database query.
        if (res == null || res.id == null || index < 0 || ApplicationInfo.nbsApi == null
                || StorageService.instance() == null) {
            return;
        }
        String userName = ApplicationInfo.nbsApi.getUserName();
        NBSBookVolumeSet vols = StorageService.instance().findBookVolums(res.id, userName, (int) index, 1);
        if (vols != null && vols.size() > 0) {
            NBSBookVolume vol = vols.get(0);
            // Only a volume whose own index equals the requested index is stored, so a row for
            // another chapter is never put into the slot.
            if (vol != null && vol.index == index) {
                res.setItem(OnlineResourceFactory.createItem(vol));
            }
        }
    }
}
