/*
 * Shows images one per page, from a folder or an archive, with the position being the image's
 * index in the sorted list. open fills the list and picks the start index from the selected inner
 * name or a bookmark; setCurPos, page turns and gotoPercent all clamp to that list, reset the view
 * and notify the viewer. Zoom and offsets live here and are read by the static render, which draws
 * the current image. Bookmarks are loaded lazily and saved under the path fixed at open, so they
 * stay with the book while the current image changes.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.KJPicFile;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 图片文档: 一个文件夹中的图片, 按文件名排序; 一页为一张图片. 格式名为 "DIR", 完整路径为
 * 文件夹加图片文件名. 漫画压缩包(CBR, CBZ)中的图片也一样, 格式名为压缩包的格式, 显示时解压到缓存.
 * 缩放和移动保存在文档中, 由平台的绘制器按它们画出当前图片.
 */
public class PicDocument implements IDocument {

    /** 平台提供的图片绘制器 */
    public interface Render {
        /**
         * Draws the current image using the document's zoom and offsets.
         */
        void draw(IDisplay display, PicDocument doc, Rect physicalBound, Rect logicalBound);
    }

    /**
     * Extensions recognised as images, compared ignoring case.
     */
    private static final String[] IMAGE_FORMATS = { "JPG", "JPEG", "PNG", "GIF", "BMP", "WEBP" };
    /**
     * Static, so one render serves every picture document; draw does nothing until it is set.
     */
    private static Render render;

    protected final KJViewer viewer;
    private final KJViewerToolPool toolPool;
    /**
     * Images in display order, each identified by its innerFilePath.
     */
    private final ArrayList<InnerFileInfo> files = new ArrayList<InnerFileInfo>();
    private String dirPath;
    private String formatName = "DIR";
    /** 压缩包中解压出的当前图片: 序号和缓存路径 */
    private int extractedIndex = -1;
    private String extractedPath;
    /** 打开时的完整路径: 打开时按它建立阅读记录, 书签经这条记录按书保存 */
    private String openPath;
    /**
     * -1 when closed; otherwise within 0 .. files.size()-1.
     */
    private int index = -1;
    private boolean opened = false;
    private float zoomScale = 1.0f;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Null until first loaded, and reset to null by close.
     */
    private List<BookmarkWithContent> bookmarks;

    public PicDocument(KJViewer viewer) {
        this.viewer = viewer;
        // Each document owns its tool pool.
        this.toolPool = new KJViewerToolPool(viewer);
    }

    public static void setRender(Render r) {
        render = r;
    }

