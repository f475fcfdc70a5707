/*
 * Loads a text file's whole content into a char array, indexes its paragraphs, and lays the text
 * out one page at a time from the viewer's settings. Opening runs openText, then load, then
 * setCurPos, and every page shown except prevPage's passes through showPage, which lays out and
 * notifies the viewer. Forward paging pushes page starts on backStack so prevPage can return
 * exactly; without that history, pageStartBefore lays a page out backwards from a known end.
 * Bookmarks, chapters and annotations come from the viewer's settings DAO on first use and are
 * dropped on close. A character-width cache is reset whenever the font key changes.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.ToolConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文本文档: 按 ViewerSetting 的字体大小, 行距, 页边距和视图大小把文字排成 TextPage/TextLine,
 * 前后翻页, 跳到位置或百分比, 搜索, 以及这本书的书签, 章节和批注.
 * <p>
 * 位置是字符在文本中的序号. 一段文字从段首开始断行, 长段每 SEGMENT 个字强制换行, 所以同一位置
 * 总是落在同一行; 每页都从这样的行首开始, 向前和向后翻页得到的是同一组页.
 */
public class TextDocument implements ITextDocument {
    /** 自动滚屏到了章节末尾, 打开下一章后继续滚屏 */
    public static boolean scrollToNextChapter = false;

    /** 长段落强制换行的长度 */
    static final int SEGMENT = 2048;
    /** 段首缩进使用的全角空格 */
    static final char INDENT_CHAR = '\u3000';
    /** 标题最多的字数, 超过的首段不作为标题 */
    static final int MAX_TITLE_LENGTH = 60;
    /** 行首不能出现的标点, 放不下时挤在上一行末尾 */
    private static final String CLOSING_PUNCT = "，。、！？；：”’）》〉】」』…,.!?;:)]}";

    /**
     * Null only for the instance made by loadText, which calls just openText and closeFiles, and
     * neither of them touches the viewer.
     */
    protected final KJViewer viewer;
    /**
     * Can be null: charWidth then estimates widths from the font size, and draw paints nothing.
     */
    protected ITextDocumentRender render;
    protected final KJViewerToolPool toolPool;

    /**
     * Handle opened by openText and released by closeFiles; when compositeFiles is null,
     * inner-file queries are answered by this file.
     */
    protected IKJTextFile textFile;
    /** 压缩包中的文件列表, 不是压缩包时为 null */
    protected ArrayList<InnerFileInfo> compositeFiles;
    /**
     * Index into compositeFiles of the open inner file, or -1; it is only read while
     * compositeFiles is non-null.
     */
    protected int innerFileIndex = -1;
    protected String fullPath;
    protected String realPath;
    /**
     * Upper-cased extension set by openText; the value KOT turns on title detection in load and
     * the net-file paths.
     */
    protected String formatName = "TXT";
    protected boolean opened = false;

    /**
     * The whole document; every position in this class is an index into this array.
     */
    protected char[] text = new char[0];
    /** 各段的起始位置(升序), 第一个为 0 */
    protected int[] paraStarts = { 0 };
    /** 第一个非空白字符的位置 */
    protected int contentBegin = 0;
    /** 标题段 [titleBegin, titleEnd), 没有标题时 titleBegin 为 -1 */
    protected int titleBegin = -1;
    protected int titleEnd = -1;

    /**
     * Null means no page has been laid out yet; getPage then builds the first page while the
     * document is open.
     */
    protected TextPage page;
    /** 向后翻页时经过的页首, 向前翻页时先取回 */
    private final ArrayList<Integer> backStack = new ArrayList<Integer>();

    /**
     * The same object is also stored in page.selection so the render sees it; setSelection keeps
     * the two in step.
     */
    private TextRange selection;
    private boolean readingFlag = false;
    private List<BookmarkWithContent> bookmarks;
    private ArrayList<BookmarkWithContent> chapters;
    private Annotations annotations;

    /** 字符宽度缓存, fontKey 改变时清空 */
    private final int[] widthCache = new int[65536];
    /**
     * Null forces the next prepareFont to clear the width cache; relayout uses this to re-measure.
     */
    private String fontKey = null;

    public TextDocument(KJViewer viewer, ITextDocumentRender render) {
        this.viewer = viewer;
        this.render = render;
        this.toolPool = new KJViewerToolPool(viewer);
    }

    // ------------------------------------------------------------------
    // 打开和关闭
    // ------------------------------------------------------------------

    /**
     * 打开文件: 复合文件打开其中的内部文件, KOT 按完整路径打开对应章节. bm 为 null 时从头开始.
     */
    @Override
    public boolean open(String path, Bookmark bm) {
        // Closing first discards the previous book's pages, history, bookmarks and file handle, so
        // a failed open leaves the document closed rather than half old.
        close();
        String content = openText(path);
        if (content == null) {
            // openText may have stored textFile before failing, so the handle is released here.
            closeFiles();
            return false;
        }
        load(content);
        opened = true;
        // Lays out and shows the page whose first line contains the bookmark position; a null
        // bookmark starts at position 0.
        setCurPos(bm == null ? 0 : bm.txtPos);
        return true;
    }

    /**
     * 读出文件的全部文字(不排版), 失败时返回 null
     */
    public static String loadText(String path) {
        // A throwaway instance with no viewer or render, which is enough because openText only
        // reads the file.
        TextDocument d = new TextDocument(null, null);
        try {
            return d.openText(path);
        } finally {
            // Runs whether or not reading succeeded, so the handle opened by openText is always
            // released.
            d.closeFiles();
        }
    }

