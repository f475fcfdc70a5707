package com.torsaza.framework.os.android.vicereading;

/**
 * 朗读的一段文字。阅读界面只保存它的引用。
 */
public class ReadingParagraph {
}
