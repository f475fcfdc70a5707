/*
 * Turns touch gestures into page turns for the viewer. onTouchDown records the start point, and
 * onTouchMove marks the gesture as a drag once either axis passes
 * DragHelperConstant.MoveTolerance. onTouchUp then either sends one of two page commands or hands
 * the tap to KJViewerPicDefaultTool.onTap. moved is reset on activation, on deactivation and on
 * each new touch, so one gesture never carries over into the next.
 */
package com.torsaza.framework.os.android.model.tool;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.ToolConstant;

/**
 * 拖动翻页工具（仿真翻页）：手指拖过 MoveTolerance 后松开即翻页，向左或向上拖为下一页；
 * 点击左侧三分之一为上一页，右侧三分之一为下一页，中间显示菜单。
 */
public class AndroidKJViewerDragTool implements IKJViewerTool {
    private int downX;
    private int downY;
    private boolean moved;

    @Override
    public Object getName() {
        return ToolConstant.TXT_DRAG_TOOL;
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
        downX = x;
        downY = y;
        moved = false;
        return true;
    }

    @Override
    public boolean onTouchMove(KJViewer viewer, int x, int y) {
        // moved is set only here and never cleared mid-gesture, so a finger that strays past the
        // tolerance and comes back still counts as a drag.
        if (Math.abs(x - downX) > DragHelperConstant.MoveTolerance
                || Math.abs(y - downY) > DragHelperConstant.MoveTolerance) {
            moved = true;
        }
        return true;
    }

    @Override
    public boolean onTouchUp(KJViewer viewer, int x, int y) {
        if (!viewer.isOpen()) {
            return false;
        }
        int dx = x - downX;
        int dy = y - downY;
        if (moved) {
            // The longer axis decides the direction, and ties go to the horizontal test. dx -80,
            // dy 30 gives next. dx 10, dy -50 gives next through the vertical test. dx 60, dy 20
            // gives the other command.
            boolean next = Math.abs(dx) >= Math.abs(dy) ? dx < 0 : dy < 0;
            return viewer.onViewerCmd(next ? 106 : 105);
        }
        // Only x is passed on, so the tap result depends on the horizontal position alone.
        return KJViewerPicDefaultTool.onTap(viewer, x);
    }
}
