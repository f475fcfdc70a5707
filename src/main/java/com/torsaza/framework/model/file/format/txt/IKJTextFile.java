/*
 * Text source used by the reader. A plain file exposes all of its text, and a composite file
 * exposes only the inner file that is open right now. Positions and lengths are in chars.
 */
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
     * 文字的长度（字符数）。
     */
    long getLength();

    /**
     * 从 pos 处起最多 len 个字符的文字。
     */
    String getText(long pos, int len);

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

    /**
     * The inner file that is open right now; KJTextFile, which is not composite, returns null
     * here.
     */
    InnerFileInfo getCurOpenInnerFile();
}
