package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;

/**
 * 字体选择: 系统字体, 或从 SD 卡选一个 TTF 文件(结果由阅读器按请求码 142 处理)
 */
public class FontSettingPage extends BaseSettingPage {
    /** 选择字体文件的请求码, 与 AndroidKJViewer.onActivityResult 一致 */
    public static final int REQUEST_CHOOSE_FONT = 142;
    private static final String[] SYS_FONT_NAMES = {"系统默认", "无衬线", "衬线", "等宽"};
    private static final String[] SYS_FONTS = {"", "sans-serif", "serif", "monospace"};

    public FontSettingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        final TextFont font = setting().txtTheme.font;
        int sel = -1;
        String name = font.name == null ? "" : font.name;
        for (int i = 0; i < SYS_FONTS.length; i++) {
            if (SYS_FONTS[i].equals(name)) {
                sel = i;
            }
        }
        addChoice("系统字体", SYS_FONT_NAMES, sel, new OnChooseListener() {
            @Override
            public void onChoose(int index) {
                setting().txtTheme.font.name = SYS_FONTS[index];
                applyAndSave();
            }
        });
        if (!font.isSystemFont()) {
            addLabel("当前字体: " + FileInfo.getFileName(name.substring(TextFont.FONT_FILE_PREFIX.length())));
        }
        Button choose = new Button(activity);
        choose.setText("选择字体文件(TTF)");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFontFile();
            }
        });
        content.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void chooseFontFile() {
        String initPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Bundle param = OpenFileActivity.createInputParam(initPath, 1,
                OpenFileActivity.getFileFormatFilter(OpenFileActivity.FONT_MODE), OpenFileActivity.FONT_MODE);
        Intent intent = new Intent(activity, OpenFileActivity.class);
        intent.putExtras(param);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_FONT);
    }
}
