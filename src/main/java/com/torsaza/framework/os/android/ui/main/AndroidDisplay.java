/*
 * Gives the document model a drawing surface on Android. The size methods report the canvas size
 * while a canvas is set, and otherwise fall back to the view's size, or to 0 without a view. paint
 * is a public field shared by all drawing through this display, so settings changed by one drawing
 * step carry over to the next.
 */
package com.torsaza.framework.os.android.ui.main;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.torsaza.framework.model.viewer.IDisplay;

/**
 * 文档在 Android 上的绘制表面：视图的 Canvas 与一支公用的 Paint。每次绘制前由视图设置 canvas。
 */
public class AndroidDisplay implements IDisplay {
    /** 显示文档的视图 */
    public View viewer;
    /** 本次绘制的画布 */
    public Canvas canvas;
    /** 绘制用的画笔 */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public AndroidDisplay(View viewer) {
        this.viewer = viewer;
    }

    @Override
    public int getWidth() {
        if (canvas != null) {
            return canvas.getWidth();
        }
        return viewer == null ? 0 : viewer.getWidth();
    }

    @Override
    public int getHeight() {
        if (canvas != null) {
            return canvas.getHeight();
        }
        return viewer == null ? 0 : viewer.getHeight();
    }
}
