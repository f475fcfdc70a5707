/*
 * Static helpers for the reader's resources. The TOOLBAR table maps each command number to an icon
 * and a label. getToolbarIcon and getToolbarText look up a row through find and fall back to
 * defaults for commands that are not in the table. The bitmap helpers stretch a resource or a
 * bitmap to the screen's pixel size. They also read user image files with a power-of-two sample
 * size, found by a loop that runs until each side divided by the sample is at most MAX_IMAGE_SIDE.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.torsaza.framework.hd.R;

/**
 * 阅读器用的资源: 铺满屏幕的背景图, 工具栏命令的图标和名称
 */
public final class ResourceManager {
    /** 读入用户背景图时的最大边长, 超过时按 2 的幂缩小 */
    private static final int MAX_IMAGE_SIDE = 2048;

    /** 工具栏命令 -> {图标, 名称} */
    private static final int[][] TOOLBAR = {
            {100, android.R.drawable.ic_menu_save, R.string.cmd_batch_download},
            {101, android.R.drawable.ic_menu_search, R.string.cmd_search},
            {102, android.R.drawable.ic_menu_close_clear_cancel, R.string.cmd_quit},
            {103, android.R.drawable.ic_menu_manage, R.string.page_gesture},
            {104, android.R.drawable.ic_menu_add, R.string.cmd_add_bookmark},
            {107, android.R.drawable.ic_menu_preferences, R.string.cmd_menu},
            {109, android.R.drawable.ic_menu_info_details, R.string.cmd_book_info},
            {110, android.R.drawable.ic_menu_send, R.string.cmd_feedback},
            {111, android.R.drawable.ic_menu_agenda, R.string.chapter_dlg_title},
            {112, android.R.drawable.ic_menu_gallery, R.string.cmd_bkg_image},
            {119, android.R.drawable.ic_menu_rotate, R.string.cmd_rotate_screen},
            {120, android.R.drawable.ic_menu_crop, R.string.cmd_full_screen},
            {123, android.R.drawable.ic_media_next, R.string.cmd_navigate_front},
            {124, android.R.drawable.ic_media_previous, R.string.cmd_navigate_back},
            {125, android.R.drawable.ic_menu_help, R.string.cmd_user_guide},
            {126, android.R.drawable.ic_menu_sort_alphabetically, R.string.cmd_charset},
            {128, android.R.drawable.ic_menu_more, R.string.cmd_more},
            {129, android.R.drawable.ic_menu_share, R.string.TBI_Share},
            {130, android.R.drawable.ic_menu_view, R.string.cmd_inner_files},
            {133, android.R.drawable.ic_menu_day, R.string.page_screen},
            {134, android.R.drawable.ic_menu_day, R.string.page_screen},
            {136, android.R.drawable.ic_menu_edit, R.string.cmd_choose_tools},
            {137, android.R.drawable.ic_menu_preferences, R.string.TBI_QuickSetting},
            {139, android.R.drawable.ic_menu_view, R.string.cmd_html_to_txt},
            {140, android.R.drawable.ic_menu_gallery, R.string.cmd_txt_to_html},
            {141, android.R.drawable.ic_menu_myplaces, R.string.cmd_pin_to_start},
            {142, android.R.drawable.ic_menu_sort_by_size, R.string.page_typesetting},
            {143, android.R.drawable.ic_menu_edit, R.string.page_font},
            {144, android.R.drawable.ic_menu_today, R.string.menu_seting_night},
            {145, android.R.drawable.ic_menu_rotate, R.string.cmd_chinese_convert},
            {146, android.R.drawable.ic_menu_revert, R.string.TBI_ResetSetting},
            {147, android.R.drawable.ic_menu_set_as, R.string.page_official_plugin},
            {148, android.R.drawable.ic_menu_day, R.string.page_screen},
            {151, android.R.drawable.ic_menu_manage, R.string.cmd_habit_setting},
            {152, android.R.drawable.ic_menu_gallery, R.string.cmd_ui_setting},
            {153, android.R.drawable.ic_menu_info_details, R.string.cmd_book_detail},
            {154, android.R.drawable.ic_menu_edit, R.string.unsupport_comment},
            {155, android.R.drawable.ic_menu_upload, R.string.common_web_discount},
            {156, android.R.drawable.ic_menu_add, R.string.pay_center},
            {157, android.R.drawable.ic_menu_myplaces, R.string.common_web_user_center},
            {158, android.R.drawable.ic_menu_call, R.string.common_web_tel},
            {160, android.R.drawable.ic_menu_recent_history, R.string.cmd_change_pay_mode},
            {161, android.R.drawable.ic_menu_save, R.string.cmd_batch_download},
            {163, android.R.drawable.ic_menu_today, R.string.cmd_sign_in},
            {164, android.R.drawable.ic_menu_agenda, R.string.more_book_limit_free},
            {165, android.R.drawable.ic_menu_sort_by_size, R.string.cmd_rank},
            {166, android.R.drawable.ic_menu_sort_alphabetically, R.string.cmd_classify_list},
            {167, android.R.drawable.ic_menu_agenda, R.string.cmd_classify},
            {168, android.R.drawable.ic_menu_manage, R.string.cmd_senior_setting},
            {174, android.R.drawable.ic_menu_zoom, R.string.cmd_zoom_mode},
            {176, android.R.drawable.ic_menu_gallery, R.string.cmd_comic},
            {197, android.R.drawable.ic_menu_upload, R.string.cmd_online_update}};

