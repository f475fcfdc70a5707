package com.torsaza.framework.model.viewer;

/**
 * 文档绘制的目标表面(平台实现, 如 AndroidDisplay)
 */
public interface IDisplay {
    /** 表面的宽度(像素) */
    int getWidth();

    /** 表面的高度(像素) */
    int getHeight();
}
