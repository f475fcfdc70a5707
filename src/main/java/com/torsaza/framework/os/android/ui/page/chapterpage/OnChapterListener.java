/*
 * Lets a host be told, through onFinish, that a chapter page has finished.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

/**
 * 章节页选好章节(结果已可由 setResult 取出)时通知宿主
 */
public interface OnChapterListener {
    void onFinish();
}
