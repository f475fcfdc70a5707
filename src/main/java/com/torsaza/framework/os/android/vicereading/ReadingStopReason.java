package com.torsaza.framework.os.android.vicereading;

/**
 * 朗读停止的原因。章节页只用它区分回调的结果。
 */
public class ReadingStopReason {
}
