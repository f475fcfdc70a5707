/*
 * Describes the page background as either a color with a fill mode or an image named by imgName.
 * Built-in images are stored as RES_PREFIX plus a number and user images as a file path, so
 * getBkImageRes and getBkImage tell them apart by parsing the same field. setBkImage and
 * setBkImageRes keep useImage in step with imgName, and isChanged compares only the fields that
 * affect drawing.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 阅读背景: 纯色(可带渐变)或图片. 内置图片的名称为 "res:n", n 从 1 开始, 对应 Theme.BKG_IMG[n - 1]
 */
public class TextBackground implements Cloneable {
    public static final String RES_PREFIX = "res:";

    public int bkColor = 0xfff7f3e8;
    /** 0 纯色, 1 到 8 为渐变方向 */
    public int bkcFillMode = 0;
    public boolean useImage = false;
    public String imgName = null;

    public int getBkColor() {
        return bkColor;
    }

    /**
     * 内置背景图的编号(从 1 开始), 不是内置图片时返回 -1
     */
    public int getBkImageRes() {
        // A name such as "res:3" gives 3; a file path, or "res:" followed by something that is not
        // a number, gives -1.
        if (useImage && imgName != null && imgName.startsWith(RES_PREFIX)) {
            try {
                return Integer.parseInt(imgName.substring(RES_PREFIX.length()));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * 用户图片文件的路径, 不用图片或是内置图片时返回 null
     */
    public String getBkImage() {
        // Built on the built-in check, so any imgName that does not parse as "res:" plus a number,
        // including "res:abc", is returned as a path.
        if (useImage && imgName != null && getBkImageRes() == -1) {
            return imgName;
        }
        return null;
    }

    public void setBkImage(String path) {
        imgName = path;
        // Passing null switches back to the plain color.
        useImage = path != null;
    }

    public void setBkImageRes(int res) {
        imgName = RES_PREFIX + res;
        useImage = true;
    }

    /**
     * 与另一个背景在显示上是否不同
     */
    public boolean isChanged(TextBackground other) {
        if (other == null) {
            return true;
        }
        if (useImage != other.useImage) {
            return true;
        }
        // In image mode the colors are not compared, so two backgrounds with the same image but
        // different bkColor count as unchanged; in color mode imgName is not compared.
        if (useImage) {
            return imgName == null ? other.imgName != null : !imgName.equals(other.imgName);
        }
        return bkColor != other.bkColor || bkcFillMode != other.bkcFillMode;
    }

    @Override
    public Object clone() {
        TextBackground b = new TextBackground();
        b.bkColor = bkColor;
        b.bkcFillMode = bkcFillMode;
        b.useImage = useImage;
        b.imgName = imgName;
        return b;
    }
}
