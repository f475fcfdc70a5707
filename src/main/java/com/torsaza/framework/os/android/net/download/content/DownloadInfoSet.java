package com.torsaza.framework.os.android.net.download.content;

import java.util.LinkedHashMap;

/**
 * 一个下载信息包的内容：包的版本和其中的各个文件（文件名 → 内容，按包内顺序）
 */
public class DownloadInfoSet {

    /** 包的版本 */
    public int version;

    /** 包内的文件 */
    public final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
}
