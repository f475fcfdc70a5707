/*
 * Integer rectangle given by its four edges. Width and height are plain differences, so reversed
 * edges give negative sizes.
 */
package com.torsaza.framework.model.viewer;

/**
 * 阅读模型使用的矩形(左, 上, 右, 下), 与平台无关
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the four edges in field order with multiplier 31, using the same fields as equals
        // so equal rectangles hash alike.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
