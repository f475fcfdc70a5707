package com.torsaza.framework.model.viewer;

/**
 * 阅读器的宿主(显示文档的视图). 激活时宿主应调用 viewer.setOwner(this).
 */
public interface IKJViewerHost {
    /** 宿主被激活(actived 为 true)或失去激活 */
    void onActived(KJViewer viewer, boolean actived);

    /** 设置改变后重新设置宿主的环境 */
    void resetKJViewerEnv();

    /** 宿主先处理命令, 返回 true 表示已处理 */
    boolean onViewerCmd(int cmdId);

    /** 请求重绘, dirtyRect 为 null 时重绘全部 */
    void repaint(Rect dirtyRect);
}
