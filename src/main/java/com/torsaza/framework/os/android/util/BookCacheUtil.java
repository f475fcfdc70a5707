/*
 * Decides, from a cached chapter's flag, expiry string and purchase type, whether it may be read
 * offline.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;

/**
 * 离线章节缓存的有效期判断
 */
public class BookCacheUtil {

    /** 已购买章节 */
    public static final int FLAG_BOUGHT = 1;
    /** 会员期内阅读的章节，到会员截止日期失效 */
    public static final int FLAG_VIP = 2;
    /** 限时免费的章节，到限免截止日期失效 */
    public static final int FLAG_LIMIT_FREE = 3;

    /** 章节的购买类型：免费 */
    private static final int PURCHASE_FREE = 1;

    /**
     * 缓存的章节现在能否离线阅读。
     * <ul>
     * <li>flag 1（已购买）、2（会员）、3（限免）：截止时间 dateTime 之前可读，到时或之后不可读；
     * 只有日期时从当天 0 点起失效，日期缺失或无法解析时不可读。</li>
     * <li>没有权限标记的章节只在免费（purchaseType 为 1）时可读。</li>
     * </ul>
     * 不可读时调用方重新取密钥或重新购买。
     */
    public static boolean isOffChapter(Context context, OnlineResourceItem item) {
        // A null item is treated as unreadable.
        if (item == null) {
            return false;
        }
        switch (item.flag) {
            case FLAG_BOUGHT:
            case FLAG_VIP:
            case FLAG_LIMIT_FREE: {
                long expire = StringUtil.calculateTime(item.dateTime);
                // The comparison is strict, so at the expiry instant the chapter is already
                // unreadable; a non-positive parse result counts as no valid date.
                return expire > 0 && System.currentTimeMillis() < expire;
            }
            default:
                // Covers a zero flag and any unknown value alike.
                return item.purchaseType == PURCHASE_FREE;
        }
    }
}
