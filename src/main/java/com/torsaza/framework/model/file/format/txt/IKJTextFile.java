package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.InnerFileInfo;

import java.util.List;

/**
 * 阅读器打开的文本文件。文字位置以字符计，从 0 开始。
 * 由多个部分组成的文本（如在线书的章节）每次打开其中一个内嵌文件，文字为当前内嵌文件的文字。
 */
public interface IKJTextFile extends IKJFile {
    /**
     * 文本的字符集名。
     */
    String getCharsetName();

    /**
     * 文字的长度（字符数）。
     */
    long getLength();

    /**
     * 从 pos 处读取最多 len 个字符到 buf 的 off 处。
     *
     * @return 读到的字符数，已到末尾时为 -1
     */
    int read(long pos, char[] buf, int off, int len);

    /**
     * 从 pos 处起最多 len 个字符的文字。
     */
    String getText(long pos, int len);

    /**
     * 全部文字（组合文件为当前内嵌文件的文字），未打开时为 null。
     */
    String getText();

    /**
     * 是否由多个内嵌文件组成。
     */
    boolean isCompositeFile();

    /**
     * 内嵌文件列表，不是组合文件时为 null。
     */
    List<InnerFileInfo> getInnerFiles();

    /**
     * 当前打开的内嵌文件序号，不是组合文件时为 -1。
     */
    int getCurOpenInnerFileIndex();

    InnerFileInfo getCurOpenInnerFile();

    /**
     * 下一个内嵌文件，已是最后一个时为 null。
     */
    InnerFileInfo getNextInnerFile();

    /**
     * 上一个内嵌文件，已是第一个时为 null。
     */
    InnerFileInfo getPrevInnerFile();

    /**
     * 打开序号为 index 的内嵌文件。
     */
    boolean openInnerFile(int index);
}
