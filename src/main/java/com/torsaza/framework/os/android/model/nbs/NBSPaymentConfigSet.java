/*
 * Parses the list of payment methods from a JSON array into PaymentConfig entries, each holding an
 * id, name, mode code and coin rate.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 支付方式配置列表
 */
public class NBSPaymentConfigSet extends ArrayList<NBSPaymentConfigSet.PaymentConfig> {
    private static final long serialVersionUID = 1L;

    /** 一种支付方式 */
    public static class PaymentConfig {
        /** 支付方式ID */
        public String id;
        public String name;
        /** 支付方式代码 */
        public String mode;
        /** 兑换比例：1元可得的书币数 */
        public int rate;
    }

    /**
     * 解析支付配置，数组为 null 时返回 null；空对象跳过。
     */
    public static NBSPaymentConfigSet fromJSON(JSONArray array) {
        // A null array gives null, while an empty array gives an empty set, so callers must handle
        // both.
        if (array == null) {
            return null;
        }
        NBSPaymentConfigSet set = new NBSPaymentConfigSet();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Entries that are not objects, or are empty, are skipped rather than turned into
            // blank configs. A missing rt leaves rate at 0.
            if (jo == null || jo.length() <= 0) {
                continue;
            }
            PaymentConfig config = new PaymentConfig();
            config.id = jo.optString("pmid", null);
            config.name = jo.optString("pnm", null);
            config.mode = jo.optString("pmd", null);
            config.rate = jo.optInt("rt", 0);
            set.add(config);
        }
        return set;
    }
}
