/*
 * Handles touches on picture pages. A press records the start point. Once movement passes
 * TOUCH_SLOP on either axis, each move scrolls the picture by the step since the previous event
 * and refreshes the view. A release without such movement is a tap, which the static onTap maps to
 * a command by thirds of the view width.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;

/**
 * 图片的默认工具: 拖动移动图片, 点击左右两侧换图, 点击中间显示菜单
 */
public class KJViewerPicDefaultTool implements IKJViewerTool {
    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    private boolean moved;

    @Override
    public Object getName() {
        return ToolConstant.PIC_PAN_TOOL;
    }

    @Override
    public void onActive(KJViewer viewer) {
        moved = false;
    }

    @Override
    public void onDeactive(KJViewer viewer) {
        moved = false;
    }

    @Override
    public boolean onTouchDown(KJViewer viewer, int x, int y) {
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        return true;
    }

    @Override
    public boolean onTouchMove(KJViewer viewer, int x, int y) {
        // moved stays set for the rest of the gesture: once dragging starts, the picture follows
        // the finger even if it comes back inside the slop, until the next press.
        if (!moved && (Math.abs(x - downX) > ToolConstant.TOUCH_SLOP || Math.abs(y - downY) > ToolConstant.TOUCH_SLOP)) {
            moved = true;
        }
        if (moved && viewer.doc instanceof PicDocument) {
            ((PicDocument) viewer.doc).scrollBy(x - lastX, y - lastY);
            viewer.refresh(false, null);
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onTouchUp(KJViewer viewer, int x, int y) {
        // A drag returns true and issues no command; with no document open, a tap returns false.
        if (moved || !viewer.isOpen()) {
            return moved;
        }
        return onTap(viewer, x);
    }

    /**
     * 点击左侧三分之一为上一页(105), 右侧三分之一为下一页(106), 中间显示菜单(120)
     */
    public static boolean onTap(KJViewer viewer, int x) {
        Rect view = viewer.setting.getViewRect();
        // Width is kept at least 1. On a 320-pixel view, rx below 106 goes back a page, above 213
        // goes forward, and 106 to 213 shows the menu.
        int w = Math.max(1, view.width());
        int rx = x - view.left;
        if (rx < w / 3) {
            return viewer.onViewerCmd(105);
        } else if (rx > w * 2 / 3) {
            return viewer.onViewerCmd(106);
        }
        return viewer.onViewerCmd(120);
    }
}
