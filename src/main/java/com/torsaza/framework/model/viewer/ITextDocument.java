package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.format.txt.IKJTextFile;

/**
 * 文本文档
 */
public interface ITextDocument extends IDocument {
    /** 正在显示的文本文件(复合文件中为打开的内部文件) */
    IKJTextFile getITextFile();
}
