package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.model.file.InnerFileInfo;

/**
 * 在线书的一个章节。作为 KOT 书的内嵌文件，innerFilePath 是章节序号的文本（从 0 开始）。
 */
public class OnlineResourceItem extends InnerFileInfo {
    private static final long serialVersionUID = 1L;

    /** 下载状态：未下载 */
    public static final int DOWNLOAD_NONE = 0;
    /** 下载状态：内容已在本地 */
    public static final int DOWNLOADED = 2;

    /** 章节 id */
    public String id;
    /** 章节序号，从 0 开始 */
    public int index;
    /** 1：免费，2：收费 */
    public int purchaseType;
    /** 缓存权限：1 已购买，2 会员期内，3 限时免费 */
    public int flag;
    /** 缓存权限的截止日期，例如 "3000-01-01" */
    public String dateTime;
    /** 章节密钥 */
    public String key;

    private byte[] cache;
    private int downLoadState = DOWNLOAD_NONE;

    public OnlineResourceItem() {
        super(null, null, (short) 0, true);
    }

    /**
     * @param id 章节 id
     * @param index 章节序号
     * @param purchaseType 购买类型
     * @param title 章节名
     */
    public void init(String id, int index, int purchaseType, String title) {
        this.id = id;
        this.index = index;
        this.purchaseType = purchaseType;
        this.title = title;
        this.innerFilePath = Integer.toString(index);
        this.isLeafNode = true;
    }

    /**
     * 设置章节内容，内容不为空时章节即为已下载。
     */
    public void setCache(byte[] data) {
        this.cache = data;
        this.downLoadState = (data != null) ? DOWNLOADED : DOWNLOAD_NONE;
    }

    public byte[] getCache() {
        return cache;
    }

    public int getDownLoadState() {
        return downLoadState;
    }
}
