package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;

/**
 * 阅读背景: 内置背景图, 纯色, 或从相册选一张图片(结果由阅读器按请求码 112 处理)
 */
public class AdjustBkgPage extends BaseSettingPage {
    /** 选择背景图片的请求码, 与 AndroidKJViewer.onActivityResult 一致 */
    public static final int REQUEST_CHOOSE_IMAGE = 112;
    private static final int[] COLORS = {0xfff7f3e8, 0xffe9dcc0, 0xffcce8cf, 0xffdfeaf5, 0xffe6e6e6,
            0xfffde6e0, 0xff2b3440, 0xff1c1c1e};

    public AdjustBkgPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        TextBackground bkg = setting().txtTheme.bkg;
        addLabel("背景图片");
        LinearLayout imgRow = addRow();
        int curRes = bkg.getBkImageRes();
        for (int i = 0; i < Theme.BKG_IMG.length; i++) {
            final int res = i + 1;
            ImageView iv = addSwatch(imgRow, res == curRes);
            iv.setImageResource(Theme.BKG_IMG[i]);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 编号从 1 开始, 对应 Theme.BKG_IMG[res - 1]
                    setting().txtTheme.bkg.setBkImageRes(res);
                    applyAndSave();
                    refresh();
                }
            });
        }
        addLabel("背景颜色");
        LinearLayout colorRow = addRow();
        for (int i = 0; i < COLORS.length; i++) {
            final int color = COLORS[i];
            ImageView iv = addSwatch(colorRow, !bkg.useImage && bkg.bkColor == color);
            iv.setBackgroundColor(color);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextBackground b = setting().txtTheme.bkg;
                    b.useImage = false;
                    b.imgName = null;
                    b.bkColor = color;
                    b.bkcFillMode = 0;
                    applyAndSave();
                    refresh();
                }
            });
        }
        Button choose = new Button(activity);
        choose.setText("选择背景图片");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileList.showImageSelector(activity, REQUEST_CHOOSE_IMAGE);
            }
        });
        content.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout addRow() {
        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(row);
        content.addView(hsv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private ImageView addSwatch(LinearLayout row, boolean selected) {
        ImageView iv = new ImageView(activity);
        int pad = selected ? dp(4) : dp(1);
        iv.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.rightMargin = dp(8);
        row.addView(iv, lp);
        if (selected) {
            iv.setContentDescription("当前");
            iv.setAlpha(0.6f);
        }
        return iv;
    }
}
