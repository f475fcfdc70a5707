package com.torsaza.framework.model.file;

/**
 * 阅读器打开的一个文件（文本、图片或压缩包中的文件）
 */
public interface IKJFile {
    /**
     * 打开文件。
     *
     * @param filePath 文件的物理路径
     * @return 是否打开成功
     */
    boolean open(String filePath);

    void close();
}