    /**
     * 打开文件并取出文字, 同时设置路径和格式; 失败时返回 null. 压缩包打开其中的内嵌文件(路径|内嵌路径),
     * 线上书打开其中的章节(书.kot|章节序号).
     */
    private String openText(String path) {
        // A null, unparsable or invalid path returns null before any file is opened.
        KJFileUrl url = path == null ? null : KJFileUrl.parse(path);
        if (url == null || !url.isValid()) {
            return null;
        }
        String filePath = url.getRealFilePath2();
        String ext = FileInfo.getFileExeName(filePath);
        // Upper-casing lets the later comparisons with KOT and the composite check ignore case; a
        // missing extension becomes an empty string.
        ext = ext == null ? "" : ext.toUpperCase();
        String content = null;
        try {
            IKJFile file = KJFileFactory.openFile(url);
            // A handle that is not a text file is closed at once and the open is rejected.
            if (!(file instanceof IKJTextFile)) {
                if (file != null) {
                    file.close();
                }
                return null;
            }
            textFile = (IKJTextFile) file;
            long len = textFile.getLength();
            // Reads the whole file in one call; the length is capped at Integer.MAX_VALUE because
            // getText takes an int, and a length of zero or below gives empty text.
            content = len <= 0 ? "" : textFile.getText(0, (int) Math.min(len, Integer.MAX_VALUE));
            // The extension must name a composite format and the URL must also point inside the
            // archive; otherwise no file list is recorded.
            if (KJFileFactory.isCompositeFile(ext) && url.isCompositeFile()) {
                // 压缩包: 记下其中的文件列表, 用来打开前后的文件
                CompositeFileInfo composite = KJFileFactory.createCompositeFile(ext);
                if (composite != null && composite.open(filePath)) {
                    List<InnerFileInfo> list = composite.getInnerFiles();
                    // Copied into a new list, and a null list becomes empty, so a non-null
                    // compositeFiles always marks the archive case.
                    compositeFiles = list == null ? new ArrayList<InnerFileInfo>() : new ArrayList<InnerFileInfo>(list);
                    innerFileIndex = composite.indexOfInnerFile(url.innerFilePath);
                    composite.close();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or listing makes the whole open fail; open then calls
            // closeFiles to release a handle that was already stored.
            e.printStackTrace();
            content = null;
        }
        // The path and format fields change only on success, and load reads formatName afterwards,
        // so the order openText then load matters.
        if (content != null) {
            fullPath = path;
            realPath = filePath;
            formatName = ext;
        }
        return content;
    }

    /** 建立段落索引和标题 */
    protected void load(String content) {
        text = content.toCharArray();
        // One paragraph per newline plus one. For "ab\ncd\n" count is 3 and paraStarts becomes {0,
        // 3, 6}; the last paragraph is empty and starts at text.length.
        int count = 1;
        for (char c : text) {
            if (c == '\n') {
                count++;
            }
        }
        int[] starts = new int[count];
        int n = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n' && i + 1 <= text.length && n < count) {
                starts[n++] = i + 1;
            }
        }
        paraStarts = starts;
        contentBegin = 0;
        // contentBegin skips leading blanks; it decides which page counts as the first page, and
        // positions before it are moved to 0 by setCurPos.
        while (contentBegin < text.length && isBlank(text[contentBegin])) {
            contentBegin++;
        }
        titleBegin = -1;
        titleEnd = -1;
        // 线上书的章节以第一段为标题
        if ("KOT".equals(formatName) && contentBegin < text.length) {
            int end = paragraphEnd(contentBegin);
            if (end - contentBegin <= MAX_TITLE_LENGTH) {
                titleBegin = contentBegin;
                titleEnd = end;
            }
        }
        // Old page starts, selection and page refer to the previous text, so they are reset.
        backStack.clear();
        selection = null;
        page = null;
    }

    @Override
    public void close() {
        closeFiles();
        opened = false;
        text = new char[0];
        paraStarts = new int[] { 0 };
        page = null;
        backStack.clear();
        selection = null;
        // Cached book data is dropped so the next book loads its own from the DAO.
        bookmarks = null;
        chapters = null;
        annotations = null;
    }

