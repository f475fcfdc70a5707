/*
 * Records which online book failed to open and why.
 */
package com.torsaza.framework.os.android.net.util;

/**
 * 在线书打开失败的原因，bookId 为失败的书
 */
public class OpenFailedReason {
    public long bookId;
    public String reason;
}
