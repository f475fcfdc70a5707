package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.KJViewer;

/**
 * 阅读器的交互工具(点击翻页, 拖动, 文字选择 ...). 坐标为视图内的像素.
 */
public interface IKJViewerTool {
    /** 工具名, 保存在设置中, 见 ToolConstant */
    Object getName();

    /** 成为当前工具 */
    void onActive(KJViewer viewer);

    /** 不再是当前工具 */
    void onDeactive(KJViewer viewer);

    boolean onTouchDown(KJViewer viewer, int x, int y);

    boolean onTouchMove(KJViewer viewer, int x, int y);

    boolean onTouchUp(KJViewer viewer, int x, int y);
}
