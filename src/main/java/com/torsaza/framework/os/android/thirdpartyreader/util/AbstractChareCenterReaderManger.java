/*
 * Base class for third-party reader managers. It holds a Gson instance and builds an
 * OnlineResourceItem from an NBSBookVolume's id, purchase type and name.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.google.gson.Gson;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;

public abstract class AbstractChareCenterReaderManger {

    protected Gson _gson ;

    public AbstractChareCenterReaderManger() {
        // The Gson instance comes from ThridPartyStaticManger, not a new one per manager.
        _gson = ThridPartyStaticManger.getGson();
    }

    /**
     * Returns null for a null volume and also when init throws, so callers must check for null.
     */
    protected OnlineResourceItem getReaderResItem(int resType, NBSBookVolume nbsBookVolume) {
        try {
            if (nbsBookVolume == null)
                return null;
            OnlineResourceItem resourceItem = new OnlineResourceItem();
            resourceItem.init(nbsBookVolume.id, resType, nbsBookVolume.purchaseType, nbsBookVolume.name);
            return resourceItem;
        } catch (Exception e) {

        }
        return null;
    }
}
