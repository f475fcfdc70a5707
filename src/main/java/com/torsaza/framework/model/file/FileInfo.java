/*
 * Describes one file-browser entry, built from a name or from a java.io.File, and offers static
 * path helpers that turn '\' into '/' and ignore trailing slashes. convertPath is the exception:
 * when either side is empty it returns the other side unchanged.
 */
package com.torsaza.framework.model.file;

import java.io.File;

/**
 * 文件浏览列表中的一项（文件或目录），以及路径、文件名、扩展名的处理方法
 */
public class FileInfo {
    /** 文件或目录名 */
    public String fileOrDir;
    public boolean isFile;
    /** 文件大小（字节），目录为 0 */
    public long size;
    /** 最后修改时间 */
    public long lastModified;

    public FileInfo(String fileOrDir, boolean isFile) {
        this.fileOrDir = fileOrDir;
        this.isFile = isFile;
    }

    public FileInfo(File file) {
        this(file.getName(), file.isFile());
        // Directories get size 0 instead of File.length().
        this.size = this.isFile ? file.length() : 0;
        this.lastModified = file.lastModified();
    }

    /**
     * 扩展名（不含点），没有扩展名时为 null。例如 "/a/b.txt" 为 "txt"。
     */
    public static String getFileExeName(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int idx = name.lastIndexOf('.');
        // A name ending in a dot has no extension, so "a." gives null, while ".bashrc" gives
        // "bashrc".
        if (idx < 0 || idx == name.length() - 1) {
            return null;
        }
        return name.substring(idx + 1);
    }

    /**
     * 路径的最后一段（文件名）。例如 "/a/b.txt" 为 "b.txt"。
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        // Trailing slashes are cut but a lone "/" is kept, so "a/b/" gives "b".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int idx = p.lastIndexOf('/');
        return idx < 0 ? p : p.substring(idx + 1);
    }

    /**
     * 路径所在的目录（末尾不含 '/'）。例如 "/a/b.txt" 为 "/a"，没有目录时为 ""。
     */
    public static String getFilePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int idx = p.lastIndexOf('/');
        if (idx < 0) {
            return "";
        }
        // A path directly under the root gives "/", e.g. "/a.txt".
        return idx == 0 ? "/" : p.substring(0, idx);
    }

    /**
     * 把目录和其下的相对路径合成一个路径。例如 ("/a/", "b.txt") 为 "/a/b.txt"。
     */
    public static String convertPath(String dir, String name) {
        if (dir == null || dir.length() == 0) {
            return name;
        }
        if (name == null || name.length() == 0) {
            return dir;
        }
        String d = dir.replace('\\', '/');
        String n = name.replace('\\', '/');
        // Slashes at the join collapse to one: ("/a//", "/b") gives "/a/b", and a root dir "/"
        // keeps its slash, so ("/", "b") gives "/b".
        while (d.length() > 1 && d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        return d.endsWith("/") ? d + n : d + "/" + n;
    }

    @Override
    public String toString() {
        return fileOrDir;
    }
}
