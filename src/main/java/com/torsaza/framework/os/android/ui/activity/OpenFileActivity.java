/*
 * A file picker screen: it lists folders through a FileList and lets the user browse, sort, create
 * folders, and rename or delete entries. It finishes with the chosen file path as its result.
 * Callers build the start bundle with createInputParam, and initContentView reads the same four
 * keys back: filter, sort mode, start folder and open mode. onSaveInstanceState writes those keys
 * again with the folder currently shown. A long press slides an inline rename/delete menu into the
 * pressed row; dispatchTouchEvent and onBackward close it, and the chosen action runs only after
 * the close animation ends.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.model.file.PathFileInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.animation.animator.WidthEvaluator;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;

import java.util.HashMap;

public final class OpenFileActivity extends BaseActivity implements View.OnClickListener, FileList.OnFileListEventListener {
    public static final int FILE_TYPE = 1;// 图书格式
    public static final int WEBSITE_TYPE = 2;// 网站
    /**
     * Open modes read by getFileFormatFilter: FONT_MODE narrows the filter to TTF, and any other
     * value takes the default branch.
     */
    public static final int FILE_MODE = 0x01;
    public static final int FONT_MODE = 0x02;
    public static final String OUTPUT_PARAM_PATH = "OP_OPEN_FILE_PATH";// 输出参数->选中的物理路径
    public static final String OUTPUT_PARAM_REFRESH = "OP_REFRESH";// 输出参数->查看Import过?
    private static final String INPUT_PARAM_FILTER = "IP_FILTER";// 输入参数->指定过滤的文件
    private static final String INPUT_PARAM_SORT_MODE = "IP_SORT_MODE";// 输入参数->打开的排序模式
    /**
     * Static, so it is shared by every instance in the process. initContentView and each sort
     * command overwrite it, and the two-argument createInputParam reads it, so the last sort order
     * chosen carries into the next launch.
     */
    private static int SORT_MODE = 1;
    private static final String INPUT_PARAM_PATH = "IP_OPEN_PATH";// 输入参数->打开的初始路径
    private static final String INPUT_PARAM_OPEN_MODE = "IP_OPEN_MODE";// 输入参数->打开文件模式
    /**
     * format and icons are parallel arrays: icons[i] is the drawable for format[i]. Both hold 23
     * entries and must keep the same order; for example, index 5 is "ZIP" in one and format_zip in
     * the other.
     */
    private static final String[] format = {"TXT", "LOG", "UMD", "KEB", "CHM", "ZIP", "RAR", "PDB", "HTM", "HTML",
            "XHTML", "FB2", "EPUB", "WEBSITE", "BMP", "JPG", "JPEG", "PNG", "GIF", "DIR", "CBZ", "CBR", "PDF"};
    private static final int[] icons = {R.drawable.format_txt, R.drawable.format_txt,
            R.drawable.format_umd, R.drawable.format_txt, R.drawable.format_html, R.drawable.format_zip,
            R.drawable.format_rar, R.drawable.format_html, R.drawable.format_html, R.drawable.format_html,
            R.drawable.format_html, R.drawable.format_epub, R.drawable.format_epub, R.drawable.format_html,
            R.drawable.format_pic, R.drawable.format_pic, R.drawable.format_pic, R.drawable.format_pic, R.drawable.format_pic,
            R.drawable.format_pic, R.drawable.format_zip, R.drawable.format_zip,R.drawable.format_pdf};
    /**
     * Replaced from the start bundle in initContentView and written back in onSaveInstanceState.
     */
    private int openMode = FILE_MODE;
    private TextView tipView;
    private FileList fileList;
    /**
     * Stays null unless onFileClick or the image browser result sets it; setResult turns a
     * non-null value into RESULT_OK.
     */
    private String selOpenFile;
    /**
     * Buttons of the row context menu, looked up once and reused. Their tag holds the FileInfo of
     * the row that was long-pressed last.
     */
    private Button btnRename, btnDelete;
    /**
     * Carries the absolute path from onFileOperationCmd to onCreateDialog, because showDialog
     * passes only an id.
     */
    private String tmpParam;
    /**
     * Set from the result of request 132 (import) and reported to the caller as
     * OUTPUT_PARAM_REFRESH.
     */
    private boolean imported = false;
    /**
     * Delays onClick handling by 300 ms.
     */
    private Handler handler = new Handler();

    /**
     * FONT_MODE yields only TTF. Any other mode yields each entry of format that
     * KJFileFactory.isKJFile accepts or a plugin opens while its switch (plugin settings) is on,
     * keyed by the upper-case extension.
     */
    public static HashMap<String, Integer> getFileFormatFilter(int openMode) {
        HashMap<String, Integer> filter = new HashMap<String, Integer>();
        switch (openMode) {

            case FONT_MODE:
                String[] formats = new String[]{"TTF"};
                for (int i = 0; i < formats.length; i++) {
                    // TTF reuses the html drawable as its icon.
                    filter.put(formats[i], R.drawable.format_html);
                }
                break;

            default:
                boolean pdfOn = ApplicationInfo.setting.pluginSetting.pdfIsEnable;
                for (int i = 0; i < format.length; i++) {
                    if (KJFileFactory.isKJFile(format[i]) || (pdfOn && PluginUtil.isPluginFormat(format[i]))) {
                        // Uses the same index i into icons, which is why the two arrays must stay
                        // aligned.
                        filter.put(format[i], icons[i]);
                    }
                }
                break;
        }
        return filter;
    }

    /**
     * Uses the current static SORT_MODE and always FILE_MODE.
     */
    public static Bundle createInputParam(String initPath, HashMap<String, Integer> filter) {
        return createInputParam(initPath, SORT_MODE, filter, FILE_MODE);
    }

    public static Bundle createInputParam(String initPath, int sortMode,
                                          HashMap<String, Integer> filter, int openMode) {
        Bundle param = new Bundle();
        // The HashMap is stored as a Serializable and cast back to HashMap<String, Integer> in
        // initContentView.
        param.putSerializable(INPUT_PARAM_FILTER, filter);
        param.putInt(INPUT_PARAM_SORT_MODE, sortMode);
        param.putString(INPUT_PARAM_PATH, initPath);
        param.putInt(INPUT_PARAM_OPEN_MODE, openMode);
        return param;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes nothing unless the list exists and has a current folder. A recreated activity
        // then depends on whatever else the bundle holds.
        if (outState != null) {
            if (fileList != null) {
                if (fileList.getCurPathInfo() != null) {
                    outState.putSerializable(INPUT_PARAM_FILTER, fileList.getFilter());
                    outState.putInt(INPUT_PARAM_SORT_MODE, fileList.getSortMode());
                    // Saves the folder being viewed rather than the original start path, so
                    // recreation reopens where the user was.
                    outState.putString(INPUT_PARAM_PATH, fileList.getCurPathInfo().curPath
                            .getAbsolutePath());
                    outState.putInt(INPUT_PARAM_OPEN_MODE, openMode);
                }
            }
        }
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);

        // Reads the keys written by createInputParam or onSaveInstanceState. The bundle must not
        // be null here, since it is dereferenced directly.
        final HashMap<String, Integer> filter = (HashMap<String, Integer>) savedInstanceState
                .getSerializable(INPUT_PARAM_FILTER);
        final int sortMode = savedInstanceState.getInt(INPUT_PARAM_SORT_MODE);
        final String initDir = savedInstanceState.getString(INPUT_PARAM_PATH);
        // Updating the static value makes later two-argument createInputParam calls reuse this
        // order.
        SORT_MODE = sortMode;
        this.openMode = savedInstanceState.getInt(INPUT_PARAM_OPEN_MODE);

        LayoutInflater infl = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vw = infl.inflate(R.layout.activity_open_file, null, false);
        this.setContentView(vw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tipView = (TextView) vw.findViewById(R.id.tip);
        fileList = (FileList) vw.findViewById(R.id.file_list);
        fileList.showBookList();
        tipView.setVisibility(View.VISIBLE);

        // This local Handler shadows the field. fileList.init runs 100 ms later, after
        // initContentView has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fileList.init(initDir, filter, sortMode, OpenFileActivity.this);
            }
        }, 100);

        // This runs before the delayed init above, so it sees FileList's state from before init.
        // When that state is null, no refresh happens.
        PathFileInfo curPathInfo = fileList.getCurPathInfo();
        if (curPathInfo!=null) {
            // Both sides are lower-cased so the bookshelf prefix match ignores case.
            String curPath = curPathInfo.curPath.getAbsolutePath().toLowerCase();
            String libDir = StorageService.getBookShelfDir();
            if (libDir != null && curPath.startsWith(libDir.toLowerCase())) {
                fileList.refresh();
            }
        }
    }

    @Override
    public void intialActionBar() {

        ActionBarPopMenuImage actionImageBar = getActionImageBar(0, R.drawable.icon_menu);
        // The which index from the dropdown selects from items, so the array order is the menu
        // order.
        actionImageBar.setDropdownListScaleWidth(3);

        final int[] items = {R.string.open_file_dlg_menu_item_create_dir,
                R.string.open_file_dlg_menu_item_open_image_browser, R.string.TBI_Import,
                R.string.bookshelf_page_order_by_name, R.string.bookshelf_page_order_by_date,
                R.string.bookshelf_page_order_by_size, R.string.bookshelf_page_order_by_size2};
        actionImageBar.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dropdown is closed before the command runs.
                dialog.dismiss();
                onMenuCmd(items[which], null);
            }
        });

        // The second button offers jumps to storage and bookshelf folders, dispatched through
        // onMenuCmd like the first.
        ActionBarPopMenuImage actionImageGoto = getActionImageBar(1, R.drawable.icon_tiao_zhuang);
        actionImageGoto.setDropdownListScaleWidth(3.2f);
        actionImageGoto.setDropdownListGravity(1);

        final int[] menuGoto = {R.string.recent_page_open_sdcard, R.string.recent_page_open_bookshelf,
                R.string.recent_page_mx_bookshelf, R.string.recent_page_qq_bookshelf,
                R.string.recent_page_ireader_bookshelf, R.string.recent_page_anyview_bookshelf};
        actionImageGoto.setItems(menuGoto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onMenuCmd(menuGoto[which], null);
            }
        });
    }

    @Override
    public void onFolderChange(FileList fileList, String path) {
        tipView.setText(path);
    }

    @Override
    public void onFileClick(FileList fileList, String bookPath) {
        // Records the path through StorageService, keeps it for setResult, and closes the screen.
        StorageService.writeBookPath(this, bookPath);
        this.selOpenFile = bookPath;
        this.finish();
    }

    @Override
    protected int setResult(Bundle param) {
        // Example: the user backs out without choosing, so selOpenFile is null and the result is
        // RESULT_CANCELED. OUTPUT_PARAM_REFRESH is still written, so the caller learns about an
        // import either way.
        int ret = RESULT_CANCELED;
        if (this.selOpenFile != null) {
            param.putString(OUTPUT_PARAM_PATH, this.selOpenFile);
            ret = RESULT_OK;
        }

        param.putBoolean(OUTPUT_PARAM_REFRESH, this.imported);

        return ret;
    }

    @Override
    protected void onBackward() {
        // Back first closes an open row menu; only a second back leaves the screen.
        if (this.isItemContextMenuShown())
            this.hideItemContextMenu(null);
        else
            super.onBackward();
    }

    @Override
    public void onClick(final View v) {
        // Every click runs 300 ms later. Delete and rename first animate the row menu closed, then
        // act in the dismiss callback using the FileInfo stored in the button tag.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (v == btnDelete) {
                    hideItemContextMenu(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {

                            FileInfo fi = (FileInfo) v.getTag();
                            // fi.isFile picks the remove-file command for files and delete-dir for
                            // folders.
                            if (fi != null)
                                onMenuCmd(fi.isFile ? R.string.open_file_dlg_menu_item_remove_file
                                        : R.string.open_file_dlg_menu_item_delete_dir, fi);
                        }
                    });
                } else if (v == btnRename) {
                    hideItemContextMenu(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            onMenuCmd(R.string.open_file_dlg_menu_item_rename_file,
                                    (FileInfo) v.getTag());
                        }
                    });
                } else {
                    // Any other view passes its id as a command id, and onMenuCmd ignores ids it
                    // does not match.
                    onMenuCmd(v.getId(), null);
                }
            }
        }, 300);
    }

    /**
     * Single dispatcher for menu items, buttons and file operations. fi is used only by the
     * delete, remove and rename commands.
     */
    private void onMenuCmd(final int id, FileInfo fi) {

        if (id == R.string.common_check_keb) {
            Bundle param = CheckFileActivity.createInputParam(this.fileList.getCurPathInfo().curPath
                    .getAbsolutePath());
            Intent intent = new Intent(this, CheckFileActivity.class);
            if (intent != null) {
                if (param != null)
                    intent.putExtras(param);
                startActivity(intent);
            }
        } else if (id == R.string.TBI_Import) {
            this.onImport();
        } else if (id == R.string.recent_page_open_sdcard) {
            try {
                // clearNavStack runs before gotoFolder, so back navigation starts fresh at the new
                // folder. Any Error or Exception from the jump is caught and ignored without a
                // message.
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(Environment.getExternalStorageDirectory()
                        .getAbsolutePath());
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            } catch (Error e) {

            } catch (Exception e) {

            }
        } else if (id == R.string.recent_page_open_bookshelf) {
            try {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(StorageService.getBookShelfDir());
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            } catch (Error e) {

            } catch (Exception e) {

            }
        } else if (id == R.string.recent_page_ireader_bookshelf) {
            // Jumps to a fixed folder under external storage when getSDCardDir resolves it; when
            // it returns null, the choice does nothing.
            String libDir = StorageService.getSDCardDir("/iReader/books");
            if (libDir != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(libDir);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_panda_bookshelf) {
            String libDir = StorageService.getSDCardDir("/91PandaReader");
            if (libDir != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(libDir);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_qq_bookshelf) {
            String libDir = StorageService.getSDCardDir("/QQReader/Download/Books");
            if (libDir != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(libDir);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_mx_bookshelf) {
            String libDir = StorageService.getSDCardDir("/墨香搜书/Books");
            if (libDir != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(libDir);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_anyview_bookshelf) {
            String libDir = StorageService.getSDCardDir("/Anyview/Books");
            if (libDir != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(libDir);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.bookshelf_page_order_by_name) {
            // Sort codes: name is 1, size is 2, date is 3 and the second size item is 4. Each code
            // is stored in SORT_MODE and passed to refresh, so the menu order does not match the
            // numeric order.
            this.fileList.clearNavStack();
            SORT_MODE = 1;
            this.fileList.refresh(1);
        } else if (id == R.string.bookshelf_page_order_by_date) {
            this.fileList.clearNavStack();
            SORT_MODE = 3;
            this.fileList.refresh(3);
        } else if (id == R.string.bookshelf_page_order_by_size) {
            this.fileList.clearNavStack();
            SORT_MODE = 2;
            this.fileList.refresh(2);
        } else if (id == R.string.bookshelf_page_order_by_size2) {
            this.fileList.clearNavStack();
            SORT_MODE = 4;
            this.fileList.refresh(4);
        } else if (id == R.string.open_file_dlg_menu_item_open_image_browser) {
            // The command id is passed on, and onActivityResult matches it as the request code.
            FileList.showImageSelector(this, id);
        } else if (id == R.string.open_file_dlg_menu_item_create_dir) {// 新建book文件夹
            // showDialog calls onCreateDialog with this id, which builds the dialog through
            // createDirDlg.
            showDialog(id);
        } else if (id == R.string.open_file_dlg_menu_item_delete_dir ||
                id == R.string.open_file_dlg_menu_item_remove_file ||
                id == R.string.open_file_dlg_menu_item_rename_file) {
            // fi comes from the context menu button tag set in showItemContextMenu.
            onFileOperationCmd(fi, id);
        } else if (id == R.string.common_back) {
            finish();
        }
    }

    private void onFileOperationCmd(FileInfo fi, int cmdId) {

        PathFileInfo curPathInfo = fileList.getCurPathInfo();
        // Acts only when both the current folder and fi are known and the resolved path exists as
        // a file or a directory; otherwise it does nothing.
        if (curPathInfo != null && fi != null) {
            String path = curPathInfo.getAbsolutePath(fi.fileOrDir);
            if (FileSystem.fileIsExist(path) || FileSystem.dirIsExist(path)) {
                if (cmdId == R.string.open_file_dlg_menu_item_delete_dir) {
                    // Only empty folders are deleted; a non-empty one shows a toast for 1000 ms
                    // instead.
                    if (FileSystem.isEmptyDir(path)) {
                        ListView lv = (ListView) this.fileList.getBookList().getListView().getRefreshableView();
                        // The first visible row is captured before deleting and restored after
                        // refresh, so the list keeps its scroll position. For example, if row 12
                        // was at the top, setSelectionItem(12) returns there.
                        int firstVisableIdx = lv.getFirstVisiblePosition();
                        FileSystem.deleteDir(path);
                        this.fileList.refresh();
                        this.fileList.setSelectionItem(firstVisableIdx);
                    } else {
                        ToastHelper.show(this, R.string.tips_cannot_delete_dir, 1000);
                    }
                } else if (cmdId == R.string.open_file_dlg_menu_item_remove_file) {
                    ListView lv = (ListView) this.fileList.getBookList().getListView().getRefreshableView();
                    int firstVisableIdx = lv.getFirstVisiblePosition();
                    FileSystem.deleteFile(path);
                    this.fileList.refresh();
                    this.fileList.setSelectionItem(firstVisableIdx);
                } else if (cmdId == R.string.open_file_dlg_menu_item_rename_file) {
                    tmpParam = path;
                    // removeDialog discards Android's cached dialog for this id. onCreateDialog
                    // then builds a fresh one for the new tmpParam instead of reusing one showing
                    // an earlier file's name.
                    this.removeDialog(cmdId);
                    this.showDialog(cmdId);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if (id == R.string.open_file_dlg_menu_item_rename_file) {
            dlg = this.createFileRenameDlg(tmpParam);
        } else if (id == R.string.open_file_dlg_menu_item_create_dir) {
            dlg = this.createDirDlg();
        }
        // Ids other than rename and create-dir yield null.
        return dlg;
    }

    private final Dialog createFileRenameDlg(final String curFile) {
        final View viewPath = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_text_entry, null);
        final EditText textEntryView = (EditText) viewPath.findViewById(R.id.text_entry);
        TextView tipView = (TextView) viewPath.findViewById(R.id.tv_tilte);
        // Treated as a folder only if the path currently exists as a directory.
        final boolean isFolder = FileSystem.dirIsExist(curFile);
        String fileName = FileInfo.getFileName(curFile);
        int idx = fileName.lastIndexOf('.');

        tipView.setText(this.getResources()
                .getString(R.string.open_file_dlg_menu_item_rename_file));
        // Example: "notes.txt" gives idx 5, so the field shows "notes" and the extension is added
        // back on confirm. A folder name such as "my.books" is shown whole.
        textEntryView.setText(isFolder ? fileName : ((idx == -1) ? fileName : fileName.substring(0,
                idx)));

        AlertDialog dialog = new AlertDialog(this);
        dialog.setView(viewPath);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed input that is empty renames nothing, but the dialog is still removed.
                String newFileName = textEntryView.getText().toString().trim();
                if (newFileName.length() > 0) {
                    String parent = FileInfo.getFilePath(curFile);

                    String newPath = FileInfo.convertPath(parent, newFileName);
                    if (!isFolder) {
                        // When getFileExeName returns a suffix, it is appended after a dot. With
                        // suffix txt and input "draft", for example, the new name ends in
                        // "draft.txt".
                        String suffix = FileInfo.getFileExeName(curFile);
                        if (suffix != null)
                            newPath = newPath + "." + suffix;
                    }
                    PathFileInfo curPathInfo = fileList.getCurPathInfo();

                    // The list refreshes only when the rename succeeds; a failure gives no
                    // message.
                    boolean r = FileSystem.renameFile(curFile, newPath);
                    if (r) {
                        if (curPathInfo != null) {
                            fileList.refresh();
                        }
                    }
                }
                // The dialog is removed after either button, so the next rename builds a new one.
                OpenFileActivity.this.removeDialog(R.string.open_file_dlg_menu_item_rename_file);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OpenFileActivity.this.removeDialog(R.string.open_file_dlg_menu_item_rename_file);
            }
        });
        return dialog;
    }

    private final Dialog createDirDlg() {
        AlertDialog dlg = null;
        // Returns null when the list has no current folder.
        PathFileInfo curPathInfo = this.fileList.getCurPathInfo();
        if (curPathInfo != null && curPathInfo.curPath != null) {
            final View viewPath = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dlg_text_entry, null);

            TextView tipView = (TextView) viewPath.findViewById(R.id.tv_tilte);
            final EditText textEntryView = (EditText) viewPath.findViewById(R.id.text_entry);
            textEntryView.setHint(R.string.create_dir_dlg_edittext_hint);

            tipView.setText(this.getResources()
                    .getString(R.string.open_file_dlg_menu_item_create_dir));
            dlg = new AlertDialog(this);
            dlg.setView(viewPath);
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = textEntryView.getText().toString();
                    // The current folder is read again at click time, so the new directory goes
                    // into the folder shown then.
                    PathFileInfo curPathInfo = OpenFileActivity.this.fileList.getCurPathInfo();

                    path = path.trim();
                    // && short-circuits: an empty name skips createDir entirely.
                    boolean r = path.length() > 0 && FileSystem.createDir(curPathInfo.getAbsolutePath(path));
                    if (r) {
                        OpenFileActivity.this.fileList.refresh();
                    }
                    OpenFileActivity.this.removeDialog(R.string.open_file_dlg_menu_item_create_dir);
                }
            });
            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OpenFileActivity.this.removeDialog(R.string.open_file_dlg_menu_item_create_dir);
                }
            });
        }
        return dlg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts unless it is RESULT_CANCELED. The value at column index 1 of the first
        // cursor row becomes the selection, and a null data Intent or cursor ends up in the
        // Exception catch.
        if (requestCode == R.string.open_file_dlg_menu_item_open_image_browser) {
            if (resultCode != RESULT_CANCELED) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Cursor c = this.getContentResolver().query(uri, null, null, null, null);
                        try {
                            c.moveToFirst();
                            String name = c.getString(1);
                            this.selOpenFile = name;
                        } finally {
                            // The cursor is closed in finally, even when reading the row throws.
                            c.close();
                        }
                        // Closes the screen only when a value was read from the cursor.
                        if (selOpenFile != null)
                            finish();
                    }
                } catch (Error e) {

                } catch (Exception e) {

                }
            }
        } else if (requestCode == 132) {// 导入请求
            // 132 is the request code used by onImport.
            this.imported = (resultCode != RESULT_CANCELED);
        }
    }

    // 显示文件条目右键菜单
    @Override
    public void onLongPress(FileList fileList, FileInfo fi, View fileItem) {
        showItemContextMenu(fi, fileItem);
    }

    /**
     * One inflated menu, reused and moved between rows. A non-null parent means it is currently
     * attached to a row.
     */
    private ViewGroup mItemContextMenu;

    private void showItemContextMenu(FileInfo fi, View fileItem) {
// 创建右键菜单
        ViewGroup vgFileItem = (ViewGroup) fileItem;
        // Inflated on first use and starts GONE, so isItemContextMenuShown reports false until it
        // is attached.
        if (mItemContextMenu == null) {
            mItemContextMenu = (ViewGroup) getLayoutInflater().inflate(R.layout.ctrl_file_list_item_context_menu, null, false);
            mItemContextMenu.setVisibility(View.GONE);
        }

// 为按钮添加事件处理器
        ViewGroup contextMenu = mItemContextMenu;
        // Buttons are bound once; later calls only change their tags and the delete label.
        if (btnRename == null || btnDelete == null) {
            btnRename = (Button) contextMenu.findViewById(R.id.btn_rename);
            btnDelete = (Button) contextMenu.findViewById(R.id.btn_delete);
            btnRename.setOnClickListener(this);
            btnDelete.setOnClickListener(this);
        }

// 初始化菜单按钮
        btnRename.setTag(fi);
        btnDelete.setTag(fi);
        btnDelete.setText(fi.isFile ? R.string.open_file_dlg_menu_item_remove_file : R.string.open_file_dlg_menu_item_delete_dir);

// 绑定到item视图并显示
        contextMenu.setVisibility(View.VISIBLE);
        // Inserted at index 0 with width 0. The animator then grows the width from the menu's
        // current width to the row's width over 400 ms, with an overshoot tension of 1.15.
        vgFileItem.addView(contextMenu, 0, new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        Animator propertyAnimator = ValueAnimator.ofObject(new WidthEvaluator(contextMenu), new Object[]{contextMenu.getWidth(), vgFileItem.getWidth()});
        propertyAnimator.setInterpolator(new OvershootInterpolator(1.15f));
        propertyAnimator.setDuration(400).start();
    }

    /**
     * Set when a press outside the menu closes it. Every later event is swallowed until the close
     * animation ends and clears it, so the closing tap never reaches the list beneath.
     */
    boolean consumeThisPress = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (isItemContextMenuShown()) {
            Rect rcMenu = new Rect();
            mItemContextMenu.getGlobalVisibleRect(rcMenu);
            // Touches inside the menu's on-screen bounds pass through normally, so its buttons
            // stay clickable.
            if (rcMenu.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return super.dispatchTouchEvent(ev);
            }
        }
        boolean consumed = false;
        // Trace: ACTION_DOWN outside an open menu starts the hide and sets the flag. The following
        // MOVE and UP events hit the second branch and are consumed, and about 250 ms later
        // onAnimationEnd clears the flag.
        if (!consumeThisPress && action == MotionEvent.ACTION_DOWN && isItemContextMenuShown()) {
            this.hideItemContextMenu(null);
            consumeThisPress = true;
            consumed = true;
        } else if (consumeThisPress) {
            consumed = true;
        } else {
            consumed = super.dispatchTouchEvent(ev);
        }

        return consumed;
    }

    private boolean isItemContextMenuShown() {
        // isShown is true only while the view and all its ancestors are visible and it is attached
        // to a window.
        return mItemContextMenu != null && mItemContextMenu.isShown();
    }

    private void hideItemContextMenu(final DialogInterface.OnDismissListener onDismissListener) {
        final ViewGroup contextMenu = mItemContextMenu;
        // When the menu is not attached, nothing happens and the dismiss listener is never called.
        // Delete and rename rely on the menu being open for their action to run.
        if (contextMenu != null && contextMenu.getParent() != null) {
            // Shrinks from the measured width to 0 over 250 ms before the menu is detached.
            Animator pa = ValueAnimator.ofObject(new WidthEvaluator(contextMenu), new Object[]{contextMenu.getMeasuredWidth(), 0});
            pa.setDuration(250).start();
            pa.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Re-checks the parent because the menu may already have been detached when
                    // the animation ends.
                    if (mItemContextMenu != null && mItemContextMenu.getParent() != null) {
                        ((ViewGroup) mItemContextMenu.getParent()).removeView(mItemContextMenu);
                        mItemContextMenu.setVisibility(View.GONE);
                        consumeThisPress = false;
                        // The listener receives null instead of a dialog; the listeners in onClick
                        // ignore the argument.
                        if (onDismissListener != null)
                            onDismissListener.onDismiss(null);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        }
    }

    // 图书导入互传->导入
    public void onImport() {
        // Opens the import screen for the current folder with request code 132, and
        // onActivityResult sets imported from its result.
        Bundle p = ImportBook2Activity.createInputParam(this.fileList.getCurPathInfo().curPath
                .getAbsolutePath());
        Intent intent = new Intent(this, ImportBook2Activity.class);
        if (intent != null) {
            if (p != null)
                intent.putExtras(p);
            this.startActivityForResult(intent, 132);
        }
    }
}
