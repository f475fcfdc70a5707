package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A transparent layer over the page while reading aloud. While the line state is on it draws a
 * guide band across the page at the given Y, in SELECT_COLOR (set by the reader for day or night).
 */
public class ReadingSelectView extends View {

    /** 选择线的颜色，由阅读器按日/夜间设置 */
    public static int SELECT_COLOR = 0x801E88E5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float bandHeight;

    private boolean showLine;

    private float lineY;

    public ReadingSelectView(Context context) {
        super(context);
        bandHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setShowLineState(boolean show) {
        this.showLine = show;
    }

    public boolean getShowLineState() {
        return showLine;
    }

    public void setDrawLineY(float y) {
        this.lineY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showLine) {
            paint.setColor(SELECT_COLOR);
            canvas.drawRect(0, lineY - bandHeight / 2, getWidth(), lineY + bandHeight / 2, paint);
        }
    }
}