    public static boolean isImageFormat(String ext) {
        // A null or empty extension is not an image.
        if (ext == null) {
            return false;
        }
        for (String f : IMAGE_FORMATS) {
            if (f.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * path 为文件夹(可带图片文件名)或一张图片; 打开它所在文件夹的全部图片
     */
    @Override
    public boolean open(String path, Bookmark bm) {
        // Clears any earlier content first, so a failed open leaves the document closed and empty.
        close();
        // The URL gives the outer file and, optionally, the image to select inside it.
        KJFileUrl url = path == null ? null : KJFileUrl.parse(path);
        if (url == null || url.filePath == null) {
            return false;
        }
        File f = new File(url.filePath);
        String selected = url.innerFilePath;
        File dir = f;
        String ext = FileInfo.getFileExeName(f.getName());
        // A file whose extension the factory opens as a composite file is read as an archive;
        // anything else is treated as a folder or a single image.
        CompositeFileInfo archive = f.isFile() ? KJFileFactory.createCompositeFile(ext) : null;
        if (archive != null) {
            // 压缩包中的图片, 已按路径排序
            if (archive.open(f.getAbsolutePath()) && archive.getInnerFiles() != null) {
                files.addAll(archive.getInnerFiles());
            }
            archive.close();
            // Locale.US keeps the upper-casing independent of the device language.
            formatName = ext.toUpperCase(Locale.US);
        } else {
            // A single image opens its parent folder with that image selected.
            if (!f.isDirectory()) {
                dir = f.getParentFile();
                selected = f.getName();
            }
            if (dir == null || !dir.isDirectory()) {
                return false;
            }
            String[] names = dir.list();
            if (names == null) {
                return false;
            }
            // Names are sorted ignoring case, so a.jpg, B.jpg and c.jpg keep that order.
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                // Only regular files with an image extension are pages.
                if (isImageFormat(FileInfo.getFileExeName(name)) && new File(dir, name).isFile()) {
                    files.add(new InnerFileInfo(name, name, (short) 0, true));
                }
            }
        }
        // With no image the open fails.
        if (files.isEmpty()) {
            return false;
        }
        // For an archive this is the archive file itself, for a folder the folder.
        dirPath = dir.getAbsolutePath();
        index = 0;
        // A selected name wins over the bookmark; a name not found leaves index 0 and the bookmark
        // unused.
        if (selected != null) {
            for (int i = 0; i < files.size(); i++) {
                if (selected.equals(files.get(i).innerFilePath)) {
                    index = i;
                    break;
                }
            }
        } else if (bm != null) {
            // The bookmark position is an image index, clamped: 25 with 10 images gives 9, a
            // negative one gives 0.
            index = (int) Math.max(0, Math.min(bm.txtPos, files.size() - 1));
        }
        opened = true;
        // Fixed at open as the key for loading and saving bookmarks.
        openPath = getFullPath();
        return true;
    }

    @Override
    public void close() {
        // Resets to the same state as a new document; the view reset keeps the zoom when the
        // setting asks for it.
        files.clear();
        opened = false;
        index = -1;
        formatName = "DIR";
        extractedIndex = -1;
        bookmarks = null;
        resetView();
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public int getDocType() {
        return DOC_TYPE_PIC;
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String getFullPath() {
        InnerFileInfo cur = getCurOpenInnerFile();
        // Folder or archive path joined with the current image name; just that path when no image
        // is current.
        return cur == null ? dirPath : KJFileUrl.makePath(dirPath, cur.innerFilePath);
    }

    @Override
    public String getRealPath() {
        return dirPath;
    }

    /** 当前图片文件的路径 */
    public String getCurrentImagePath() {
        InnerFileInfo cur = getCurOpenInnerFile();
        // Folder images are read directly from disk; null when nothing is current.
        if (cur == null || "DIR".equals(formatName)) {
            return cur == null ? null : new File(dirPath, cur.innerFilePath).getAbsolutePath();
        }
        // Archive images are extracted once per index and the path cached until the index changes.
        if (extractedIndex != index) {
            // 压缩包中的图片由 KJFileFactory 解压到缓存后打开
            IKJFile file = KJFileFactory.openFile(KJFileUrl.parse(getFullPath()));
            // Null when the factory does not return a picture file.
            extractedPath = file instanceof KJPicFile ? ((KJPicFile) file).getFilePath() : null;
            extractedIndex = index;
        }
        return extractedPath;
    }

    @Override
    public boolean isNetFile() {
        return false;
    }

    @Override
    public boolean isCompositeFile() {
        // Always composite, so the viewer's entry-switching commands stay enabled and end-of-file
        // page turns fall back to them.
        return true;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        // Returns a copy, so callers cannot change the page list.
        return new ArrayList<InnerFileInfo>(files);
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return index;
    }

    @Override
    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        switch (cmdId) {
        case 121:
            return nextPage();
        case 122:
            return prevPage();
        default:
            return false;
        }
    }

    // 缩放和移动

    public float getZoomScale() {
        return zoomScale;
    }

    /** 缩放比例限制在 0.1 到 10 之间 */
    public void setZoomScale(float scale) {
        // Clamped to 0.1 .. 10: 20 becomes 10 and 0.05 becomes 0.1. Repaints without updating
        // reading info.
        zoomScale = Math.max(0.1f, Math.min(scale, 10f));
        if (viewer != null) {
            viewer.refresh(false, null);
        }
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void scrollBy(int dx, int dy) {
        // Offsets are not bounded and no repaint is requested here.
        offsetX += dx;
        offsetY += dy;
    }

    private void resetView() {
        offsetX = 0;
        offsetY = 0;
        // Offsets always reset; zoom returns to 1 unless the picture setting keeps the last zoom
        // (or when there is no viewer).
        if (viewer == null || !viewer.setting.picSetting.keepLastZoomScale) {
            zoomScale = 1.0f;
        }
    }

    // 位置: 图片的序号

    @Override
    public long getCurPos() {
        // A closed document reports position 0.
        return Math.max(0, index);
    }

    @Override
    public void setCurPos(long pos) {
        // Ignored while empty, so index stays -1 after close.
        if (files.isEmpty()) {
            return;
        }
        // Clamped into the list, then the view is reset and the viewer told the page changed.
        index = (int) Math.max(0, Math.min(pos, files.size() - 1));
        resetView();
        if (viewer != null) {
            viewer.onPageChanged(this);
        }
    }

    @Override
    public float getPercent() {
        // Counts the shown image as read: image 5 of 10 (index 4) gives 50, the first gives 10,
        // and only an empty list gives 0.
        return files.isEmpty() ? 0 : (index + 1) * 100f / files.size();
    }

    @Override
    public void gotoPercent(float percent) {
        // Rounds to the nearest index: 50% of 10 images gives 0.5*9+0.5 = 5.0, so index 5; 100%
        // gives 9. Empty lists are ignored by setCurPos.
        setCurPos((long) (Math.max(0, Math.min(percent, 100f)) / 100f * (files.size() - 1) + 0.5f));
    }

    @Override
    public boolean nextPage() {
        // False on the last image, and also when empty (index -1 >= -1).
        if (isEndOfFile()) {
            return false;
        }
        setCurPos(index + 1);
        return true;
    }

    @Override
    public boolean prevPage() {
        if (isBeginOfFile()) {
            return false;
        }
        setCurPos(index - 1);
        return true;
    }

    public boolean isBeginOfFile() {
        return index <= 0;
    }

    public boolean isEndOfFile() {
        // With one image the document is at both its beginning and its end.
        return index >= files.size() - 1;
    }

    @Override
    public void relayout() {
        // Images have no layout; only zoom and offsets reset.
        resetView();
    }

    @Override
    public void draw(IDisplay display, Rect physicalBound, Rect logicalBound) {
        if (render != null && opened) {
            render.draw(display, this, physicalBound, logicalBound);
        }
    }

    /** 图片不自动滚屏 */
    @Override
    public void startScroll() {
        // Asks the viewer to stop scrolling instead of starting.
        if (viewer != null) {
            viewer.setAutoScrollMode(false);
        }
    }

    @Override
    public boolean scrollStep() {
        // One step is one image, and it returns false on the last one.
        return nextPage();
    }

    // 书签: 位置为图片序号

    @Override
    public BookmarkWithContent getBookmark() {
        InnerFileInfo cur = getCurOpenInnerFile();
        if (cur == null) {
            return null;
        }
        // The position stored is the image index, with its name as content and chapter name.
        BookmarkWithContent bm = new BookmarkWithContent(index, getPercent(), cur.innerFilePath);
        bm.mChapterIndex = index;
        bm.mChapterName = cur.innerFilePath;
        bm.mTime = System.currentTimeMillis();
        return bm;
    }

    @Override
    public List<BookmarkWithContent> getBookmarks() {
        // Loaded once from the dao under openPath and cached; an empty list stands in when there
        // is no dao, no open path or nothing stored.
        if (bookmarks == null) {
            List<BookmarkWithContent> list = null;
            if (viewer != null && viewer.settingDao != null && dirPath != null) {
                // The second argument is false here, whatever the online flag passed to the other
                // bookmark methods.
                list = viewer.settingDao.loadFileBookmarks(openPath, false);
            }
            bookmarks = list == null ? new ArrayList<BookmarkWithContent>() : list;
        }
        return bookmarks;
    }

    @Override
    public boolean addBookmark(BookmarkWithContent bm, boolean isOnline) {
        if (bm == null) {
            return false;
        }
        List<BookmarkWithContent> list = getBookmarks();
        for (BookmarkWithContent b : list) {
            // At most one bookmark per image; a duplicate returns false. Additions stay in memory
            // until saveBookmarks.
            if (b.txtPos == bm.txtPos) {
                return false;
            }
        }
        list.add(bm);
        return true;
    }

    @Override
    public void saveBookmarks(boolean isOnline) {
        // Writes only when the list was loaded or changed in this session.
        if (viewer != null && viewer.settingDao != null && bookmarks != null) {
            viewer.settingDao.saveFileBookmarks(openPath, false, bookmarks);
        }
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    /** 图片文档的章节就是各张图片 */
    @Override
    public ArrayList<BookmarkWithContent> getChapters() {
        ArrayList<BookmarkWithContent> list = new ArrayList<BookmarkWithContent>();
        for (int i = 0; i < files.size(); i++) {
            // Each image is a chapter, with percent computed as in getPercent.
            BookmarkWithContent bm = new BookmarkWithContent(i, (i + 1) * 100f / files.size(), files.get(i).innerFilePath);
            bm.mChapterIndex = i;
            bm.mChapterName = files.get(i).innerFilePath;
            list.add(bm);
        }
        return list;
    }

    /** 章节由图片决定, 不能设置 */
    @Override
    public void setChapters(ArrayList<BookmarkWithContent> chapters) {
        // Chapters cannot be replaced or saved, since they always follow the images.
        throw new UnsupportedOperationException("picture chapters are the images");
    }

    @Override
    public void saveChapters() {
        throw new UnsupportedOperationException("picture chapters are the images");
    }
}
