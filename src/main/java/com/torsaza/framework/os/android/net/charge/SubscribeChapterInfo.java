/*
 * Holds the chapter choice passed to the charge code. The index, book and volume fields are fixed
 * by the constructor. The total count, purchase source and cache flag are set afterwards and stay
 * 0 until then. getOrderId turns the 0-based index into the server's 1-based order number.
 */
package com.torsaza.framework.os.android.net.charge;

/**
 * 订阅（购买）一个章节所需的信息：章节序号（从 0 开始，-1 表示整本）、书和章节的 id 与名称、
 * 书的章节总数，以及界面上的购买状态。
 */
public class SubscribeChapterInfo {
    private int chapterIndex;
    private String bookId;
    private String bookName;
    private String volumeId;
    private String volumeName;
    /**
     * 0 until setMaxCount is called.
     */
    private int maxCount;
    private int buyChapterState;
    private int showCacheTitle;

    public SubscribeChapterInfo(int chapterIndex, String bookId, String bookName, String volumeId, String volumeName) {
        this.chapterIndex = chapterIndex;
        this.bookId = bookId;
        this.bookName = bookName;
        this.volumeId = volumeId;
        this.volumeName = volumeName;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    /** 服务器的章节序号从 1 开始；整本（-1）时为空 */
    public String getOrderId() {
        // Index 0 gives "1" and 9 gives "10"; -1, or any other negative index, gives an empty
        // string.
        return chapterIndex >= 0 ? Integer.toString(chapterIndex + 1) : "";
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /** 书的章节总数 */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getBuyChapterState() {
        return buyChapterState;
    }

    /** 发起购买的位置（3：阅读器菜单的批量下载），随批量下载请求发给服务器 */
    public void setBuyChapterState(int buyChapterState) {
        this.buyChapterState = buyChapterState;
    }

    public int getShowCacheTitle() {
        return showCacheTitle;
    }

    /** 已缓存章节原来的权限标记（1 已购买，2 会员，3 限免），提示为何要重新获取 */
    public void setShowCacheTitle(int showCacheTitle) {
        this.showCacheTitle = showCacheTitle;
    }
}
