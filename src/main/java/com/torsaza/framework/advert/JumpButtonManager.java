/*
 * A single shared instance registers itself on EventBus when first created and keeps at most one
 * skip button: a TextView added to the content frame of the activity in
 * ApplicationInfo.torsazaApp. The button starts invisible. setJmupAdvertView shows or hides it and
 * builds it on demand only for VISIBLE; a tap hides it and sends a page-down key press to the
 * activity. releaseResource detaches it, and building for another activity removes the old button
 * first.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 阅读器广告页上的“跳过广告”按钮。It is added to the reader activity when adverts arrive (the
 * "initJumpButton" event of AdvertDisplayManager), shown only on advert pages, and turns to the
 * next page when tapped.
 */
public class JumpButtonManager {
    /**
     * The constructor registers on EventBus, so the initJumpButton event is received only after
     * something has called getInstance.
     */
    private static JumpButtonManager instance;

    /** 跳过按钮，未创建时为 null */
    public View mJumpView;

    private JumpButtonManager() {
        EventBus.getDefault().register(this);
    }

    public static synchronized JumpButtonManager getInstance() {
        if (instance == null) {
            instance = new JumpButtonManager();
        }
        return instance;
    }

    @Subscriber(tag = "initJumpButton")
    private void onInitJumpButton(BaseEvent event) {
        Activity activity = ApplicationInfo.torsazaApp;
        if (activity != null && !activity.isFinishing()) {
            createJumpView(activity);
        }
    }

    private void createJumpView(final Activity activity) {
        // For the same activity the existing button is kept; for another activity the old one is
        // removed first, so only one exists.
        if (mJumpView != null && mJumpView.getContext() == activity) {
            return;
        }
        releaseResource();
        View content = activity.findViewById(android.R.id.content);
        // The activity's content frame is a FrameLayout on Android, which is why FrameLayout
        // params with a gravity are used below.
        if (!(content instanceof ViewGroup)) {
            return;
        }
        TextView jump = new TextView(activity);
        jump.setText("跳过广告");
        jump.setTextColor(Color.WHITE);
        // Semi-transparent black.
        jump.setBackgroundColor(0x88000000);
        // 8 dp in pixels, e.g. 16 at density 2; the padding is 16 by 8 dp, and the button sits 24
        // dp from the top and 16 dp from the right.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        jump.setPadding(pad * 2, pad, pad * 2, pad);
        // Stays hidden until setJmupAdvertView(View.VISIBLE) is called.
        jump.setVisibility(View.INVISIBLE);
        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 翻到下一页（与翻页键相同）
                v.setVisibility(View.INVISIBLE);
                // Both down and up are sent, so the reader sees a complete key press.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = pad * 3;
        lp.rightMargin = pad * 2;
        ((ViewGroup) content).addView(jump, lp);
        mJumpView = jump;
    }

    /** 跳过按钮的可见性，没有按钮时为 View.GONE */
    public int getJumAdvertView() {
        return mJumpView != null ? mJumpView.getVisibility() : View.GONE;
    }

    /**
     * Without a button, hiding does nothing; showing first builds one for the current reader
     * activity if it is still alive.
     */
    public void setJmupAdvertView(int visibility) {
        if (mJumpView == null) {
            Activity activity = ApplicationInfo.torsazaApp;
            if (visibility != View.VISIBLE || activity == null || activity.isFinishing()) {
                return;
            }
            createJumpView(activity);
        }
        if (mJumpView != null) {
            mJumpView.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // bringToFront keeps it above views added to the frame later.
                mJumpView.bringToFront();
            }
        }
    }

    /** 移除按钮（退出阅读器时） */
    public void releaseResource() {
        // Detached from its parent before the reference is dropped, so the old activity's layout
        // no longer shows it.
        if (mJumpView != null) {
            if (mJumpView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mJumpView.getParent()).removeView(mJumpView);
            }
            mJumpView = null;
        }
    }
}
