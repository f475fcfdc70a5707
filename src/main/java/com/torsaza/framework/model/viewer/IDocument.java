package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的文档(文本, 图片 ...): 路径, 内部文件, 阅读位置, 书签, 章节, 工具
 */
public interface IDocument {
    /** 文本 */
    int DOC_TYPE_TEXT = 1;
    /** 网页 */
    int DOC_TYPE_HTML = 2;
    /** 图片 */
    int DOC_TYPE_PIC = 3;
    /** EPUB */
    int DOC_TYPE_EPUB = 4;

    int getDocType();

    /** 大写的格式名, 如 "TXT", "KOT", "DIR" */
    String getFormatName();

    /** 打开时使用的完整路径(KJFileUrl, 含内部文件) */
    String getFullPath();

    /** 磁盘上的文件(复合文件本身) */
    String getRealPath();

    boolean open(String fullPath, Bookmark bm);

    void close();

    boolean isOpen();

    boolean isNetFile();

    boolean isCompositeFile();

    List<InnerFileInfo> getInnerFiles();

    InnerFileInfo getCurOpenInnerFile();

    int getCurOpenInnerFileIndex();

    KJViewerToolPool getToolPool();

    /** 文档先处理的命令, 返回 true 表示已处理 */
    boolean onViewerCmd(int cmdId);

    // 阅读位置
    long getCurPos();

    void setCurPos(long pos);

    /** 阅读进度(0-100) */
    float getPercent();

    void gotoPercent(float percent);

    boolean nextPage();

    boolean prevPage();

    /** 设置或视图大小改变后重新排版, 保持当前位置 */
    void relayout();

    void draw(IDisplay display, Rect physicalBound, Rect logicalBound);

    /** 开始自动滚屏 */
    void startScroll();

    /** 自动滚屏走一步, 到了末尾返回 false */
    boolean scrollStep();

    // 书签和章节
    BookmarkWithContent getBookmark();

    List<BookmarkWithContent> getBookmarks();

    boolean addBookmark(BookmarkWithContent bm, boolean isOnline);

    void saveBookmarks(boolean isOnline);

    boolean canBuildChapters();

    ArrayList<BookmarkWithContent> getChapters();

    void setChapters(ArrayList<BookmarkWithContent> chapters);

    void saveChapters();
}
