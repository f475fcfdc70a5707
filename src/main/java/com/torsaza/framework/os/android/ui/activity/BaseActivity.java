/*
 * Draws its own window frame in onCreate: a caption bar on top, a content frame below it and a
 * night overlay above both. The setContentView overrides send subclass content into the content
 * frame once it exists. onCreate registers with ActivityStack, builds the frame, passes
 * initContentView a Bundle that is never null, then calls intialActionBar. finish asks
 * setResult(Bundle) for a code and extras and sets a result only when either is present.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.torsaza.framework.os.android.util.ActivityStack;

/**
 * 应用内 Activity 的模板: 标题栏(返回, 标题, 右侧按钮区)在上, 内容在下, 夜间模式时盖一层遮罩.
 * 子类在 initContentView 中建立内容, 在 intialActionBar 中添加标题栏按钮,
 * 关闭时由 setResult(Bundle) 给出返回码和返回数据.
 */
public abstract class BaseActivity extends Activity {
    /** 标题栏 */
    protected ViewGroup panel;
    /** 标题栏右侧的按钮区 */
    protected ViewGroup rightPanel;
    protected TextView titleView;
    /** 夜间模式遮罩 */
    protected ImageView img_night_model;

    /**
     * Root of the window; holds the caption and content column and the night overlay drawn over
     * them.
     */
    private FrameLayout rootView;
    /**
     * Where setContentView puts subclass content; null until buildFrame has run.
     */
    private FrameLayout contentFrame;
    /**
     * The view last placed by setCaptionPanelView, removed when another one replaces it.
     */
    private View captionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 登录后回到首页时要能关闭这里
        ActivityStack.getInstance().pushActivity(this);
        // The frame must exist before initContentView so that a subclass's setContentView lands in
        // contentFrame.
        buildFrame();
        // 重建时用保存的状态, 否则用启动参数; 子类总能拿到非空的 Bundle
        Bundle param = savedInstanceState;
        if (param == null && getIntent() != null) {
            param = getIntent().getExtras();
        }
        if (param == null) {
            param = new Bundle();
        }
        initContentView(param);
        // Called after the content is built, so title bar buttons can use state read in
        // initContentView.
        intialActionBar();
    }

    private void buildFrame() {
        // 标题栏由这里自己画
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final float dsty = getResources().getDisplayMetrics().density;
        rootView = new FrameLayout(this);
        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);

        FrameLayout caption = new FrameLayout(this);
        caption.setBackgroundColor(0xff3a3f45);
        TextView back = new TextView(this);
        back.setId(R.id.back);
        back.setText(R.string.common_back);
        back.setTextColor(Color.WHITE);
        back.setTextSize(15);
        back.setGravity(Gravity.CENTER);
        back.setPadding((int) (12 * dsty), 0, (int) (12 * dsty), 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption's back button and the system back key both go through onBackward.
                onBackward();
            }
        });
        caption.addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        titleView = new TextView(this);
        titleView.setId(R.id.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(17);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        // Starts with the activity's title; later setTitle calls reach it through onTitleChanged.
        titleView.setText(getTitle());
        caption.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout right = new LinearLayout(this);
        right.setId(R.id.right_panel);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        caption.addView(right, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        // The whole caption is exposed as panel so setCaptionPanelView can overlay views on it.
        panel = caption;
        rightPanel = right;
        vertical.addView(caption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * dsty)));

        contentFrame = new FrameLayout(this);
        // Height 0 with weight 1 gives the content frame everything below the 48 dp caption.
        vertical.addView(contentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        rootView.addView(vertical, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        img_night_model = new ImageView(this);
        img_night_model.setId(R.id.img_night_model);
        // The overlay is hidden at first and added last, so when onResume shows it, it covers both
        // caption and content.
        img_night_model.setBackgroundColor(0x99000000);
        img_night_model.setVisibility(View.GONE);
        rootView.addView(img_night_model, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Uses the superclass directly, because this class's override would put rootView inside
        // its own contentFrame.
        super.setContentView(rootView);
    }

    /**
     * 建立内容视图. 默认只读取输入参数.
     */
    protected void initContentView(Bundle savedInstanceState) {
        parseInputParam(savedInstanceState);
    }

    /**
     * 读取启动参数(或重建时保存的状态)
     */
    protected void parseInputParam(Bundle savedInstanceState) {
    }

    /**
     * 添加标题栏右侧的按钮
     */
    protected void intialActionBar() {
    }

    /**
     * 返回键和标题栏的返回按钮
     */
    protected void onBackward() {
        close();
    }

    /**
     * 关闭前由子类填写返回数据, 返回值为返回码
     */
    protected int setResult(Bundle param) {
        // RESULT_CANCELED with nothing written to param means finish sets no result of its own.
        return RESULT_CANCELED;
    }

    public void close() {
        finish();
    }

    @Override
    public void finish() {
        Bundle param = new Bundle();
        // A fresh Bundle each time; subclasses write their return data into it.
        int code = setResult(param);
        // 没有返回码和数据时保留之前 setResult(int) 给的(分享页的去书城 2005, 去书架 2004)
        if (code != RESULT_CANCELED || !param.isEmpty()) {
            Intent data = new Intent();
            data.putExtras(param);
            // The extras go out on a new Intent with the code from setResult(Bundle).
            setResult(code, data);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        onBackward();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume so a day or night change made on another screen shows on
        // return; with no settings loaded the overlay stays hidden.
        if (img_night_model != null && img_night_model.getParent() == rootView) {
            boolean night = ApplicationInfo.setting != null && ApplicationInfo.getDayOrNeightMode();
            img_night_model.setVisibility(night ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Until buildFrame has made the content frame, the layout goes to the window as usual.
        if (contentFrame == null) {
            super.setContentView(layoutResID);
            return;
        }
        // Replaces any earlier content; the caption and overlay are untouched.
        contentFrame.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, contentFrame, true);
    }

    @Override
    public void setContentView(View view) {
        // A view added without layout params fills the content frame.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentFrame == null) {
            super.setContentView(view, params);
            return;
        }
        contentFrame.removeAllViews();
        // A view that still has a parent is detached first, since addView throws
        // IllegalStateException for it.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentFrame.addView(view, params);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Keeps the caption text in step with setTitle.
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setBackgroundResource(int resId) {
        if (rootView != null) {
            rootView.setBackgroundResource(resId);
        }
    }

    /**
     * 在标题栏上放一个自定义视图, 替换之前放的那个
     */
    public void setCaptionPanelView(LinearLayout view, FrameLayout.LayoutParams params) {
        if (panel == null || view == null) {
            return;
        }
        // The earlier caption view is removed only if it is still inside panel.
        if (captionView != null && captionView.getParent() == panel) {
            panel.removeView(captionView);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        panel.addView(view, params);
        captionView = view;
    }

    /**
     * 标题栏右侧第 index 个带弹出菜单的图标按钮, 没有时创建
     */
    public ActionBarPopMenuImage getActionImageBar(int index, int iconResId) {
        // Only ActionBarPopMenuImage children are counted, so other views in rightPanel do not
        // shift index. For example, with children [TextView, popA, popB], index 1 returns popB
        // with its icon changed.
        int count = rightPanel.getChildCount();
        for (int i = 0, n = 0; i < count; i++) {
            View v = rightPanel.getChildAt(i);
            if (v instanceof ActionBarPopMenuImage) {
                if (n == index) {
                    ((ActionBarPopMenuImage) v).setImageResource(iconResId);
                    return (ActionBarPopMenuImage) v;
                }
                n++;
            }
        }
        // With no match a new button is built and appended after the existing children of
        // rightPanel.
        final float dsty = getResources().getDisplayMetrics().density;
        ActionBarPopMenuImage bar = new ActionBarPopMenuImage(this);
        bar.setImageResource(iconResId);
        bar.setBackgroundColor(0);
        bar.setScaleType(ActionBarPopMenuImage.ScaleType.CENTER_INSIDE);
        bar.setPadding((int) (10 * dsty), (int) (6 * dsty), (int) (10 * dsty), (int) (18 * dsty));
        rightPanel.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return bar;
    }
}
