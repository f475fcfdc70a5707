/*
 * Browses folders and archives in a BookList and reports chosen files to an
 * OnFileListEventListener. curPathInfo holds the current folder, or the archive file while one is
 * open, and curArchive is non-null only in that second case. Each move sets these two and calls
 * fill, which rebuilds the rows and then tells the listener of the folder change. navStack records
 * the folder and first row before each step down, so goUp can return to the same spot; with no
 * entry it falls back to the parent folder. An opened archive stays open until the list leaves it
 * or is detached from its window.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.PathFileInfo;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * A file browser list. It shows the folders of the current folder and the files whose upper-case
 * extension is a key of the filter (the value is the file's icon). A click on a folder opens it,
 * on an archive (RAR/CBR) lists the files inside it, and on any other file reports it to the
 * listener; the first row ".." goes back up. Sort modes: 1 name, 2 size ascending, 3 date
 * (newest first), 4 size descending; folders always come first.
 */
public class FileList extends FrameLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * onFolderChange follows every fill. onFileClick gets a plain path, or, for an entry inside an
     * archive, the path KJFileUrl.makePath builds from the archive and the entry.
     */
    public interface OnFileListEventListener {
        void onFileClick(FileList fileList, String path);

        void onFolderChange(FileList fileList, String path);

        void onLongPress(FileList fileList, FileInfo fileInfo, View fileItem);
    }

    /**
     * Values of sortMode as passed to init and refresh; any other value sorts by name.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_DATE = 3;
    public static final int SORT_BY_SIZE_DESC = 4;

    /**
     * Only the title of the up row; clicks recognise that row by its null tag.
     */
    private static final String PARENT_DIR = "..";

    private final BookList bookList;

    /**
     * The key "DIR" gives the folder icon; a missing or 0 value falls back to a built-in icon.
     */
    private HashMap<String, Integer> filter = new HashMap<String, Integer>();

    private int sortMode = SORT_BY_NAME;

    private OnFileListEventListener listener;

    /**
     * While an archive is open, this is a PathFileInfo of the archive file itself.
     */
    private PathFileInfo curPathInfo;

    /** 当前打开的压缩包，浏览普通目录时为 null */
    private CompositeFileInfo curArchive;

    /** 进入下级之前的位置：路径和第一行的序号 */
    private final Stack<Object[]> navStack = new Stack<Object[]>();

    /**
     * The list stays invisible until showBookList. Clicks are taken from the refreshable list
     * wrapper, long clicks from the inner ListView.
     */
    public FileList(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookList = new BookList(context);
        addView(bookList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bookList.setVisibility(View.INVISIBLE);
        bookList.getListView().setOnItemClickListener(this);
        ((ListView) bookList.getListView().getRefreshableView()).setOnItemLongClickListener(this);
    }

    /**
     * Sets the filter (upper-case extension to icon), the sort mode and the listener, and opens
     * dir.
     */
    public void init(String dir, HashMap<String, Integer> filter, int sortMode,
                     OnFileListEventListener listener) {
        // A null filter becomes an empty map, so only folders are listed and no archive can be
        // opened.
        this.filter = filter != null ? filter : new HashMap<String, Integer>();
        this.sortMode = sortMode;
        this.listener = listener;
        // Old back-steps would lead into the previous tree, so they are dropped.
        navStack.clear();
        gotoFolder(dir);
    }

    public BookList getBookList() {
        return bookList;
    }

    public PathFileInfo getCurPathInfo() {
        return curPathInfo;
    }

    public Serializable getFilter() {
        return filter;
    }

    public int getSortMode() {
        return sortMode;
    }

    public void showBookList() {
        bookList.setVisibility(View.VISIBLE);
    }

    public void clearNavStack() {
        navStack.clear();
    }

    /**
     * Opens the folder at path (or the archive at path). A path that is neither leaves the list
     * where it is.
     */
    public void gotoFolder(String path) {
        if (path == null) {
            return;
        }
        File f = new File(path);
        // A folder closes any open archive before it becomes current.
        if (f.isDirectory()) {
            closeArchive();
            curPathInfo = new PathFileInfo(f);
            fill(0);
        } else if (f.isFile() && isArchive(f.getName())) {
            openArchive(f);
        }
    }

    public void refresh() {
        if (curPathInfo != null) {
            // Refilling at the current first row keeps the scroll position, for example after a
            // sort change.
            int first = bookList.getSelectionItem();
            fill(first);
        }
    }

    public void refresh(int sortMode) {
        this.sortMode = sortMode;
        refresh();
    }

    public void setSelectionItem(int index) {
        bookList.setSelectionItem(index);
    }

    public void startLayoutAnimation(int resId) {
        bookList.startLayoutAnimation(resId);
    }

    /**
     * Starts the system's image picker; its result comes back to the activity with requestCode.
     */
    public static void showImageSelector(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isArchive(String name) {
        String ext = FileInfo.getFileExeName(name);
        // The factory gets the extension as found, while the filter is checked in upper case.
        return ext != null && KJFileFactory.isCompositeFile(ext)
                && filter.containsKey(ext.toUpperCase(Locale.US));
    }

    private boolean openArchive(File f) {
        CompositeFileInfo archive = KJFileFactory.createCompositeFile(
                FileInfo.getFileExeName(f.getName()));
        // The new archive is opened before the old one is closed, so a failed open leaves the
        // current archive and rows untouched.
        if (archive == null || !archive.open(f.getAbsolutePath())) {
            return false;
        }
        closeArchive();
        curArchive = archive;
        curPathInfo = new PathFileInfo(f);
        fill(0);
        return true;
    }

    private void closeArchive() {
        if (curArchive != null) {
            curArchive.close();
            curArchive = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A current path that is a file means an archive was being browsed; its handle was closed
        // on detach, so it is reopened here, and curArchive stays null if that fails.
        if (curArchive == null && curPathInfo != null && curPathInfo.curPath.isFile()) {
            CompositeFileInfo archive = KJFileFactory.createCompositeFile(
                    FileInfo.getFileExeName(curPathInfo.curPath.getName()));
            if (archive != null && archive.open(curPathInfo.curPath.getAbsolutePath())) {
                curArchive = archive;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the archive handle while the view is off screen.
        closeArchive();
        super.onDetachedFromWindow();
    }

    private boolean hasParent() {
        // Only a root path has no parent; inside an archive the parent is the folder that holds
        // it.
        return curPathInfo != null && curPathInfo.curPath.getParentFile() != null;
    }

    /**
     * Rebuilds the rows of the current folder or archive and scrolls to the row first.
     */
    private void fill(int first) {
        ListDataModel model = new ListDataModel();
        if (hasParent()) {
            // The up row has a null tag and takes the folder icon through getIcon(null).
            ListItem up = new ListItem(null, PARENT_DIR, getIcon(null), null, false, 0, null);
            model.add(up);
        }
        if (curArchive != null) {
            List<InnerFileInfo> inner = curArchive.getInnerFiles();
            if (inner != null) {
                for (InnerFileInfo fi : inner) {
                    String ext = FileInfo.getFileExeName(fi.innerFilePath);
                    // Entries without a title show the file name of their path inside the archive.
                    String title = fi.title != null ? fi.title : FileInfo.getFileName(fi.innerFilePath);
                    model.add(new ListItem(null, title, getIcon(ext), null, false, 0, fi));
                }
            }
        } else {
            for (FileInfo fi : listFolder(curPathInfo.curPath)) {
                String ext = fi.isFile ? FileInfo.getFileExeName(fi.fileOrDir) : null;
                String detail = fi.isFile ? formatSize(fi.size) : null;
                String demo = fi.isFile ? formatDate(fi.lastModified) : null;
                // Files show their date, their icon by extension and their size; folders show only
                // their name and the folder icon.
                model.add(new ListItem(demo, fi.fileOrDir, getIcon(ext), detail, false, 0, fi));
            }
        }
        // The new model replaces the old rows before the scroll, so first indexes the new rows.
        bookList.clearAll();
        bookList.initDataModel(model);
        bookList.fill(BookList.FileExplorerSytle);
        bookList.invalidateDataSet();
        bookList.setSelectionItem(first);
        // Reported after every fill, including refreshes and archive opens.
        if (listener != null) {
            listener.onFolderChange(this, curPathInfo.curPath.getAbsolutePath());
        }
    }

    /**
     * The visible entries of dir: folders, and files whose extension is in the filter, in the
     * current sort order.
     */
    List<FileInfo> listFolder(File dir) {
        List<FileInfo> dirs = new ArrayList<FileInfo>();
        List<FileInfo> files = new ArrayList<FileInfo>();
        // listFiles gives null for an unreadable folder, which is then listed as empty.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                // Names starting with "." are hidden.
                if (c.getName().startsWith(".")) {
                    continue;
                }
                if (c.isDirectory()) {
                    dirs.add(new FileInfo(c));
                } else {
                    String ext = FileInfo.getFileExeName(c.getName());
                    // Example: with the filter key "TXT", both a.txt and B.TXT are listed.
                    if (ext != null && filter.containsKey(ext.toUpperCase(Locale.US))) {
                        files.add(new FileInfo(c));
                    }
                }
            }
        }
        final Comparator<FileInfo> byName = new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return a.fileOrDir.compareToIgnoreCase(b.fileOrDir);
            }
        };
        Comparator<FileInfo> order;
        switch (sortMode) {
            case SORT_BY_SIZE:
            case SORT_BY_SIZE_DESC:
                // sign 1 gives ascending size and -1 descending, and equal sizes fall back to name
                // order; files of 2 KB and 1 KB list as 1 KB then 2 KB in mode 2, and the other
                // way round in mode 4.
                final int sign = sortMode == SORT_BY_SIZE ? 1 : -1;
                order = new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo a, FileInfo b) {
                        int r = a.size < b.size ? -1 : (a.size > b.size ? 1 : 0);
                        return r != 0 ? sign * r : byName.compare(a, b);
                    }
                };
                break;
            case SORT_BY_DATE:
                order = new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo a, FileInfo b) {
                        // Newer files come first; equal times fall back to name order.
                        int r = a.lastModified > b.lastModified ? -1
                                : (a.lastModified < b.lastModified ? 1 : 0);
                        return r != 0 ? r : byName.compare(a, b);
                    }
                };
                break;
            default:
                order = byName;
                break;
        }
        // Folders follow date order only in date mode and are sorted by name in every other mode;
        // the files are then appended after them.
        Collections.sort(dirs, sortMode == SORT_BY_DATE ? order : byName);
        Collections.sort(files, order);
        dirs.addAll(files);
        return dirs;
    }

    private Drawable getIcon(String ext) {
        Integer res = null;
        if (ext != null) {
            res = filter.get(ext.toUpperCase(Locale.US));
        } else {
            res = filter.get("DIR");
        }
        // A missing or 0 id falls back to the built-in folder icon or text-file icon.
        if (res == null || res == 0) {
            res = ext == null ? R.drawable.expander_minimized : R.drawable.format_txt;
        }
        return getResources().getDrawable(res);
    }

    private static String formatSize(long size) {
        // Example: 1023 gives "1023B", 1536 gives "1.5KB" and 3145728 gives "3.0MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", size / (1024f * 1024f));
    }

    private static String formatDate(long time) {
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    private ListItem getItem(int position) {
        ListView lv = (ListView) bookList.getListView().getRefreshableView();
        // ListView positions count header rows, so they are subtracted to get the model index;
        // with one header, position 1 is item 0.
        int index = position - lv.getHeaderViewsCount();
        return bookList.getListItem(index);
    }

    private void goUp() {
        // A saved step back is used only if its path is still a folder; otherwise it is dropped
        // and the parent of the current path is used.
        if (!navStack.isEmpty()) {
            Object[] last = navStack.pop();
            String path = (String) last[0];
            File f = new File(path);
            if (f.isDirectory()) {
                closeArchive();
                curPathInfo = new PathFileInfo(f);
                fill((Integer) last[1]);
                return;
            }
        }
        File parent = curPathInfo.curPath.getParentFile();
        if (parent != null) {
            String child = curPathInfo.curPath.getAbsolutePath();
            closeArchive();
            curPathInfo = new PathFileInfo(parent);
            // Inside an archive the parent is the archive's folder, so the loop below selects the
            // archive's own row.
            fill(0);
            // The folder just left is shown on screen.
            for (int i = 0; i < bookList.getListItemCount(); i++) {
                ListItem it = bookList.getListItem(i);
                // Only FileInfo rows are compared, which skips the up row.
                if (it.tag instanceof FileInfo
                        && child.equals(curPathInfo.getAbsolutePath(((FileInfo) it.tag).fileOrDir))) {
                    bookList.setSelectionItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = getItem(position);
        // Clicks on header rows, or made before any folder is set, do nothing.
        if (item == null || curPathInfo == null) {
            return;
        }
        if (item.tag == null) {
            // A null tag marks the up row.
            goUp();
        } else if (item.tag instanceof InnerFileInfo) {
            if (listener != null) {
                // An entry inside the open archive is not opened here; it is handed to the
                // listener as an archive path.
                listener.onFileClick(this, KJFileUrl.makePath(
                        curPathInfo.curPath.getAbsolutePath(),
                        ((InnerFileInfo) item.tag).innerFilePath));
            }
        } else if (item.tag instanceof FileInfo) {
            FileInfo fi = (FileInfo) item.tag;
            String path = curPathInfo.getAbsolutePath(fi.fileOrDir);
            if (!fi.isFile) {
                // The current folder and first row are saved so that goUp can come back to them.
                navStack.push(new Object[]{curPathInfo.curPath.getAbsolutePath(),
                        bookList.getSelectionItem()});
                closeArchive();
                curPathInfo = new PathFileInfo(path);
                fill(0);
            } else if (isArchive(fi.fileOrDir)) {
                String from = curPathInfo.curPath.getAbsolutePath();
                int first = bookList.getSelectionItem();
                // The step is saved only when the archive opened; a file that cannot be opened as
                // an archive is reported like any other file.
                if (openArchive(new File(path))) {
                    navStack.push(new Object[]{from, first});
                } else if (listener != null) {
                    listener.onFileClick(this, path);
                }
            } else if (listener != null) {
                listener.onFileClick(this, path);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = getItem(position);
        if (item != null && item.tag instanceof FileInfo && listener != null) {
            listener.onLongPress(this, (FileInfo) item.tag, view);
            // Returning true consumes the press; the up row and rows that do not hold a FileInfo
            // return false.
            return true;
        }
        return false;
    }
}
