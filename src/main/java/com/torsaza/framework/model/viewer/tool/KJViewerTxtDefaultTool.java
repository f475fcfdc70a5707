/*
 * Handles touches on text pages and decides what to do only on release. A press stores the point
 * and time, and a move only sets a flag once the finger passes TOUCH_SLOP. On release a drag
 * becomes a page turn, a press held for LONG_PRESS_TIME becomes a long press, and a short tap
 * first checks for an annotation under the finger, then maps the position to a command through
 * tapCommand. A long press on plain text selects a word and makes the pool's selection tool
 * active.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;

/**
 * 文本的默认工具: 点击分区翻页或显示菜单, 横向滑动翻页, 长按选择文字或打开批注菜单
 */
public class KJViewerTxtDefaultTool implements IKJViewerTool {
    private int downX;
    private int downY;
    private long downTime;
    private boolean moved;
    private long lastTapTime;

    @Override
    public Object getName() {
        return ToolConstant.TXT_PAN_TOOL;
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
        downTime = System.currentTimeMillis();
        moved = false;
        return true;
    }

    @Override
    public boolean onTouchMove(KJViewer viewer, int x, int y) {
        // As in the picture tool, moved stays set for the rest of the gesture even if the finger
        // comes back near the start.
        if (Math.abs(x - downX) > ToolConstant.TOUCH_SLOP || Math.abs(y - downY) > ToolConstant.TOUCH_SLOP) {
            moved = true;
        }
        return true;
    }

    @Override
    public boolean onTouchUp(KJViewer viewer, int x, int y) {
        if (!viewer.isOpen()) {
            return false;
        }
        TextGestureSetting gesture = viewer.setting.txtGesture;
        if (moved) {
            // Direction runs from the press point to the release point; a mostly vertical drag, or
            // any drag while swipe turning is off, does nothing and returns false.
            int dx = x - downX;
            int dy = y - downY;
            // 横向滑动翻页: 向左滑下一页, 向右滑上一页
            if (gesture.gtl2rIsTurnPage && Math.abs(dx) > Math.abs(dy)) {
                return viewer.onViewerCmd(dx < 0 ? 106 : 105);
            }
            return false;
        }
        long now = System.currentTimeMillis();
        // Long presses are timed from press to release, so they are only recognized when the
        // finger lifts; they skip the tap-interval check and leave lastTapTime unchanged.
        if (now - downTime >= ToolConstant.LONG_PRESS_TIME) {
            return onLongPress(viewer, x, y);
        }
        // 两次点击太近时忽略后一次, 防止连续翻两页
        if (now - lastTapTime < gesture.gtClickInterval) {
            return true;
        }
        // Only accepted taps update lastTapTime, so with the default 300 ms interval, taps 200 ms
        // apart are accepted every other time: at 0, 400, 800.
        lastTapTime = now;
        if (viewer.doc instanceof TextDocument) {
            // An annotation under a short tap opens its context menu instead of turning the page.
            Annotation anno = ((TextDocument) viewer.doc).getAnnotationAt(x, y);
            if (anno != null) {
                viewer.showContextMenu(new KJViewerContextInfo(anno, x, y));
                return true;
            }
        }
        return viewer.onViewerCmd(tapCommand(viewer, x, y));
    }

    /**
     * 点击位置对应的命令: 下一页 106, 上一页 105, 显示菜单 120
     */
    private int tapCommand(KJViewer viewer, int x, int y) {
        Rect view = viewer.setting.getViewRect();
        int w = Math.max(1, view.width());
        int h = Math.max(1, view.height());
        int rx = x - view.left;
        int ry = y - view.top;
        // The menu zone is the middle third on both axes with strict bounds; on a 300x600 view
        // that is rx 101 to 199 and ry 201 to 399.
        boolean center = rx > w / 3 && rx < w * 2 / 3 && ry > h / 3 && ry < h * 2 / 3;
        if (center && viewer.setting.txtGesture.gtShowMenu) {
            return 120;
        }
        // Outside that zone, or with gtShowMenu off, mode 1 splits at h / 2 into top for back and
        // bottom for forward, mode 2 always goes forward, and any other value splits at w / 2 into
        // left and right.
        switch (viewer.setting.txtGesture.gtclkMode) {
        case 1:
            return ry < h / 2 ? 105 : 106;
        case 2:
            return 106;
        default:
            return rx < w / 2 ? 105 : 106;
        }
    }

    private boolean onLongPress(KJViewer viewer, int x, int y) {
        if (!(viewer.doc instanceof TextDocument)) {
            return false;
        }
        TextDocument doc = (TextDocument) viewer.doc;
        Annotation anno = doc.getAnnotationAt(x, y);
        if (anno != null) {
            viewer.showContextMenu(new KJViewerContextInfo(anno, x, y));
            return true;
        }
        // The selection tool must be registered in this document's pool; selectWordAt is only
        // called when it is, and if either step fails the long press returns false and nothing
        // changes.
        IKJViewerTool selTool = doc.getToolPool().findByName(ToolConstant.TXT_SEL_TOOL);
        if (selTool != null && doc.selectWordAt(x, y)) {
            // The pool sends onDeactive to this tool and onActive to the selection tool.
            doc.getToolPool().setActiveTool(selTool);
            viewer.refresh(false, null);
            return true;
        }
        return false;
    }
}