    private void closeFiles() {
        // Errors from closing are printed and ignored; the fields below are cleared in every case.
        try {
            if (textFile != null) {
                textFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        textFile = null;
        compositeFiles = null;
        innerFileIndex = -1;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    // ------------------------------------------------------------------
    // 属性
    // ------------------------------------------------------------------

    @Override
    public int getDocType() {
        return DOC_TYPE_TEXT;
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String getRealPath() {
        return realPath;
    }

    @Override
    public IKJTextFile getITextFile() {
        return textFile;
    }

    public KJViewer getViewer() {
        return viewer;
    }

    /** [begin, end) 的文字 */
    public String getText(long begin, long end) {
        int b = (int) Math.max(0, Math.min(begin, text.length));
        int e = (int) Math.max(b, Math.min(end, text.length));
        return new String(text, b, e - b);
    }

    @Override
    public boolean isNetFile() {
        return "KOT".equals(formatName);
    }

    @Override
    public boolean isCompositeFile() {
        // True either when openText recorded an archive listing or when the text file itself
        // reports inner files.
        return compositeFiles != null || (textFile != null && textFile.isCompositeFile());
    }

    private OnlineResource getOnlineResource() {
        return textFile instanceof KJTextFileKot ? ((KJTextFileKot) textFile).getOnlineResource() : null;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        // Returns a new list on every call, so callers can change it without touching
        // compositeFiles.
        ArrayList<InnerFileInfo> list = new ArrayList<InnerFileInfo>();
        if (compositeFiles != null) {
            list.addAll(compositeFiles);
        } else if (textFile != null && textFile.isCompositeFile()) {
            List<InnerFileInfo> files = textFile.getInnerFiles();
            if (files != null) {
                list.addAll(files);
            }
        }
        return list;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        if (compositeFiles != null) {
            return innerFileIndex;
        }
        return textFile != null ? textFile.getCurOpenInnerFileIndex() : -1;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        if (compositeFiles != null) {
            return innerFileIndex >= 0 && innerFileIndex < compositeFiles.size() ? compositeFiles.get(innerFileIndex) : null;
        }
        return textFile != null ? textFile.getCurOpenInnerFile() : null;
    }

    /** 打开下一个内部文件(章节) */
    public void openNextInnerFile() {
        // With no inner file open the index is -1, so this asks for index 0; openPrevInnerFile
        // would ask for -2, which openInnerFile rejects.
        openInnerFile(getCurOpenInnerFileIndex() + 1);
    }

    /** 打开上一个内部文件(章节) */
    public void openPrevInnerFile() {
        openInnerFile(getCurOpenInnerFileIndex() - 1);
    }

    /**
     * 用阅读器打开序号为 index 的内部文件; 线上书的章节能否阅读由 KJTextFileKot 判断
     */
    private boolean openInnerFile(int index) {
        if (!isCompositeFile() || index < 0) {
            return false;
        }
        List<InnerFileInfo> files = getInnerFiles();
        // Indexes past the end of the list yield null and are rejected.
        InnerFileInfo info = index < files.size() ? files.get(index) : null;
        if (info == null || info.innerFilePath == null) {
            return false;
        }
        // The viewer's current path is set before the asynchronous open is requested.
        viewer.currentFilePath = KJFileUrl.makePath(realPath, info.innerFilePath);
        return viewer.asyncOpenFile(viewer.currentFilePath, null, 109);
    }

    @Override
    public KJViewerToolPool getToolPool() {
        return toolPool;
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        switch (cmdId) {
        case 121: // 下一个内部文件
            // Both commands only act on archive listings; for books whose inner files come from
            // textFile they return false.
            return compositeFiles != null && openInnerFile(innerFileIndex + 1);
        case 122: // 上一个内部文件
            return compositeFiles != null && openInnerFile(innerFileIndex - 1);
        default:
            return false;
        }
    }

    public boolean getReadingFlag() {
        return readingFlag;
    }

    // ------------------------------------------------------------------
    // 排版
    // ------------------------------------------------------------------

    private static boolean isBlank(char c) {
        // Counts the full-width indent and the no-break space as blank, so indented Chinese
        // paragraphs are trimmed like ASCII ones.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == INDENT_CHAR || c == '\u00a0';
    }

    private static boolean isWordChar(char c) {
        // ASCII letters, digits, apostrophe and hyphen; layoutLine keeps runs of these together
        // when word breaking is on.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '\'' || c == '-';
    }

    /** 字符是否按全角宽度显示 */
    static boolean isWide(char c) {
        // Characters from U+2E80 upward and those in U+2000..U+206F are measured at the full font
        // size when there is no render.
        return c >= 0x2e80 || (c >= 0x2000 && c <= 0x206f && c != ' ');
    }

    /** pos 所在段的起始位置 */
    protected int paragraphStart(int pos) {
        // An exact hit means pos is itself a paragraph start. Otherwise the insertion point minus
        // one is the last start below pos: with starts {0, 3, 6} and pos 4, binarySearch gives -3,
        // and -(-3) - 2 = 1 selects 3.
        int i = Arrays.binarySearch(paraStarts, pos);
        if (i >= 0) {
            return paraStarts[i];
        }
        i = -i - 2;
        return i < 0 ? 0 : paraStarts[i];
    }

    /** pos 所在段的结束位置(换行符的位置或文本末尾) */
    protected int paragraphEnd(int pos) {
        // Finds the index of the next paragraph start; the end is one before it, which is the
        // newline, and the last paragraph ends at text.length. With {0, 3, 6}, pos 3 and pos 4
        // both give 5.
        int i = Arrays.binarySearch(paraStarts, pos);
        i = i >= 0 ? i + 1 : -i - 1;
        return i < paraStarts.length ? paraStarts[i] - 1 : text.length;
    }

    /** pos 所在的强制换行段的起点 */
    protected int segmentStart(int pos) {
        int ps = paragraphStart(pos);
        // Segments are counted from the paragraph start in steps of SEGMENT: a paragraph at 100
        // and pos 5000 give 100 + 4900 / 2048 * 2048 = 4196.
        return ps + (pos - ps) / SEGMENT * SEGMENT;
    }

    private void prepareFont(ViewerSetting setting) {
        TextFont font = setting.txtTheme.font;
        // The key covers the font name, size, column gap and bold flag; any change clears cached
        // widths and re-initialises the render's font environment. Row gap is not in the key
        // because it does not affect widths.
        String key = font.name + "|" + font.size + "|" + font.colGap + "|" + font.isBold;
        if (!key.equals(fontKey)) {
            fontKey = key;
            Arrays.fill(widthCache, -1);
            if (render != null) {
                render.iniFontEnv(setting);
            }
        }
    }

    /** 字符宽度(含列间距) */
    protected int charWidth(char c, ViewerSetting setting) {
        int w = widthCache[c];
        if (w < 0) {
            TextFont font = setting.txtTheme.font;
            if (render != null) {
                // Keeps only the low eight bits of the render's width, so cached widths lie in
                // 0..255 before the gap is added.
                w = render.getWidth(c) & 0xff;
            } else {
                // Without a render, wide characters take the full font size and others half of it
                // rounded up: size 15 gives 15 and 8.
                w = isWide(c) ? font.size : (font.size + 1) / 2;
            }
            // Cached widths already include the column gap, so callers add nothing extra.
            w += font.colGap;
            widthCache[c] = w;
        }
        return w;
    }

    private boolean isTitlePos(int pos) {
        // The title range is half-open, so the newline at titleEnd is not treated as title text.
        return titleBegin >= 0 && pos >= titleBegin && pos < titleEnd;
    }

    /**
     * 从行首 start 排一行. start 为段首时去掉段首空白并缩进两个字.
     */
    protected TextLine layoutLine(int start, int width, ViewerSetting setting) {
        TextTypeset typeset = setting.txtTypeset;
        int paraStart = paragraphStart(start);
        int paraEnd = paragraphEnd(start);
        // A line never crosses a segment boundary or the paragraph end. This is why lineStartOf
        // and pageStartBefore can rebuild any line by laying out forward from segmentStart.
        int segEnd = Math.min(paraEnd, segmentStart(start) + SEGMENT);
        boolean title = isTitlePos(start);
        TextLine line = new TextLine(32);
        line.beginPos = start;
        line.isTitleLine = title;
        int pos = start;
        if (start == paraStart) {
            line.isParagFirstLine = true;
            // At a paragraph start, leading blanks are dropped when zipBlankCount is positive and
            // always for the title.
            if (typeset.zipBlankCount > 0 || title) {
                while (pos < segEnd && isBlank(text[pos])) {
                    pos++;
                }
            }
            // The two indent characters get text position -1, which marks them as not from the
            // text: getPosAt returns -1 over them and word breaking stops at them. Titles and
            // paragraphs with nothing left after trimming get no indent.
            if (typeset.isFirstLineIndent && !title && pos < segEnd) {
                int w = charWidth(INDENT_CHAR, setting);
                line.add(INDENT_CHAR, -1, w);
                line.add(INDENT_CHAR, -1, w);
            }
        }
        // Width already used starts at the indent width, so indented first lines hold two fewer
        // full-width characters.
        int used = 0;
        for (int i = 0; i < line.size; i++) {
            used += line.charWidth[i];
        }
        boolean wrapped = false;
        boolean hasReal = false;
        while (pos < segEnd) {
            char c = text[pos];
            // Carriage returns and other control characters except tab are consumed without adding
            // anything to the line.
            if (c == '\r' || (c < 32 && c != '\t')) {
                pos++;
                continue;
            }
            char shown = c == '\t' ? ' ' : c;
            int w = charWidth(shown, setting);
            // Title characters advance 1.5 times their width, for example 20 becomes 30, while the
            // line still stores the unscaled width.
            int advance = title ? w * 3 / 2 : w;
            // A break happens only after at least one real character, so each line advances even
            // when a single character is wider than the line.
            if (used + advance > width && hasReal) {
                // Closing punctuation that no longer fits is added beyond the width and ends the
                // line, so the next line never starts with it; titles skip this step.
                if (CLOSING_PUNCT.indexOf(c) >= 0 && !title) {
                    // 行首不放标点, 挤在本行末尾
                    line.add(shown, pos, w);
                    pos++;
                } else if (typeset.isWordBreak && isWordChar(c) && isWordChar(line.text[line.size - 1])) {
                    // Walks back over the trailing run of word characters that come from the text,
                    // so k is where the unfinished word starts.
                    int k = line.size - 1;
                    while (k > 0 && line.textPos[k - 1] >= 0 && isWordChar(line.text[k - 1])) {
                        k--;
                    }
                    // 整行都是一个单词时只好在中间断开
                    boolean realBefore = false;
                    // Looks for a real character before the word; indent characters do not count,
                    // so a word that fills the whole line is split instead of moved.
                    for (int j = 0; j < k; j++) {
                        if (line.textPos[j] >= 0) {
                            realBefore = true;
                            break;
                        }
                    }
                    if (realBefore) {
                        // The unfinished word is removed and the next line restarts at its first
                        // character; for example "... hello" followed by "w" moves "hello" to the
                        // next line.
                        pos = (int) line.textPos[k];
                        line.removeLast(line.size - k);
                    }
                }
                wrapped = true;
                break;
            }
            line.add(shown, pos, w);
            used += advance;
            hasReal = true;
            pos++;
        }
        // 段末的换行符属于这一行
        if (!wrapped && pos == paraEnd && pos < text.length) {
            pos++;
        }
        line.endPos = pos;
        // Wrapped, non-title lines are justified by spreading leftover width over the gaps between
        // characters; the last line of a paragraph stays ragged. For width 300, text width 290 and
        // 11 characters, wordGap is 1.0.
        if (wrapped && !title && line.size > 1) {
            line.wordGap = (width - line.textWidth()) / (float) (line.size - 1);
        }
        return line;
    }

    /** 只有空白的段落行(智能回车时不显示) */
    private boolean isBlankLine(TextLine line) {
        // Only first lines of paragraphs qualify, and only when every character from the text is
        // blank.
        if (!line.isParagFirstLine) {
            return false;
        }
        for (int i = 0; i < line.size; i++) {
            if (line.textPos[i] >= 0 && !isBlank(line.text[i])) {
                return false;
            }
        }
        int end = (int) Math.min(line.endPos, text.length);
        // The line must also cover its whole paragraph, ending just after the newline or at the
        // end of the text, so a blank first piece of a longer paragraph is not taken as empty.
        return end >= text.length || end == paragraphEnd((int) line.beginPos) + 1;
    }

    private int lineHeight(TextLine line, ViewerSetting setting) {
        int h = setting.txtTheme.font.getHeight();
        // Title lines are 1.5 times the font height, matching their 1.5 times character advance.
        return line.isTitleLine ? h * 3 / 2 : h;
    }

    private boolean skipLine(TextLine line, ViewerSetting setting) {
        // Smart enter hides blank paragraphs whose line holds at most two characters, which is the
        // case after blank zipping removed them or when only indent is left.
        return setting.txtTypeset.isSmartEnter && isBlankLine(line) && line.size <= 2;
    }

    /**
     * 从行首 start 排一页; limit 大于等于 0 时页面不超过 limit
     */
    protected TextPage layoutPage(int start, int limit) {
        ViewerSetting setting = viewer.setting;
        prepareFont(setting);
        Rect area = setting.getTextArea(false);
        TextFont font = setting.txtTheme.font;
        int lineH = font.getHeight();
        // Capacity is the text area height plus one row gap, the same measure pageStartBefore
        // uses, so pages built forward and backward hold the same lines.
        int cap = area.height() + font.rowGap;
        TextPage p = new TextPage();
        p.beginPos = start;
        p.maxLineWidth = area.width();
        // Line count is based on the normal line height and is at least 1: height 600, gap 10 and
        // line height 30 give 610 / 30 = 20.
        p.maxLineCount = Math.max(1, cap / Math.max(1, lineH));
        // A page that starts at or before the first non-blank character counts as the first page,
        // which is the only page where title lines are marked.
        p.firstPage = start <= contentBegin;
        p.emptyLineEnd = 0;
        p.titleLineEnd = 0;
        int used = 0;
        int pos = start;
        // A non-negative limit stops layout there; prevPage uses this so the previous page ends
        // exactly where the current one began.
        int end = limit >= 0 ? Math.min(limit, text.length) : text.length;
        boolean titleSeen = false;
        while (pos < end) {
            TextLine line = layoutLine(pos, p.maxLineWidth, setting);
            // Stops if a line does not advance, so layout cannot loop forever.
            if (line.endPos <= pos) {
                break;
            }
            // Hidden blank lines consume text but no height.
            if (skipLine(line, setting)) {
                pos = (int) line.endPos;
                continue;
            }
            int h = lineHeight(line, setting);
            // The first line is always placed, even when it is taller than the capacity, so each
            // page holds at least one line.
            if (used + h > cap && !p.lines.isEmpty()) {
                break;
            }
            // On the first page, emptyLineEnd is the index of the first title line and
            // titleLineEnd is one past the latest title line; getPosAt and getSelectionBound use
            // this range to apply title widths.
            if (line.isTitleLine && p.firstPage) {
                if (!titleSeen) {
                    p.emptyLineEnd = p.lines.size();
                    titleSeen = true;
                }
                p.titleLineEnd = p.lines.size() + 1;
            }
            p.lines.add(line);
            used += h;
            pos = (int) line.endPos;
        }
        p.endPos = pos;
        // The last page is the one whose layout reached the end of the text, even when the
        // remaining text is blank.
        p.lastPage = pos >= text.length;
        // Selection and annotations are shared references, so later changes through setSelection
        // or getAnnotations reach the page.
        p.selection = selection;
        p.annotations = annotations;
        return p;
    }

    /** pos 所在行的行首 */
    protected int lineStartOf(long position) {
        // Empty text has no characters to clamp to, so the answer is 0.
        if (text.length == 0) {
            return 0;
        }
        // Positions are clamped to the last character, so positions past the end land on the final
        // line.
        int pos = (int) Math.max(0, Math.min(position, text.length - 1));
        ViewerSetting setting = viewer.setting;
        prepareFont(setting);
        int width = setting.getTextArea(false).width();
        // Line breaks restart at every segment start, so layout runs forward from there until it
        // reaches the line whose end passes pos.
        int s = segmentStart(pos);
        while (true) {
            TextLine line = layoutLine(s, width, setting);
            // A line that does not advance also ends the search, returning its start rather than
            // looping.
            if (line.endPos > pos || line.endPos <= s) {
                return s;
            }
            s = (int) line.endPos;
        }
    }

    /** 文本的结尾: 最后一个非空白字符之后 */
    private int contentEnd() {
        // Trailing blanks are not counted, so text that is all blank ends at contentBegin.
        int e = text.length;
        while (e > contentBegin && isBlank(text[e - 1])) {
            e--;
        }
        return e;
    }

    private void showPage(int start) {
        // Pages laid out here have no limit; only prevPage lays out with one.
        page = layoutPage(start, -1);
        viewer.onPageChanged(this);
    }

    public TextPage getPage() {
        // A document that is not open has no page, so draw and the coordinate methods get null.
        if (page == null && opened) {
            showPage(lineStartOf(0));
        }
        return page;
    }

    @Override
    public long getCurPos() {
        // The current position is the first character of the page, which is what bookmarks and
        // relayout keep.
        return page == null ? 0 : page.beginPos;
    }

    /** 跳到 pos 所在行所在的页(以该行为首行) */
    @Override
    public void setCurPos(long pos) {
        // A jump breaks the forward history, so prevPage must fall back to backward layout.
        backStack.clear();
        // Positions inside the leading blanks move to 0, so the first page shows the text from its
        // very start.
        if (pos < contentBegin) {
            pos = 0;
        }
        showPage(lineStartOf(pos));
    }

    @Override
    public float getPercent() {
        if (page == null || text.length == 0) {
            return 0;
        }
        // The last page always reports 100 even though its start is below the text length.
        if (page.lastPage) {
            return 100f;
        }
        // Percent is the page start over the text length: start 2500 of 10000 gives 25.
        return page.beginPos * 100f / text.length;
    }

    @Override
    public void gotoPercent(float percent) {
        if (percent >= 100f) {
            // 最后一页: 向前排出以结尾为末行的一页
            backStack.clear();
            // A proportional jump to 100 percent would start the page at the final line; laying
            // out backward from the content end fills the last page instead.
            int end = contentEnd();
            int start = pageStartBefore(end);
            showPage(start);
            return;
        }
        // Negative percents become 0; 37.5 percent of 8000 characters is position 3000, which
        // setCurPos moves to its line start.
        setCurPos((long) (Math.max(0, percent) / 100f * text.length));
    }

    public boolean isBeginOfFile() {
        // The page also counts as the first page when the line containing contentBegin starts at
        // or after the page start, which covers pages that begin inside the leading blanks.
        return page == null || page.beginPos <= contentBegin || lineStartOf(contentBegin) >= page.beginPos;
    }

    public boolean isEndOfFile() {
        // The page also counts as the end when only trailing blanks remain after it.
        return page == null || page.lastPage || page.endPos >= contentEnd();
    }

    @Override
    public boolean nextPage() {
        if (page == null) {
            return false;
        }
        // The advert flag is cleared by the first nextPage or prevPage and the same page is
        // redrawn; only the next call actually turns the page.
        if (page.isAdvertPage) {
            // 广告页盖住的是当前这页文字, 翻过广告后显示它
            page.isAdvertPage = false;
            viewer.onPageChanged(this);
            return true;
        }
        if (isEndOfFile()) {
            return false;
        }
        int next = (int) page.endPos;
        // With saveLastLine, the next page starts at this page's last line, so that line is shown
        // again; a page with one line would not advance, so it is excluded.
        if (viewer.setting.txtSetting.saveLastLine && page.lines.size() > 1) {
            next = (int) page.lines.get(page.lines.size() - 1).beginPos;
        }
        // The current start is pushed so prevPage can return to exactly this page.
        backStack.add((int) page.beginPos);
        showPage(next);
        return true;
    }

    @Override
    public boolean prevPage() {
        if (page == null) {
            return false;
        }
        if (page.isAdvertPage) {
            page.isAdvertPage = false;
            viewer.onPageChanged(this);
            return true;
        }
        // A saved start is used only if it lies before the current page; otherwise the history no
        // longer fits and is discarded.
        if (!backStack.isEmpty()) {
            int start = backStack.remove(backStack.size() - 1);
            if (start < page.beginPos) {
                showPage(start);
                return true;
            }
            backStack.clear();
        }
        if (isBeginOfFile()) {
            return false;
        }
        int end = (int) page.beginPos;
        // Mirrors nextPage's overlap: the previous page ends just after this page's first line, so
        // that line appears on both.
        if (viewer.setting.txtSetting.saveLastLine && !page.lines.isEmpty()) {
            // 保留上页最后一行: 上一页以本页的第一行结尾, 向后翻页时回到本页
            end = (int) page.lines.get(0).endPos;
        }
        int start = pageStartBefore(end);
        // The limit keeps the previous page from running past end, even if more lines would fit.
        page = layoutPage(start, end);
        viewer.onPageChanged(this);
        return true;
    }

    /**
     * 以 end 为结尾向前排满一页, 返回这一页的页首
     */
    protected int pageStartBefore(int end) {
        ViewerSetting setting = viewer.setting;
        prepareFont(setting);
        Rect area = setting.getTextArea(false);
        int width = area.width();
        // Capacity uses the same formula as layoutPage so the backward page matches forward
        // layout.
        int cap = area.height() + setting.txtTheme.font.rowGap;
        int used = 0;
        int result = end;
        int cur = end;
        boolean any = false;
        // Walks segments backward. Each segment is laid out forward from its start up to cur,
        // because breaks are only reproducible from there, and its lines are then taken from last
        // to first.
        while (cur > 0) {
            int segStart = segmentStart(cur - 1);
            ArrayList<TextLine> lines = new ArrayList<TextLine>();
            int s = segStart;
            while (s < cur) {
                TextLine line = layoutLine(s, width, setting);
                if (line.endPos <= s) {
                    break;
                }
                lines.add(line);
                s = (int) line.endPos;
            }
            for (int i = lines.size() - 1; i >= 0; i--) {
                TextLine line = lines.get(i);
                // 不显示的空行属于上一页(向后排版时在上一页末尾跳过)
                if (skipLine(line, setting)) {
                    // Hidden blank lines are passed over without using height, just as layoutPage
                    // skips them.
                    continue;
                }
                int h = lineHeight(line, setting);
                // At least one line is kept; otherwise the start of the next line back would
                // overflow. With capacity 610 and lines of 30, twenty lines fit and the
                // twenty-first stops the walk.
                if (used + h > cap && any) {
                    return result;
                }
                used += h;
                any = true;
                result = (int) line.beginPos;
            }
            // Continues with the segment before this one; when the text runs out, everything fits
            // and the page starts at 0.
            cur = segStart;
        }
        // 前面的文字都放得下: 就是第一页
        return 0;
    }

    @Override
    public void relayout() {
        // Clearing the key makes the next layout re-measure widths and re-initialise the render's
        // font.
        fontKey = null;
        if (page != null) {
            long pos = page.beginPos;
            // Re-showing the same start realigns it to a line start under the new metrics, and the
            // back history is cleared.
            setCurPos(pos);
        }
    }

    @Override
    public void draw(IDisplay display, Rect physicalBound, Rect logicalBound) {
        if (page == null) {
            getPage();
        }
        // Without a render nothing is drawn, but the page is still laid out.
        if (render != null && page != null) {
            render.draw(display, this, physicalBound, logicalBound);
        }
    }

    // ------------------------------------------------------------------
    // 自动滚屏
    // ------------------------------------------------------------------

    @Override
    public void startScroll() {
        // Only switches the viewer into auto-scroll mode; each step then arrives through
        // scrollStep.
        viewer.setAutoScrollMode(true);
    }

    /** 自动滚屏到章节末尾时停下(stop 为 true)并清除转到下一章的请求 */
    public void setScrollNextChapterStop(boolean stop) {
        // Passing false leaves the flag unchanged.
        if (stop) {
            scrollToNextChapter = false;
        }
    }

    @Override
    public boolean scrollStep() {
        if (page == null) {
            return false;
        }
        ViewerSetting setting = viewer.setting;
        TextNormalSetting ts = setting.txtSetting;
        ScrollMode sm = ts.settingScrollMode;
        boolean ok = true;
        switch (sm.scrollMode) {
        // Page mode turns whole pages.
        case ScrollMode.SCROLL_PAGE:
            ok = nextPage();
            break;
        case ScrollMode.SCROLL_DROP: {
            // The offset grows by scrollPixels, at least 1, so scrolling never stalls at 0.
            ts.curRowOffset += Math.max(1, sm.scrollPixels);
            // Drop mode turns the page once the offset reaches a full page height: 20 lines of 30
            // need 600 pixels.
            int pageH = page.maxLineCount * setting.txtTheme.font.getHeight();
            if (ts.curRowOffset >= pageH) {
                ts.curRowOffset = 0;
                ok = nextPage();
            }
            break;
        }
        default: {
            ts.curRowOffset += Math.max(1, sm.scrollPixels);
            // Line mode measures the first line, using the title height when it is a title line.
            int lineH = page.lines.isEmpty() ? setting.txtTheme.font.getHeight() : page.lineHeight(0, setting);
            if (ts.curRowOffset >= lineH) {
                // At the end of the file the offset is reset and the step fails, which can trigger
                // the move to the next chapter.
                if (isEndOfFile()) {
                    ts.curRowOffset = 0;
                    ok = false;
                } else {
                    // The leftover offset is kept: 28 plus 5 is 33, which passes 30, so the page
                    // restarts at its second line with offset 3.
                    ts.curRowOffset -= lineH;
                    // 滚过一行: 从第二行开始重新排版
                    int next = page.lines.size() > 1 ? (int) page.lines.get(1).beginPos : (int) page.endPos;
                    // Pages built by line scrolling are not page-aligned, so the forward history
                    // is dropped.
                    backStack.clear();
                    showPage(next);
                }
            }
            break;
        }
        }
        // A failed step in a book with inner files sets the static flag, which stays set for any
        // instance until setScrollNextChapterStop(true) clears it.
        if (!ok && isCompositeFile()) {
            // 章节读完, 打开下一章后继续滚屏
            scrollToNextChapter = true;
        }
        return ok;
    }

    // ------------------------------------------------------------------
    // 坐标, 选择, 搜索
    // ------------------------------------------------------------------

    /** 点 (x, y) 处字符的位置, 不在文字上时返回 -1 */
    public long getPosAt(int x, int y) {
        // Laying out the page on demand lets clicks work before the first draw.
        TextPage p = getPage();
        if (p == null) {
            return -1;
        }
        ViewerSetting setting = viewer.setting;
        Point pt = new Point();
        // Coordinates start at the point calcFirstLinePos puts in pt, and lines are stacked using
        // the page's own line heights.
        p.calcFirstLinePos(pt, setting);
        int top = pt.y;
        for (int i = 0; i < p.lines.size(); i++) {
            int h = p.lineHeight(i, setting);
            if (y >= top && y < top + h) {
                TextLine line = p.lines.get(i);
                float left = pt.x;
                // Title lines are found by the page's title index range, matching how layoutPage
                // recorded them.
                boolean title = p.isFirstPage() && i >= p.emptyLineEnd && i < p.titleLineEnd;
                for (int k = 0; k < line.size; k++) {
                    // Title characters advance 1.5 times their width; others add the justification
                    // gap, so hits follow the justified layout.
                    float adv = title ? line.charWidth[k] * 3 / 2 : line.charWidth[k] + line.wordGap;
                    if (x >= left && x < left + adv) {
                        // Indent characters carry position -1, so clicks on them report no text.
                        return line.textPos[k];
                    }
                    left += adv;
                }
                // A point to the right of the last character is not on text.
                return -1;
            }
            top += h;
        }
        return -1;
    }

    /** 本页纵坐标 y 处的一行(在首行之上为首行, 在末行之下为末行)的开头位置, 朗读从这里读起 */
    public long getLineBeginAt(int y) {
        TextPage p = getPage();
        if (p == null || p.lines.isEmpty()) {
            return getCurPos();
        }
        Point pt = new Point();
        p.calcFirstLinePos(pt, viewer.setting);
        int top = pt.y;
        // The loop stops before the last line, so any y below the page maps to the last line and
        // any y above it maps to the first.
        for (int i = 0; i < p.lines.size() - 1; i++) {
            top += p.lineHeight(i, viewer.setting);
            if (y < top) {
                return p.lines.get(i).beginPos;
            }
        }
        return p.lines.get(p.lines.size() - 1).beginPos;
    }

    /** 选择 (x, y) 处的单词(英文)或文字(中文), 成功时返回 true */
    public boolean selectWordAt(int x, int y) {
        long pos = getPosAt(x, y);
        // Clicks on indent or off text give -1 and are rejected.
        if (pos < 0 || pos >= text.length) {
            return false;
        }
        int b = (int) pos;
        int e = b + 1;
        // English words grow to their full run of word characters; any other character is selected
        // alone.
        if (isWordChar(text[b])) {
            while (b > 0 && isWordChar(text[b - 1])) {
                b--;
            }
            while (e < text.length && isWordChar(text[e])) {
                e++;
            }
        }
        setSelection(new TextRange(b, e));
        return true;
    }

    public TextRange getSelection() {
        return selection;
    }

    public void setSelection(TextRange range) {
        // An empty range is stored as null, so getSelection never returns an empty selection.
        selection = range == null || range.isEmpty() ? null : range;
        if (page != null) {
            page.selection = selection;
        }
    }

    public void clearSelection() {
        setSelection(null);
    }

    public String getSelectedText() {
        // Without a selection the text is empty, never null.
        return selection == null ? "" : getText(selection.begin, selection.end);
    }

    /**
     * 当前页中 range 的外接矩形, 不在本页时返回 null
     */
    public Rect getSelectionBound(TextRange range) {
        TextPage p = getPage();
        if (p == null || range == null) {
            return null;
        }
        ViewerSetting setting = viewer.setting;
        Point pt = new Point();
        p.calcFirstLinePos(pt, setting);
        int top = pt.y;
        Rect r = null;
        // Rectangle heights use the font size, not the line height, so a title's box is not
        // enlarged.
        int fontSize = setting.txtTheme.font.size;
        for (int i = 0; i < p.lines.size(); i++) {
            TextLine line = p.lines.get(i);
            boolean title = p.isFirstPage() && i >= p.emptyLineEnd && i < p.titleLineEnd;
            float left = pt.x;
            for (int k = 0; k < line.size; k++) {
                float adv = title ? line.charWidth[k] * 3 / 2 : line.charWidth[k] + line.wordGap;
                // Characters in the range widen a union rectangle across lines; if none of them is
                // on this page the result stays null.
                if (range.in(line.textPos[k])) {
                    int l = (int) left;
                    // The right edge uses the raw character width without the justification gap.
                    int rr = (int) (left + line.charWidth[k]);
                    if (r == null) {
                        r = new Rect(l, top, rr, top + fontSize);
                    } else {
                        r.left = Math.min(r.left, l);
                        r.right = Math.max(r.right, rr);
                        r.bottom = Math.max(r.bottom, top + fontSize);
                    }
                }
                left += adv;
            }
            top += p.lineHeight(i, setting);
        }
        return r;
    }

    /** 退出选择: 清除选择范围, 回到设置中的默认工具 */
    public void setDefaultTool() {
        clearSelection();
        IKJViewerTool tool = toolPool.findByName(viewer.setting.globSetting.txtDefaultToolName);
        // A missing configured tool, or one that is the selection tool, falls back to the pool's
        // first tool so leaving selection never re-enters selection mode.
        if (tool == null || ToolConstant.TXT_SEL_TOOL.equals(tool.getName())) {
            tool = toolPool.get(0);
        }
        toolPool.setActiveTool(tool);
        viewer.refresh(false, null);
    }

    /**
     * 从 from 开始查找 key(不分大小写), 找到时返回位置, 否则返回 -1
     */
    public long search(String key, long from, boolean forward) {
        // Null, empty keys and empty text find nothing.
        if (key == null || key.length() == 0 || text.length == 0) {
            return -1;
        }
        // Matching lowercases the key once and each text character one at a time, so only
        // one-to-one case mappings match.
        String k = key.toLowerCase();
        int n = k.length();
        // The start is clamped into 0..text.length before either direction runs.
        int start = (int) Math.max(0, Math.min(from, text.length));
        if (forward) {
            // A forward search includes a match starting at from itself.
            for (int i = start; i + n <= text.length; i++) {
                if (matchAt(i, k)) {
                    return i;
                }
            }
        } else {
            // A backward search starts where the key still fits: text of 10 with a key of 3 from
            // 10 starts at 7.
            for (int i = Math.min(start, text.length - n); i >= 0; i--) {
                if (matchAt(i, k)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean matchAt(int i, String lowerKey) {
        for (int j = 0; j < lowerKey.length(); j++) {
            if (Character.toLowerCase(text[i + j]) != lowerKey.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查找下一个(或上一个)匹配, 找到时跳到那里并选中它. fromBegin 为 true 时从头(或从尾)开始.
     */
    public boolean findNext(String key, boolean forward, boolean fromBegin) {
        long from;
        if (fromBegin) {
            from = forward ? 0 : text.length;
        } else if (selection != null) {
            // Searching one past the selection's start skips the current match; backward goes to
            // one before it.
            from = forward ? selection.begin + 1 : selection.begin - 1;
        } else {
            // Without a selection, a forward search starts at the page start and a backward one
            // just before it.
            from = forward ? getCurPos() : getCurPos() - 1;
        }
        // A backward search from position 0 has nowhere to go.
        if (from < 0) {
            return false;
        }
        long found = search(key, from, forward);
        if (found < 0) {
            return false;
        }
        // The selection is set before any jump, so a page built by setCurPos picks up the new
        // match.
        selection = new TextRange(found, found + key.length());
        // The view moves only when the match lies outside the current page; the match's line then
        // becomes the top line.
        if (page == null || found < page.beginPos || found >= page.endPos) {
            setCurPos(found);
        } else {
            page.selection = selection;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // 书签, 章节, 批注
    // ------------------------------------------------------------------

    private IViewerSettingDao dao() {
        return viewer.settingDao;
    }

    /** 线上书的网络书号, 不是线上书或书号不是数字时返回 -1 */
    public long getNetBookId() {
        OnlineResource res = getOnlineResource();
        if (res != null && res.id != null) {
            try {
                // A non-numeric id gives -1, which makes bookmarks fall back to file storage.
                return Long.parseLong(res.id);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** 当前页对应的书签: 位置, 进度, 摘要, 章节 */
    @Override
    public BookmarkWithContent getBookmark() {
        TextPage p = getPage();
        if (p == null) {
            return null;
        }
        BookmarkWithContent bm = new BookmarkWithContent();
        bm.txtPos = p.beginPos;
        bm.percent = getPercent();
        // The excerpt is the page's text, capped at MAX_CONTENT_LENGTH characters from the page
        // start.
        bm.setContent(getText(p.beginPos, Math.min(p.endPos, p.beginPos + BookmarkWithContent.MAX_CONTENT_LENGTH)));
        bm.mTime = System.currentTimeMillis();
        // When an inner file is open, the chapter is that file: an online item's title, otherwise
        // its inner path. Otherwise the chapter comes from the chapter list.
        int inner = getCurOpenInnerFileIndex();
        if (inner >= 0) {
            bm.mChapterIndex = inner;
            InnerFileInfo info = getCurOpenInnerFile();
            if (info != null && info instanceof OnlineResourceItem) {
                bm.mChapterName = ((OnlineResourceItem) info).title;
            } else if (info != null) {
                bm.mChapterName = info.innerFilePath;
            }
        } else {
            BookmarkWithContent chapter = findChapter(p.beginPos);
            if (chapter != null) {
                bm.mChapterIndex = chapter.mChapterIndex;
                bm.mChapterName = chapter.mChapterName;
            }
        }
        return bm;
    }

    /** pos 所在的章节(章节位置不大于 pos 的最后一个) */
    private BookmarkWithContent findChapter(long pos) {
        ArrayList<BookmarkWithContent> list = getChapters();
        BookmarkWithContent found = null;
        for (BookmarkWithContent c : list) {
            // Returns the last chapter that starts at or before pos; with equal positions the
            // later list entry wins.
            if (c.txtPos <= pos && (found == null || c.txtPos >= found.txtPos)) {
                found = c;
            }
        }
        return found;
    }

    @Override
    public List<BookmarkWithContent> getBookmarks() {
        if (bookmarks == null) {
            List<BookmarkWithContent> list = null;
            IViewerSettingDao dao = dao();
            if (dao != null && fullPath != null) {
                long netId = getNetBookId();
                // Online books with a positive id use online storage; all others use file storage
                // keyed by the full path, with the chapter flag false.
                list = isNetFile() && netId > 0 ? dao.loadOnlineBookMarks(netId) : dao.loadFileBookmarks(fullPath, false);
            }
            // A missing stored list becomes an empty list that is only kept in memory until
            // saveBookmarks.
            bookmarks = list == null ? new ArrayList<BookmarkWithContent>() : list;
        }
        return bookmarks;
    }

    /** 同一位置(同一章节)已有书签时返回 false */
    @Override
    public boolean addBookmark(BookmarkWithContent bm, boolean isOnline) {
        if (bm == null) {
            return false;
        }
        List<BookmarkWithContent> list = getBookmarks();
        for (BookmarkWithContent b : list) {
            // A bookmark is a duplicate when its position matches; for online books the chapter
            // must also match, because positions repeat across chapters.
            if (b.txtPos == bm.txtPos && (!isOnline || b.mChapterIndex == bm.mChapterIndex)) {
                return false;
            }
        }
        list.add(bm);
        return true;
    }

    @Override
    public void saveBookmarks(boolean isOnline) {
        IViewerSettingDao dao = dao();
        // Nothing is written if bookmarks were never loaded, so an untouched list is never saved.
        if (dao == null || bookmarks == null) {
            return;
        }
        long netId = getNetBookId();
        // When isOnline is true but there is no positive net id, bookmarks are saved as file
        // bookmarks.
        if (isOnline && netId > 0) {
            dao.saveOnlineBookMarks(netId, bookmarks);
        } else if (fullPath != null) {
            dao.saveFileBookmarks(fullPath, false, bookmarks);
        }
    }

    /** 本地的单个文本文件可以自动生成章节 */
    @Override
    public boolean canBuildChapters() {
        // Chapters are only generated for plain local files, since archives and online books
        // already have their own inner files.
        return opened && !isCompositeFile() && !isNetFile();
    }

    @Override
    public ArrayList<BookmarkWithContent> getChapters() {
        if (chapters == null) {
            ArrayList<BookmarkWithContent> list = new ArrayList<BookmarkWithContent>();
            IViewerSettingDao dao = dao();
            if (dao != null && fullPath != null) {
                // Chapters share the file bookmark storage, told apart by the flag true.
                List<BookmarkWithContent> stored = dao.loadFileBookmarks(fullPath, true);
                if (stored != null) {
                    list.addAll(stored);
                }
            }
            chapters = list;
        }
        return chapters;
    }

    @Override
    public void setChapters(ArrayList<BookmarkWithContent> list) {
        // A null list becomes empty, so getChapters never reloads from storage after this.
        chapters = list == null ? new ArrayList<BookmarkWithContent>() : list;
    }

    @Override
    public void saveChapters() {
        IViewerSettingDao dao = dao();
        // Saving is skipped when chapters were never loaded or set.
        if (dao != null && fullPath != null && chapters != null) {
            dao.saveFileBookmarks(fullPath, true, chapters);
        }
    }

    public Annotations getAnnotations() {
        if (annotations == null) {
            IViewerSettingDao dao = dao();
            Annotations a = dao != null && fullPath != null ? dao.loadAnnotations(fullPath) : null;
            annotations = a == null ? new Annotations() : a;
            // The freshly loaded set is attached to the current page so it is drawn without
            // re-layout.
            if (page != null) {
                page.annotations = annotations;
            }
        }
        return annotations;
    }

    public void saveAnnotations() {
        IViewerSettingDao dao = dao();
        if (dao != null && fullPath != null && annotations != null) {
            dao.saveAnnotations(fullPath, annotations);
        }
    }

    /** 把当前选择加为批注 */
    public Annotation addAnnotation(String desc, int color) {
        // Needs a selection; on success the selection is consumed.
        if (selection == null) {
            return null;
        }
        Annotation anno = new Annotation(selection.begin, selection.end, desc);
        anno.color = color;
        getAnnotations().add(anno);
        // Clearing also detaches the selection from the page so the new annotation is not shown as
        // selected.
        clearSelection();
        return anno;
    }

    /** (x, y) 处的批注, 没有时返回 null */
    public Annotation getAnnotationAt(int x, int y) {
        long pos = getPosAt(x, y);
        if (pos < 0) {
            return null;
        }
        // Finds the annotation that covers the character under the point.
        return getAnnotations().intersect(pos);
    }

    /**
     * 查找形如 "第...章" 的章节标题行: 行首(去掉空白)是 prefix, 此后 20 字以内出现 suffix
     */
    public static ArrayList<BookmarkWithContent> findChapters(String content, char prefix, char suffix) {
        ArrayList<BookmarkWithContent> list = new ArrayList<BookmarkWithContent>();
        if (content == null) {
            return list;
        }
        int len = content.length();
        int lineStart = 0;
        // Scans line by line on newline characters, independent of the paragraph index built by
        // load.
        while (lineStart < len) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = len;
            }
            int b = lineStart;
            while (b < lineEnd && isBlank(content.charAt(b))) {
                b++;
            }
            // The prefix must be the first non-blank character of the line.
            if (b < lineEnd && content.charAt(b) == prefix) {
                int limit = Math.min(lineEnd, b + 20);
                int s = content.indexOf(suffix, b + 1);
                // The suffix must occur after the prefix, within 19 characters of it and before
                // the line ends: a prefix at 102 on a line ending at 130 needs the suffix below
                // 122.
                if (s > b && s < limit) {
                    // The name is the trimmed rest of the line, capped at 40 characters.
                    String name = content.substring(b, lineEnd).trim();
                    if (name.length() > 40) {
                        name = name.substring(0, 40);
                    }
                    BookmarkWithContent bm = new BookmarkWithContent();
                    bm.txtPos = b;
                    // The chapter position is the prefix character, and its percent is relative to
                    // the given content's length.
                    bm.percent = len == 0 ? 0 : b * 100f / len;
                    // Chapter indexes follow the order in which lines are found.
                    bm.mChapterIndex = list.size();
                    bm.mChapterName = name;
                    bm.setContent(name);
                    list.add(bm);
                }
            }
            // Steps over the newline; the last line without one ends the loop, since lineStart
            // then passes len.
            lineStart = lineEnd + 1;
        }
        return list;
    }
}
