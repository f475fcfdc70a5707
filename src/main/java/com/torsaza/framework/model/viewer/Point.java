/*
 * Plain mutable pair of integer coordinates, filled in by callers.
 */
package com.torsaza.framework.model.viewer;

/**
 * 阅读模型使用的点, 与平台无关
 */
public class Point {
    public int x;
    public int y;

    public Point() {
    }
}
