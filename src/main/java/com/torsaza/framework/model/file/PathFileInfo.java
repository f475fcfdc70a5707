package com.torsaza.framework.model.file;

import java.io.File;

/**
 * 文件浏览列表当前所在的目录
 */
public class PathFileInfo {
    public File curPath;

    public PathFileInfo(File curPath) {
        this.curPath = curPath;
    }

    public PathFileInfo(String curPath) {
        this(new File(curPath));
    }

    /**
     * 当前目录下 fileOrDir 的完整路径。
     */
    public String getAbsolutePath(String fileOrDir) {
        return new File(curPath, fileOrDir).getAbsolutePath();
    }
}
