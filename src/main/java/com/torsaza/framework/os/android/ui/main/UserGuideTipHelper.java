package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 首次使用的提示：阅读界面的操作引导、朗读提示，以及书架上云书架提示的显示与否。
 * 每种提示只显示一次，是否显示过记在 "user_guide" 偏好中。
 */
public class UserGuideTipHelper {
    private static final String PREFS = "user_guide";
    private static final String KEY_VIEWER_TIP = "viewer_tip_shown";
    private static final String KEY_READING_TIP = "reading_tip_shown";
    private static final String KEY_CLOUD_SHELF = "cloud_shelf_visible";

    private WeakReference<AndroidKJFileViewFrame> readingFrame;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 首次打开阅读界面时在 frame 上盖一层操作引导，点一下即关闭。
     *
     * @return 这次显示了引导时为 true
     */
    public boolean viewerTipInit(Context context, AndroidKJFileViewFrame frame) {
        if (context == null || frame == null) {
            return false;
        }
        final SharedPreferences sp = prefs(context);
        if (sp.getBoolean(KEY_VIEWER_TIP, false)) {
            return false;
        }
        final FrameLayout guide = new FrameLayout(context);
        guide.setBackgroundColor(0xaa000000);
        LinearLayout zones = new LinearLayout(context);
        zones.setOrientation(LinearLayout.HORIZONTAL);
        String[] texts = { "点击左侧\n上一页", "点击中间\n打开菜单", "点击右侧\n下一页" };
        for (String text : texts) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER);
            zones.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        guide.addView(zones, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) {
                    parent.removeView(v);
                }
            }
        });
        frame.addView(guide, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        sp.edit().putBoolean(KEY_VIEWER_TIP, true).commit();
        return true;
    }

    /**
     * 记下显示朗读提示的阅读界面。
     */
    public void readingTips(Context context, AndroidKJFileViewFrame frame) {
        readingFrame = (frame == null) ? null : new WeakReference<AndroidKJFileViewFrame>(frame);
    }

    /**
     * 在记下的阅读界面底部显示一次朗读提示，三秒后消失。
     */
    public void showReadingTips() {
        final AndroidKJFileViewFrame frame = (readingFrame == null) ? null : readingFrame.get();
        if (frame == null) {
            return;
        }
        Context context = frame.getContext();
        SharedPreferences sp = prefs(context);
        if (sp.getBoolean(KEY_READING_TIP, false)) {
            return;
        }
        final TextView tip = new TextView(context);
        tip.setText("长按文字可选择文字，点听书开始朗读");
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(0xcc333333);
        tip.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        tip.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(tip, lp);
        tip.postDelayed(new Runnable() {
            @Override
            public void run() {
                frame.removeView(tip);
            }
        }, 3000);
        sp.edit().putBoolean(KEY_READING_TIP, true).commit();
    }

    /**
     * 设置书架上是否显示云书架提示，并保存。
     */
    public void setCloudShelfVisible(boolean visible, Context context) {
        if (context != null) {
            prefs(context).edit().putBoolean(KEY_CLOUD_SHELF, visible).commit();
        }
    }
}
