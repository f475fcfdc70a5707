/*
 * Shows either one chapter list for a store book or three tabs over the open book. The store-book
 * mode is chosen by IP_BOOK in the Bundle; otherwise the tabs cover ApplicationInfo.doc's contents
 * (chosen by format), its bookmarks and its annotations. Picking an item only records it in fields
 * and finishes. setResult then reads those fields in a fixed order to pick the return code and
 * extras. Chapter pages report a pick through OnChapterListener.onFinish, while bookmark and
 * annotation picks call finish directly and so go through the bookmark branch.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewLocalChapterPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.OnChapterListener;
import com.torsaza.framework.os.android.ui.page.chapterpage.ThridReaderChapterPage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前打开的书(ApplicationInfo.doc)的目录, 书签和批注.
 * 返回码: 0 取消; 小于 100(-1) 选中了章节, OP_CHOOSE 为章节(文本书另带 OP_CHAPTERS);
 * 101 书签列表有改动或选中了书签/批注, OP_BOOKMARS 为全部书签, OP_CHOOSE 为要跳到的位置.
 * 书页的目录(IP_BOOK 为书页给的书)只列这本书的章节, 选中时返回 RESULT_OK, IP_BOOK 换上了这一章.
 */
public class ChapterAcitvity extends BaseActivity implements OnChapterListener {
    public static final String INPUT_PARAM_OFFLINE = "isOffLine";
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    public static final String OUTPUT_PARAM_CHAPTERS = "OP_CHAPTERS";
    public static final String OUTPUT_PARAM_BOOKMARKS = "OP_BOOKMARS";
    /** 书页的书, JSCatch 给的 {"dt":[书]} (ChargeCenter.openBookVolume) */
    public static final String INPUT_PARAM_BOOK = "IP_BOOK";
    /** 书签改动或选中书签/批注时的返回码 */
    public static final int RESULT_BOOKMARKS = 101;

    /**
     * Stays null in store-book mode.
     */
    private IDocument doc;
    private FrameLayout pagePanel;
    private TextView[] tabs;
    private View[] pages;

    private NewChapterPage chapterPage;
    private ThridReaderChapterPage thirdPage;
    private InnerFileInfo selInnerFile;
    /**
     * Set only by onFinish; it decides whether setResult takes the chapter branch.
     */
    private boolean chapterChosen = false;
    /**
     * Only set in store-book mode; the chosen chapter is written into its dt entry in place.
     */
    private JsonObject book;

