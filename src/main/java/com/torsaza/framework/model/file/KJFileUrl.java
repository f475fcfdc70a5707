package com.torsaza.framework.model.file;

/**
 * 阅读器打开的文件地址：文件的路径，加上文件内的位置（压缩包中的内嵌路径、在线书的章节序号等）。
 * 文本形式为 "路径|内嵌路径"，没有内嵌路径时只有路径。
 */
public class KJFileUrl {
    /** 路径与内嵌路径之间的分隔符（文件名中不能出现的字符） */
    public static final char SEPARATOR = '|';
    /** 地址可带的文件协议前缀 */
    public static final String FILE_SCHEME = "file://";

    public String filePath;
    public String innerFilePath;

    public KJFileUrl(String filePath, String innerFilePath) {
        this.filePath = filePath;
        this.innerFilePath = innerFilePath;
    }

    /**
     * 由路径和内嵌路径组成地址。例如 ("/a/b.kot", "4") 为 "/a/b.kot|4"。
     */
    public static String makePath(String filePath, String innerFilePath) {
        if (innerFilePath == null || innerFilePath.length() == 0) {
            return filePath;
        }
        return (filePath == null ? "" : filePath) + SEPARATOR + innerFilePath;
    }

    /**
     * 去掉路径前的文件协议前缀（file://，不区分大小写）
     */
    public static String stripScheme(String path) {
        if (path != null && path.regionMatches(true, 0, FILE_SCHEME, 0, FILE_SCHEME.length())) {
            return path.substring(FILE_SCHEME.length());
        }
        return path;
    }

    /**
     * 解析地址，url 为 null 时返回 null。路径前的文件协议前缀（file://）去掉。
     */
    public static KJFileUrl parse(String url) {
        if (url == null) {
            return null;
        }
        url = stripScheme(url);
        int idx = url.indexOf(SEPARATOR);
        if (idx < 0) {
            return new KJFileUrl(url, null);
        }
        String inner = url.substring(idx + 1);
        return new KJFileUrl(url.substring(0, idx), inner.length() == 0 ? null : inner);
    }

    public boolean isValid() {
        return filePath != null && filePath.length() > 0;
    }

    /**
     * 是否指向组合文件中的内嵌文件。
     */
    public boolean isCompositeFile() {
        return innerFilePath != null && innerFilePath.length() > 0;
    }

    /**
     * 磁盘上的真实路径：去掉文件协议前缀；以另一种格式打开的文件（路径后加了 "2"，如 book.epub2）
     * 去掉所加的 "2"。
     */
    public String getRealFilePath2() {
        if (filePath == null) {
            return null;
        }
        String path = filePath;
        if (path.regionMatches(true, 0, FILE_SCHEME, 0, FILE_SCHEME.length())) {
            path = path.substring(FILE_SCHEME.length());
        }
        if (path.endsWith("2") && !new java.io.File(path).exists()) {
            String p = path.substring(0, path.length() - 1);
            if (new java.io.File(p).exists()) {
                path = p;
            }
        }
        return path;
    }

    @Override
    public String toString() {
        return makePath(filePath, innerFilePath);
    }
}