    /**
     * The class has only static members, so no instances are made.
     */
    private ResourceManager() {
    }

    /**
     * Scans the rows in table order and returns the first one whose first value equals cmd, so a
     * command listed twice only ever uses its first row. Returns null when no row matches.
     */
    private static int[] find(int cmd) {
        for (int[] row : TOOLBAR) {
            if (row[0] == cmd) {
                return row;
            }
        }
        return null;
    }

    /** 命令的图标(drawable id) */
    public static int getToolbarIcon(int cmd) {
        int[] row = find(cmd);
        // Each row holds {command, drawable id, string id}. A command missing from the table gets
        // the generic "more" icon.
        return row != null ? row[1] : android.R.drawable.ic_menu_more;
    }

    /** 命令的名称(string id) */
    public static int getToolbarText(int cmd) {
        int[] row = find(cmd);
        // A command missing from the table falls back to the cmd_unknown label.
        return row != null ? row[2] : R.string.cmd_unknown;
    }

    /**
     * 把资源图片缩放到屏幕大小
     */
    public static Drawable createFullScreenDrawable(Activity activity, int resId) {
        // decodeResource gives null for resources that are not bitmaps. Those are returned as
        // loaded and are not scaled.
        Bitmap src = BitmapFactory.decodeResource(activity.getResources(), resId);
        if (src == null) {
            return activity.getResources().getDrawable(resId);
        }
        Bitmap full = createFullScreenBitmap(activity, src);
        // The source is recycled only when scaling made a new bitmap. If the size already matched,
        // src is the bitmap being wrapped and must stay alive.
        if (full != src) {
            src.recycle();
        }
        return new BitmapDrawable(activity.getResources(), full);
    }

    /**
     * 把图片缩放到屏幕大小; 已是屏幕大小时返回原图
     */
    public static Bitmap createFullScreenBitmap(Activity activity, Bitmap src) {
        if (src == null) {
            return null;
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // If the screen size is zero or the size already matches, the source itself is returned.
        // Callers must therefore compare the result with src before recycling either one.
        if (w <= 0 || h <= 0 || (src.getWidth() == w && src.getHeight() == h)) {
            return src;
        }
        // The aspect ratio is not kept. The image is stretched with filtering to exactly the
        // screen's width and height.
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * 读入图片文件, 边长超过 MAX_IMAGE_SIDE 时缩小读入; 读不出时返回 null
     */
    public static Bitmap getAutoScaledBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. A file that cannot be
        // read as an image leaves the dimensions not positive, and null is returned.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Example: for a 5000 x 3000 image, 5000/1 and 5000/2 = 2500 are both above 2048, but
        // 5000/4 = 1250 is not. The sample becomes 4, and the image decodes at about 1250 x 750.
        while (opts.outWidth / sample > MAX_IMAGE_SIDE || opts.outHeight / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        // A fresh Options is needed because the first one has inJustDecodeBounds set, and with it
        // the second decode would return no bitmap.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