    /**
     * A working copy of the doc's bookmarks; deletions stay here until setResult writes or returns
     * them.
     */
    private ArrayList<BookmarkWithContent> bookmarks;
    private boolean bookmarksChanged = false;
    private BookmarkWithContent selBookmark;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Store-book mode returns before ApplicationInfo.doc is checked, so it works with no book
        // open. The page uses the first element of the "dt" array.
        if (savedInstanceState.containsKey(INPUT_PARAM_BOOK)) {
            book = JsonParser.parseString(savedInstanceState.getString(INPUT_PARAM_BOOK)).getAsJsonObject();
            setTitle(R.string.chapter_dlg_title);
            setContentView(createBookPage(book.getAsJsonArray("dt").get(0).getAsJsonObject()));
            return;
        }
        doc = ApplicationInfo.doc;
        if (doc == null || !doc.isOpen()) {
            ToastHelper.show(this, "没有打开的书籍");
            // Finishing with nothing chosen makes setResult return RESULT_CANCELED.
            finish();
            return;
        }
        setTitle(R.string.chapter_dlg_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (44 * getResources().getDisplayMetrics().density)));
        pagePanel = new FrameLayout(this);
        root.addView(pagePanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        boolean offLine = savedInstanceState.getBoolean(INPUT_PARAM_OFFLINE, false);
        String[] names = {"目录", "书签", "批注"};
        // All three tabs are built at once, so the chapter list starts loading even while another
        // tab is shown.
        pages = new View[]{createChapterPage(offLine), createBookmarkPage(), createAnnotationPage()};
        tabs = new TextView[names.length];
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(index);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tabs[i] = tab;
        }
        setContentView(root);
        showPage(0);
    }

    private void showPage(int index) {
        pagePanel.removeAllViews();
        pagePanel.addView(pages[index], new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? 0xff3584e4 : 0xff666666);
        }
    }

    private boolean isFormat(String fmt) {
        // Case-insensitive, so "kot" and "KOT" match alike.
        return fmt.equalsIgnoreCase(doc.getFormatName());
    }

    private View createChapterPage(boolean offLine) {
        if (isFormat("KOT") && doc instanceof TextDocument) {
            IKJTextFile tf = ((TextDocument) doc).getITextFile();
            if (tf instanceof KJTextFileKot) {
                OnlineResource res = ((KJTextFileKot) tf).getOnlineResource();
                // The current chapter as a one-based number, never below 1: index -1 or 0 gives 1,
                // index 4 gives 5.
                int cur = Math.max(1, doc.getCurOpenInnerFileIndex() + 1);
                if (res.cprs == 3) {
                    // 第三方书: 先设第三方信息, setInputParam 时才加载目录
                    thirdPage = new ThridReaderChapterPage(this);
                    thirdPage.setInputWOParam(res.cprs, res.woid, res.cwoid, res.cwochid, res.heid);
                    thirdPage.setOnChapeterListener(this);
                    thirdPage.setInputParam(res.id, cur, res.getItemCount(), res.name, null);
                    return thirdPage;
                }
                chapterPage = new NewChapterPage(this);
                chapterPage.setOnChapeterListener(this);
                // Offline only adds a notice; the chapter list is still set up the same way.
                if (offLine) {
                    ToastHelper.show(this, "当前没有网络, 只能阅读已下载的章节");
                }
                chapterPage.setInputParam(res.id, cur, res.getItemCount(), res.name);
                return chapterPage;
            }
        }
        // Composite files and EPUB list their inner files or chapters instead of a chapter page.
        if (doc.isCompositeFile() || isFormat("EPUB")) {
            return createInnerFileList();
        }
        NewLocalChapterPage local = new NewLocalChapterPage(this);
        local.setOnChapeterListener(this);
        // The second argument is true when the document cannot build chapters itself; the paths go
        // through String.valueOf, so a null path becomes "null".
        local.setInputParam(doc.getChapters(), !doc.canBuildChapters(), doc.getCurPos(),
                String.valueOf(doc.getRealPath()), String.valueOf(doc.getFullPath()));
        chapterPage = local;
        return local;
    }

    // 书页的书的目录, 如阅读时的目录标出免费、收费、已购买; 选中的章节由书页去读(收费的在那里提示购买)
    private View createBookPage(final JsonObject dt) {
        chapterPage = new NewChapterPage(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // With a header row, positions after it shift down by one: header present and
                // click 3 gives volList index 2. Position 0 and lists without a header are left as
                // they are.
                int c = listView.getRefreshableView().getHeaderViewsCount();
                i = c > 0 && i > 0 ? i - 1 : i;
                // Clicks that JSCatch.isJustClick reports are ignored, as are positions past the
                // loaded volumes.
                if (!JSCatch.isJustClick() && i < volList.size()) {
                    NBSBookVolume vol = volList.get(i);
                    dt.addProperty("vid", vol.id);
                    dt.addProperty("vn", vol.name);
                    // oid is one-based, so a volume with index 0 is written as 1; isc is
                    // purchaseType minus one.
                    dt.addProperty("oid", vol.index + 1);
                    dt.addProperty("isc", vol.purchaseType - 1);
                    // onFinish sets chapterChosen, so setResult returns RESULT_OK with the updated
                    // book.
                    onFinish();
                }
            }
        };
        // The list opens at the book's current oid, with vct as the chapter count.
        chapterPage.setInputParam(dt.get("bid").getAsString(), dt.get("oid").getAsInt(), dt.get("vct").getAsInt(),
                dt.get("bn").getAsString());
        return chapterPage;
    }

    // 复合文件(CHM, EPUB, 压缩包)的内部文件或章节
    private View createInnerFileList() {
        final List<InnerFileInfo> files = new ArrayList<InnerFileInfo>();
        if (isFormat("EPUB")) {
            // EPUB 的位置高位(10^10 以上)为章节号, 返回的 innerFilePath 即章节号
            List<BookmarkWithContent> chapters = doc.getChapters();
            if (chapters != null) {
                for (BookmarkWithContent bm : chapters) {
                    // Dividing by 10^10 keeps the chapter number: txtPos 30000000005 gives "3".
                    files.add(new InnerFileInfo(bm.content, Long.toString(bm.txtPos / 10000000000L), (short) 0, true));
                }
            }
        } else if (doc.getInnerFiles() != null) {
            files.addAll(doc.getInnerFiles());
        }
        List<String> titles = new ArrayList<String>();
        for (InnerFileInfo f : files) {
            // Falls back to the inner path when a file has no title.
            titles.add(f.title != null ? f.title : f.innerFilePath);
        }
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        InnerFileInfo cur = doc.getCurOpenInnerFile();
        if (cur != null) {
            for (int i = 0; i < files.size(); i++) {
                // Selects the entry matching the open file; if several match, the last one wins.
                if (cur.innerFilePath != null && cur.innerFilePath.equals(files.get(i).innerFilePath)) {
                    lv.setSelection(i);
                }
            }
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With selInnerFile set, setResult returns RESULT_OK with the file under
                // OP_CHOOSE.
                selInnerFile = files.get(position);
                onFinish();
            }
        });
        return lv;
    }

    private View createBookmarkPage() {
        bookmarks = new ArrayList<BookmarkWithContent>();
        List<BookmarkWithContent> docBms = doc.getBookmarks();
        if (docBms != null) {
            // Copied so the doc's own list stays as it is until setResult decides what to do with
            // the edits.
            bookmarks.addAll(docBms);
        }
        final ListView lv = new ListView(this);
        // 每个书签显示章节名和书签处的文字
        final ArrayAdapter<BookmarkWithContent> adapter = new ArrayAdapter<BookmarkWithContent>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, bookmarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                BookmarkWithContent bm = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(bm.mChapterName);
                ((TextView) v.findViewById(android.R.id.text2)).setText(bm.content);
                return v;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selBookmark = bookmarks.get(position);
                // Calls finish rather than onFinish, so setResult returns RESULT_BOOKMARKS with
                // the pick.
                finish();
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                UIFactory.showConfirmDlg(ChapterAcitvity.this, 0, "删除这个书签?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removes by the position captured at the long press, then refreshes the
                        // list.
                        bookmarks.remove(position);
                        bookmarksChanged = true;
                        adapter.notifyDataSetChanged();
                    }
                }, null);
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
        return lv;
    }

    private View createAnnotationPage() {
        final List<Annotation> annos = new ArrayList<Annotation>();
        if (doc instanceof TextDocument) {
            Annotations all = ((TextDocument) doc).getAnnotations();
            if (all != null) {
                for (Annotation a : all) {
                    annos.add(a);
                }
            }
        }
        List<String> texts = new ArrayList<String>();
        for (Annotation a : annos) {
            texts.add(a.desc);
        }
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Annotation a = annos.get(position);
                // An annotation pick becomes a bookmark at the start of its range and returns
                // through the bookmark branch like a bookmark pick.
                selBookmark = new BookmarkWithContent(a.range.begin, 0f, a.desc);
                finish();
            }
        });
        return lv;
    }

    @Override
    public void onFinish() {
        chapterChosen = true;
        finish();
    }

    @Override
    protected int setResult(Bundle param) {
        if (chapterChosen) {
            // A chapter pick skips the bookmark branch below, so deletions are written into the
            // doc's list and saved here.
            if (bookmarksChanged) {
                // 选中章节的返回码不带书签, 删过的书签在这里存下
                List<BookmarkWithContent> docBms = doc.getBookmarks();
                docBms.clear();
                docBms.addAll(bookmarks);
                doc.saveBookmarks(doc.isNetFile());
            }
            // Store-book mode takes precedence: the edited book goes back under IP_BOOK.
            if (book != null) {
                param.putString(INPUT_PARAM_BOOK, book.toString());
                return RESULT_OK;
            }
            if (selInnerFile != null) {
                param.putSerializable(OUTPUT_PARAM_CHOOSE, selInnerFile);
                return RESULT_OK;
            }
            // A third-party chapter page supplies its own code and extras.
            if (thirdPage != null) {
                return thirdPage.setResult(param);
            }
            if (chapterPage != null) {
                int ret = chapterPage.setResult(param);
                // For a local page on a document that builds its own chapters, the chapter list
                // goes back as bytes under OP_CHAPTERS.
                if (ret != RESULT_CANCELED && chapterPage instanceof NewLocalChapterPage && doc.canBuildChapters()
                        && doc.getChapters() != null) {
                    param.putByteArray(OUTPUT_PARAM_CHAPTERS, BookmarkWithContent.write(doc.getChapters()));
                }
                return ret;
            }
        }
        // Reached when no chapter was chosen, or a chapter was chosen but no branch above applied.
        // The whole working bookmark list is returned with any pick.
        if (selBookmark != null || bookmarksChanged) {
            param.putSerializable(OUTPUT_PARAM_BOOKMARKS, bookmarks);
            if (selBookmark != null) {
                param.putSerializable(OUTPUT_PARAM_CHOOSE, selBookmark);
            }
            return RESULT_BOOKMARKS;
        }
        // Nothing picked and nothing deleted.
        return RESULT_CANCELED;
    }

    @Override
    protected void onDestroy() {
        // Lets the third-party chapter page release what it holds before the activity goes away.
        if (thirdPage != null) {
            thirdPage.onDestroy();
        }
        super.onDestroy();
    }
}
