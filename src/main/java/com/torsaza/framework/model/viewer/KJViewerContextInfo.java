/*
 * Holds a context menu request: the target object and the touch point.
 */
package com.torsaza.framework.model.viewer;

/**
 * 上下文菜单的请求: 目标对象(如 Annotation)和触点位置
 */
public class KJViewerContextInfo {
    public Object target;
    public int x;
    public int y;

    public KJViewerContextInfo(Object target, int x, int y) {
        this.target = target;
        this.x = x;
        this.y = y;
    }
}
