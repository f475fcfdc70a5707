package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.os.android.model.nbs.NBSVipCardPrice;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * 购买会员卡（VIP）：用户确认价格后向 NBS 提交（与促销相同的 submitpromotionuserpay 流程）。
 */
public class ChargeVip {
    private CheckPromotionCharge promotion;

    public ChargeVip(Context context) {
        promotion = new CheckPromotionCharge(context);
    }

    /**
     * @param price    the card: activity id, pay id and name
     * @param callback gets the server's message after the purchase; may be null
     */
    public void onCharge(NBSVipCardPrice price, NBSApiCallback callback) {
        if (price == null) {
            return;
        }
        promotion.submit(price.atid, price.pmid, price.pnm, false, callback);
    }
}
