package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * 网页(HTM, HTML, XHTML)和 EPUB 文档: 内容由阅读器的网页视图(AndroidKJFileHtmlView, AndroidEpubView)显示和翻页,
 * 文档只记路径, 格式和书签
 */
public class HtmlDocument implements IDocument {
    private final KJViewer viewer;
    private final int docType;
    private final KJViewerToolPool toolPool;
    private String path;
    private String formatName;
    private List<BookmarkWithContent> bookmarks;

    public HtmlDocument(KJViewer viewer, int docType) {
        this.viewer = viewer;
        this.docType = docType;
        this.toolPool = new KJViewerToolPool(viewer);
    }

    /** 文件须存在且为网页格式; EPUB 须是含 META-INF/container.xml 的压缩包 */
    @Override
    public boolean open(String fullPath, Bookmark bm) {
        close();
        KJFileUrl url = fullPath == null ? null : KJFileUrl.parse(fullPath);
        if (url == null || url.filePath == null || !new File(url.filePath).isFile()) {
            return false;
        }
        String ext = FileInfo.getFileExeName(url.filePath);
        ext = ext == null ? "" : ext.toUpperCase();
        if (!KJFileFactory.isHtmlFile(ext)) {
            return false;
        }
        if (docType == DOC_TYPE_EPUB) {
            try {
                ZipFile zip = new ZipFile(url.filePath);
                try {
                    if (zip.getEntry("META-INF/container.xml") == null) {
                        return false;
                    }
                } finally {
                    zip.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        path = url.filePath;
        formatName = ext;
        return true;
    }

    @Override
    public void close() {
        path = null;
        formatName = null;
        bookmarks = null;
    }

    @Override
    public boolean isOpen() {
        return path != null;
    }

    @Override
    public int getDocType() {
        return docType;
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String getFullPath() {
        return path;
    }

    @Override
    public String getRealPath() {
        return path;
    }

    @Override
    public boolean isNetFile() {
        return false;
    }

    @Override
    public boolean isCompositeFile() {
        return false;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return new ArrayList<InnerFileInfo>();
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return -1;
    }

    @Override
    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        return false;
    }

    // 翻页和位置由网页视图处理

    @Override
    public long getCurPos() {
        return 0;
    }

    @Override
    public void setCurPos(long pos) {
    }

    @Override
    public float getPercent() {
        return 0;
    }

    @Override
    public void gotoPercent(float percent) {
    }

    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public boolean prevPage() {
        return false;
    }

    @Override
    public void relayout() {
    }

    @Override
    public void draw(IDisplay display, Rect physicalBound, Rect logicalBound) {
    }

    @Override
    public void startScroll() {
        if (viewer != null) {
            viewer.setAutoScrollMode(false);
        }
    }

    @Override
    public boolean scrollStep() {
        return false;
    }

    // 书签: 整个文件一个位置

    @Override
    public BookmarkWithContent getBookmark() {
        if (!isOpen()) {
            return null;
        }
        BookmarkWithContent bm = new BookmarkWithContent(0, 0, FileInfo.getFileName(path));
        bm.mChapterName = FileInfo.getFileName(path);
        bm.mTime = System.currentTimeMillis();
        return bm;
    }

    @Override
    public List<BookmarkWithContent> getBookmarks() {
        if (bookmarks == null) {
            List<BookmarkWithContent> list = null;
            if (viewer != null && viewer.settingDao != null && path != null) {
                list = viewer.settingDao.loadFileBookmarks(path, false);
            }
            bookmarks = list == null ? new ArrayList<BookmarkWithContent>() : list;
        }
        return bookmarks;
    }

    @Override
    public boolean addBookmark(BookmarkWithContent bm, boolean isOnline) {
        if (bm == null || !getBookmarks().isEmpty()) {
            return false;
        }
        bookmarks.add(bm);
        return true;
    }

    @Override
    public void saveBookmarks(boolean isOnline) {
        if (viewer != null && viewer.settingDao != null && bookmarks != null && path != null) {
            viewer.settingDao.saveFileBookmarks(path, false, bookmarks);
        }
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    /** 网页没有文字位置上的章节 */
    @Override
    public ArrayList<BookmarkWithContent> getChapters() {
        return new ArrayList<BookmarkWithContent>();
    }

    @Override
    public void setChapters(ArrayList<BookmarkWithContent> chapters) {
        throw new UnsupportedOperationException("html pages have no text chapters");
    }

    @Override
    public void saveChapters() {
        throw new UnsupportedOperationException("html pages have no text chapters");
    }
}
