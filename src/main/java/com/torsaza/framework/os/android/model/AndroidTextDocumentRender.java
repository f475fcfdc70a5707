/*
 * Renders one page of a text document onto an Android canvas and measures single-character widths
 * for layout. draw() loads the theme font into the shared Paint through iniFontEnv, then drawText
 * picks an advert page, scroll-drop mode or plain line-by-line drawing, and finally overlays
 * selection handles. The drawing methods share one Paint and the reusable Point and RectF fields,
 * so each method resets text size, alignment or colour before it draws. drawSingleText does the
 * per-character work: link and annotation colours, selection backgrounds, Chinese conversion and
 * rotation for vertical typesetting. drawInfoText lays out the percent, battery, time and a
 * shortened title along the bottom info band.
 */
package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.encoding.UnicodeConvertUtil;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.ITextDocumentRender;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.lang.reflect.Method;

/**
 * Android 平台文本模块显示器
 *
 */
public final class AndroidTextDocumentRender implements ITextDocumentRender {
    /**
     * Single Paint reused for all drawing and measuring; typeface, size, alignment and colour are
     * changed in place, so a setting left by one method carries into the next unless it is reset.
     */
    protected Paint paint = new Paint(); // 画笔
    /**
     * Cached width of a Chinese character, where 0 means not yet measured; iniFontEnv clears it so
     * a font or size change is measured again on the next getWidth call.
     */
    protected byte charMaxWidth = 0;  // 如果全部是汉字, 则设置这个为汉字的大小
    /**
     * One-element buffer so measureText can take a char array without building a String for each
     * character.
     */
    protected char measureText[] = {0}; // 用来测量非汉字字符的宽度
    /**
     * Name of the font currently applied; iniFontEnv compares it case-insensitively to skip
     * rebuilding the Typeface when the theme font has not changed.
     */
    protected String fontName = ""; // 如果名字和当前名字不一致, 则需要重新设置
    /**
     * Last Typeface built; when loading a custom font fails, the previous value is kept and
     * reapplied.
     */
    protected Typeface fontTypeface = null;

    //indicates if reading mode is enabled or not.
    private boolean inReading;

    /**
     * Reused pen position: drawText computes the first-line origin into it, and the line loops
     * then advance pos.y line by line.
     */
    private Point pos = new Point();
    /**
     * Second reusable origin for drop-mode lines and the info area, so pos is left unchanged by
     * them.
     */
    private Point pos1 = new Point();
    /**
     * Scratch rectangle for drop-mode line bands and for per-character selection backgrounds.
     */
    private RectF workArea = new RectF();
    /**
     * Selection handle drawables, loaded from resources on first use and then cached for later
     * pages.
     */
    private BitmapDrawable left;
    private BitmapDrawable right;

    /**
     * Full-width punctuation that stays upright in vertical layout, while other characters with a
     * code of 128 or above are rotated.
     */
    private char[] specailChar = new String("“”‘’：《》＜＞（）【】｛｝").toCharArray();
    /**
     * One-char buffer holding the character after optional conversion; it is passed straight to
     * drawText.
     */
    private char[] covertChar = { 0 };

    /**
     * Returns a new renderer with default state instead of copying the font, cache or handles; the
     * copy builds its typeface on its first iniFontEnv.
     */
    @Override
    public Object clone() {
        return new AndroidTextDocumentRender();
    }

    /**
     * Applies the theme font to the shared Paint. The Typeface is rebuilt only when the font name
     * changes, but bold, alignment, anti-alias, size and shadow are reapplied on every call, and
     * the cached Chinese width is cleared.
     */
    @Override
    public void iniFontEnv(ViewerSetting setting) {
        Theme theme = setting.txtTheme;
        if (!theme.font.name.equalsIgnoreCase(fontName)) {
            fontName = theme.font.name;
            // System fonts are created by family name, with the default typeface used when the
            // name is empty.
            if (theme.font.isSystemFont()) {
                if (!StringUtil.isEmpty(fontName)) {
                    fontTypeface = Typeface.create(fontName, Typeface.NORMAL);
                } else {
                    fontTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                }
            } else {
                // A non-system font name carries a 7-character prefix before the file path, so the
                // name must be at least 7 characters for substring(7) to succeed.
                String name = fontName.substring(7);
                try {
                    // createFromFile is called through reflection; any exception is swallowed, and
                    // the previous typeface stays in use.
                    Method method = Typeface.class.getMethod("createFromFile", String.class);
                    fontTypeface = (Typeface) (method.invoke(Typeface.class, name));
                } catch (Exception e) {
                }
            }
            // When no Typeface has ever been built, the Paint keeps its own typeface.
            if (fontTypeface != null) paint.setTypeface(fontTypeface);
        }
        paint.setFakeBoldText(theme.font.isBold);
        // TextAlign总是初始化为左对齐, 其他对齐需要另外设置
        // 如果有要初始为右对齐, 在显示的时候自行调整.
        // 防止有些在显示的时候修改了, 但是却没有恢复.
        paint.setTextAlign(Align.LEFT);
        // Anti-aliasing is on only for renderQuality 2; any other value draws aliased text.
        paint.setAntiAlias(theme.font.renderQuality == 2 ? true : false);
        paint.setTextSize(theme.font.size);
        if (theme.font.withShadow)
            paint.setShadowLayer(0.5f, 0.5f, 0.5f, 0xff404040);
        else
            paint.clearShadowLayer();
        // The size may have changed, so the Chinese width is measured again on the next request.
        charMaxWidth = 0;
    }

    /**
     * Returns the rounded advance of one character for line layout. Chinese characters share one
     * width measured once from a reference glyph; other characters are measured one by one. The
     * result is cast to byte. Example: a reference glyph of 23.6 px rounds to 24, and every
     * Chinese character then returns 24 until iniFontEnv clears the cache.
     */
    @Override
    public byte getWidth(char c) {
        byte width;
        // The curly double quotes U+201C and U+201D are excluded here, so they get their real
        // glyph width even though they count as Chinese.
        if (TextEncoding.isChinese(c) && c != '\u201c' && c != '\u201d') {
            // 由于Paint的measureText用汉字测试不一定准确, 所以这里用汉字"赢"做测试就准确多了
            if (charMaxWidth == 0) charMaxWidth = (byte) Math.round(paint.measureText("赢", 0, 1));
            width = charMaxWidth;
        } else {
            measureText[0] = c;
            // Measures just the one character held in the shared buffer.
            width = (byte) Math.round(paint.measureText(measureText, 0, 1));
        }
        return width;
    }

    /**
     * Called by draw after drawing; it has no body, so Paint changes persist between pages.
     */
    @Override
    public void restoreFontEnv(ViewerSetting setting) {
    }

    @Override
    public void clearBkImageCache() {
    }

    /**
     * Entry point for drawing a page. The arguments must be a TextDocument and an AndroidDisplay,
     * or the casts throw. A non-null logicalBound replaces physicalBound as the area that lines
     * are culled against.
     */
    @Override
    public void draw(IDisplay display, IDocument document, Rect physicalBound, Rect logicalBound) {
        TextDocument textDoc = (TextDocument) document;
        TextPage page = textDoc.getPage();
        ViewerSetting setting = textDoc.getViewer().setting;
        // Stored in a field because drawSingleText checks it to choose the selection style, and
        // drawText checks it to hide the handles.
        inReading = textDoc.getReadingFlag();
        Rect area = logicalBound == null ? physicalBound: logicalBound;
        // The font must be set first, because the ascents and widths used while drawing depend on
        // the Paint.
        iniFontEnv(setting);

        drawText(document, (AndroidDisplay) display, physicalBound, area, setting, page);

        restoreFontEnv(setting);
    }

    /**********************************************************************
     * 绘制文字
     ***********************************************************************/
    protected void drawText(IDocument document, AndroidDisplay display, Rect pysicalBound, Rect textArea, ViewerSetting setting, TextPage page) {
        // Any exception is printed and swallowed, so a failing page is left partly drawn instead
        // of propagating.
        try {
            boolean clip = false;
            int count = 0;
            // Advert pages replace the text completely; the info area and selection are not drawn
            // for them.
            if (page.isAdvertPage && ApplicationInfo.torsazaApp != null) {
                Bitmap advertBitmap = AdvertDisplayManager.getInstance().getDisplayBitmap(ApplicationInfo.torsazaApp);
                // A ready bitmap is drawn at the canvas origin; otherwise an ad View, if one
                // exists, is laid out and drawn into the text area.
                if (advertBitmap != null) {
                    display.canvas.drawBitmap(advertBitmap, 0, 0, paint);
                    // Marks the app as validated once an ad bitmap has been shown.
                    if (!AppManager.getInstance().isValidate) {
                        AppManager.getInstance().isValidate = true;
                    }
                } else {
                    View adview = AdvertDisplayManager.getInstance().getAdView();
                    if (adview != null) {
                    	// EXACTLY specs force the view to the text area size; for an area from
                    	// (0,0) to (720,1080) the view measures 720 by 1080 and is placed there.
                    	int widthMeasureSpec = MeasureSpec.makeMeasureSpec(textArea.right - textArea.left, MeasureSpec.EXACTLY);
                    	int heightMeasureSpec = MeasureSpec.makeMeasureSpec(textArea.bottom - textArea.top, MeasureSpec.EXACTLY);
                    	adview.measure(widthMeasureSpec, heightMeasureSpec);
                    	adview.layout(textArea.left, textArea.top, textArea.right, textArea.bottom);
                        adview.draw(display.canvas);
                    }
                }
            } else {
                // 绘制背景图片和信息区域
                drawInfoText(display, pysicalBound, textArea, setting, page);
                // Drop mode computes its own line positions and clipping, so the branch below is
                // skipped.
                if (setting.txtSetting.isScrollDropMode()) {
                    drawNormalDropText(display, pysicalBound, textArea, setting, page);
                } else {
                    // Puts the first-line origin for this line count into pos; the line loops move
                    // down from there.
                    page.calcFirstLinePos(pos, page.lines.size(), setting);
                    // 区域裁剪
                    Rect workArea = setting.getTextArea(false); // 正文文字区域
                    // In pixel scroll and drag modes, lines can fall partly outside the body area,
                    // so the canvas is clipped; the saved count lets restoreToCount undo exactly
                    // this clip.
                    if (setting.txtSetting.isScrollPixelMode() || setting.txtSetting.isDragPageMode()) {
                        clip = true;
                        count = display.canvas.save();
                        display.canvas.clipRect(workArea.left, workArea.top, workArea.right, workArea.bottom);
                    }

                    // The format name picks the layout: "KOT", matched case-insensitively, gets
                    // enlarged title lines on the first page.
                    String docformat =  (String)document.getFormatName();
                    if (!StringUtil.isEmpty(docformat) && docformat.equalsIgnoreCase("KOT")) {
                    	drawOnlineBookSingleLine(document, display, pysicalBound, textArea, setting, page);
                    }else{
                    	drawLocalBookSingleLine(document, display, pysicalBound, textArea, setting, page);
                    }
                    if (clip) display.canvas.restoreToCount(count);
                }

                // Handles are drawn after the text so they lie on top of it, and they are skipped
                // in reading mode.
                TextRange selectRange = page.getSelection();
                if (selectRange != null && !inReading) {
                    TextDocument textDoc = (TextDocument)document;
                    Rect rect = textDoc.getSelectionBound(selectRange);
                    if (rect != null) {
                        Resources resources = display.viewer.getContext().getResources();
                        if(left == null) {
                            left = (BitmapDrawable) resources.getDrawable(R.drawable.select_handle_left);
                        }
                        if(right == null) {
                            right = (BitmapDrawable) resources.getDrawable(R.drawable.select_handle_right);
                        }
                        // On the first page, the handles move down by half a font height for each
                        // line counted by titleLineEnd minus emptyLineEnd; with a height of 40,
                        // titleLineEnd 3 and emptyLineEnd 1, that is 20*2 = 40 px.
                        if(page.isFirstPage()) {
                            display.canvas.drawBitmap(left.getBitmap(), rect.left - (left.getIntrinsicWidth()/2),
                                    rect.top - left.getIntrinsicHeight() + ((setting.txtTheme.font.getHeight()/2)*(page.titleLineEnd-page.emptyLineEnd)), paint);
                            display.canvas.drawBitmap(right.getBitmap(), rect.right - (right.getIntrinsicWidth()/2),
                                    rect.bottom + ((setting.txtTheme.font.getHeight()/2)*(page.titleLineEnd-page.emptyLineEnd)), paint);
                        } else {
                            // The left handle sits above the selection's top-left corner and the
                            // right handle below its bottom-right corner, each centred
                            // horizontally on that edge.
                            display.canvas.drawBitmap(left.getBitmap(), rect.left - (left.getIntrinsicWidth()/2),
                                    rect.top - left.getIntrinsicHeight(), paint);
                            display.canvas.drawBitmap(right.getBitmap(), rect.right - (right.getIntrinsicWidth()/2),
                                    rect.bottom, paint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw files which format is OnlineBook.
     * @param display
     * @param pysicalBound
     * @param textArea
     * @param setting
     * @param page
     */
    private void drawOnlineBookSingleLine(IDocument document, AndroidDisplay display, Rect pysicalBound, Rect textArea, ViewerSetting setting,
            TextPage page) {
        // On the first page, title lines before titleLineEnd are drawn at 1.5 times the font size
        // and advance 1.5 font heights. With size 30 and height 40, a title is drawn at 45 and
        // pos.y grows by 60.
        for (int i = 0; i < page.lines.size(); i++) {
            if (page.lines.get(i).isTitleLine && page.isFirstPage() && i < page.titleLineEnd) {
                paint.setTextSize(setting.txtTheme.font.size * 3 / 2);
                paint.setTextAlign(Align.LEFT);
                // The title colour is the theme colour with the mask bits cleared.
                paint.setColor(setting.txtTheme.font.color & ~0xD3d4db);
                paint.setStrokeWidth(1.0f);
                // Passing true makes drawSingleText space title characters at 1.5 times their
                // width, with no word gap.
                drawSingleText(display, textArea, pos, page.lines.get(i), page, setting, true);
                pos.y += setting.txtTheme.font.getHeight() * 3 / 2;
            } else {
                // The size is reset on every line because the title branch enlarged it.
                paint.setTextSize(setting.txtTheme.font.size);
                paint.setTextAlign(Align.LEFT);
                paint.setStrokeWidth(1.0f);
                drawSingleText(display, textArea, pos, page.lines.get(i), page, setting, false);
                pos.y += setting.txtTheme.font.getHeight();
            }
        }
    }

    /**
     * Draw general local books
     * @param document
     * @param display
     * @param pysicalBound
     * @param textArea
     * @param setting
     * @param page
     */
    private void drawLocalBookSingleLine(IDocument document, AndroidDisplay display, Rect pysicalBound, Rect textArea, ViewerSetting setting,
            TextPage page) {
        // Every line is drawn at the theme size and pos.y grows by one font height per line,
        // starting from the origin set in drawText.
        for (int i = 0; i < page.lines.size(); i++) {
            paint.setTextSize(setting.txtTheme.font.size);
            paint.setTextAlign(Align.LEFT);
            paint.setStrokeWidth(1.0f);
            drawSingleText(display, textArea, pos, page.lines.get(i), page, setting, false);
            pos.y += setting.txtTheme.font.getHeight();
        }
    }

    /**
     * 普通的文字漂移显示功能
     *
     * @param display
     * @param pysicalBound
     * @param textArea
     * @param setting
     * @param page
     */
    protected void drawNormalDropText(AndroidDisplay display, Rect pysicalBound, Rect textArea, ViewerSetting setting, TextPage page) {
        // Draws text scrolled up by curRowOffset pixels. workArea tracks the band of the current
        // line; after each line it moves down by rowGap and wraps back to the top once a line
        // would pass the bottom of the body area.
        page.calcFirstLinePos(pos, setting);
        TextFont font = setting.txtTheme.font;
        workArea.left = pos.x;
        workArea.right = pos.x + page.maxLineWidth;
        workArea.top = pos.y + setting.txtSetting.curRowOffset;
        // Integer division snaps the offset down to whole rows: offset 85 with height 40 gives 80,
        // so the first band ends at pos.y+80+size.
        workArea.bottom = pos.y + setting.txtSetting.curRowOffset / font.getHeight() * font.getHeight() + font.size;
        int pixelOffset = setting.txtSetting.curRowOffset;
        int lastLine = page.lines.size() - 1; // 最后一行
        // The same snapped offset is kept for placing the last line's text.
        int baseOffsetY = pos.y + setting.txtSetting.curRowOffset / font.getHeight() * font.getHeight(); // 最后一行的高度
        Rect area = setting.getTextArea(false);
        boolean clip;
        for (int suv = 0, index = 0; suv < page.lines.size(); suv++, index++) {
            clip = false;
            // The last line fills the band being revealed at the top, from pos.y to pos.y plus the
            // pixel offset.
            if (index == lastLine) {
                // 最后一排
                workArea.bottom = pos.y + pixelOffset;
                // A faint line marks the lower edge of the revealed band while that edge is still
                // above the bottom of a full page of rows.
                if (workArea.bottom + 1 < pos.y + font.getHeight() * page.maxLineCount - font.rowGap) {
                    paint.setColor(setting.txtTheme.font.color & 0x80FFFFFF);
                    display.canvas.drawLine(area.left, workArea.bottom + 1, area.right, workArea.bottom + 1, paint);
                }
                // With no offset nothing is revealed, so the loop ends before drawing the last
                // line.
                if (pixelOffset <= 0) {
                    break; // 如果偏移都为 0, 最后一行就不需要绘制了
                }
                // 裁剪处理
                display.canvas.save();
                display.canvas.clipRect(workArea);
                clip = true;
                // 修改图形区域, 用于显示最后一行
                workArea.bottom = baseOffsetY + font.size;
            }
            // The first line is clipped to its band plus half a font size, which hides the part
            // scrolled off above the band.
            if (index == 0) {
                // 多加的一排文字, 就是把每一排的最上面挡住
                display.canvas.save();
                display.canvas.clipRect(workArea.left, workArea.top, workArea.right, workArea.bottom + font.size / 2);
                clip = true;
            }
            // The line origin is taken from the band bottom minus the font size, so the text sits
            // at the bottom of its band.
            pos1.x = (int) workArea.left;
            pos1.y = (int) (workArea.bottom - font.size);
            drawSingleText(display, textArea, pos1, page.lines.get(suv), page, setting, false);
            // Each save in this iteration is paired with exactly one restore before the next line.
            if (clip) {
                display.canvas.restore();
            }
            // 移动到目前下一个
            workArea.top = workArea.bottom + font.rowGap;
            if (workArea.top + font.size > area.bottom) {
                workArea.top = pos.y;
            }
            workArea.bottom = workArea.top + font.size;
        }
    }

    /**
     * 绘制单行文字
     *
     * @param display
     * @param pysicalBound
     * @param pos
     * @param line
     */
    protected void drawSingleText(AndroidDisplay display, Rect pysicalBound, Point pos, TextLine line, TextPage page, ViewerSetting setting, boolean drawLine) {
        // Skips lines entirely outside the bound: with the bound top at 100, size 30 and pos.y 60,
        // the line ends at 90 and is not drawn.
        if ((pos.y > pysicalBound.bottom) || (pos.y + setting.txtTheme.font.size < pysicalBound.top))
            return;
        Theme theme = setting.txtTheme;
        TextRange selectRange = page.getSelection();
        HyperLinks links = page.getLinks();
        Annotations annos = page.getAnnotations();
        float x = pos.x;
        // pos is the top of the line; subtracting the negative ascent gives the baseline.
        float y = pos.y - paint.ascent();
        if (ValueUtil.isEmpty(line)) {
            return;
        }
        // The current link and annotation are kept across characters and searched again only when
        // a character falls outside them.
        HyperLink link = null;
        Annotation anno = null;
        for (int i = 0; i < line.size; i++) {
            int color = theme.font.color;
            int bkgColor = theme.selTheme.bkgColor;
            boolean isSelectDrawing = false;
            boolean lineV = false;
            // 处理超链接颜色和下划线
            if (links != null) {
                // 寻找当前字符是否在连接内
                if (link != null && !link.in(line.textPos[i]))
                    link = null;
                if (link == null)
                    link = links.intersect(line.textPos[i]);
                // The colour is chosen in this order: visited link, then image link, then text
                // link; a leading space within the first two characters gets no underline.
                if (link != null) {
                    color = link.hasRead ? theme.linkTheme.clickedLinkColor : link.includeImage() ? theme.linkTheme.imgLinkColor
                            : theme.linkTheme.txtLinkColor;
                    // 第一个是空格, 其实已经是超链接的开始了, 所以不用画下滑线
                    lineV = (TextEncoding.isSpace(line.text[i]) && i <= 1) ? false : theme.linkTheme.showUnderline;
                }
            }
            // 处理批注背景
            if (annos != null && !annos.isEmpty()) {
                if (anno != null && !anno.in(line.textPos[i]))
                    anno = null;
                if (anno == null)
                    anno = annos.intersect(line.textPos[i]);
                if (anno != null) {
                    // The annotation background uses the theme's annotation colour or its own
                    // colour.
                    bkgColor = anno.useThemeAnnoColor() ? theme.selTheme.annoBkgColor : anno.color;
                    isSelectDrawing = true;
                }
            }
            // 处理选择背景
            if (selectRange != null && selectRange.in(line.textPos[i])) {
                // Selection and annotations share one background path; only the colour differs.
                isSelectDrawing = true;
            }
            // 如果有缩进, 后面不用划选了
            if (line.isParagFirstLine && i < 2 && setting.txtTypeset.isFirstLineIndent) {
                // The first two characters of an indented paragraph's first line are never
                // highlighted, and title lines are never highlighted, whatever the selection or
                // annotations.
                isSelectDrawing = false;
            }
            // 标题不进行选择绘制
            if (line.isTitleLine) {
                isSelectDrawing = false;
            }
            // 绘制背景
            if (isSelectDrawing) {
                // Reading mode fills from the ascent to the baseline using the reading colour at
                // alpha 25 and keeps the text colour; otherwise the rectangle is widened by half
                // the word gap plus 1 on each side so neighbouring characters form one band.
                if(inReading){
                    bkgColor = ReadingSelectView.SELECT_COLOR;
                    workArea.set(x, y + paint.ascent() - setting.txtTheme.font.rowGap / 2, x + line.charWidth[i] + line.wordGap, y + setting.txtTheme.font.rowGap
                            / 2);
                } else {
                    bkgColor = theme.selTheme.bkgColor;
                    // 为了更好的效果, 两侧应该各减去一半的gap
                    workArea.set(x - line.wordGap / 2f - 1, y + paint.ascent() - setting.txtTheme.font.rowGap / 2, x + line.charWidth[i] + line.wordGap
                            / 2f + 1, y + paint.descent() + setting.txtTheme.font.rowGap / 2);
                    color = theme.selTheme.txtColor;
                }
                paint.setColor(bkgColor);
                if(inReading)
                    paint.setAlpha(25);
                display.canvas.drawRect(workArea, paint);
            }
            // Control characters below 32 are not drawn, but x still advances by their width.
            if (line.text[i] >= 32) {
                paint.setColor(color);
                // The underline is set for each character, so a false value clears any left over
                // from a link.
                paint.setUnderlineText(lineV);
                covertChar[0] = line.text[i];
                // Modes 1 and 2 convert each character through UnicodeConvertUtil in opposite
                // directions; any other mode draws it unchanged.
                switch (setting.txtTypeset.chineseCovertMode) {
                    case 1:
                        covertChar[0] = UnicodeConvertUtil.chs2chr(covertChar[0]);
                        break;
                    case 2:
                        covertChar[0] = UnicodeConvertUtil.chr2chs(covertChar[0]);
                        break;
                    default:
                        break;
                }
                // In vertical layout, only non-ASCII characters outside the special punctuation
                // list are rotated.
                boolean drawRotate = setting.txtTypeset.isVertical && covertChar[0] >= 128;
                if (drawRotate) {
                    for (int j = 0; j < specailChar.length; j++) {
                        if (specailChar[j] == covertChar[0]) {
                            drawRotate = false;
                            break;
                        }
                    }
                }
                if(drawRotate) {
                    // save and restore keep the rotation and shift to this one character.
                    display.canvas.save();
                    display.canvas.rotate(-90, x + paint.descent(), y);
                    display.canvas.translate(0,setting.txtTheme.font.size - paint.descent());
                    display.canvas.drawText(covertChar, 0, 1, x, y, paint);
                    display.canvas.restore();
                } else
                    display.canvas.drawText(covertChar, 0, 1, x, y, paint);
            }
            // 标题字符间不进行紧凑
            if (drawLine)
                x += line.charWidth[i] * 3 / 2;
            else
                x += line.charWidth[i] + line.wordGap;
        }
        // 最下面画一条线条, 用于区分大段空隙部分
        if (setting.txtTypeset.isVertical) {
            // In vertical layout, a faint line at alpha 0x20 is drawn across maxLineWidth below
            // each line, half a row gap under the descent.
            paint.setColor((theme.font.color & 0x00FFFFFF) | 0x20000000);
            display.canvas.drawLine(pos.x, y + paint.descent() + setting.txtTheme.font.rowGap / 2, pos.x + page.maxLineWidth, y + paint.descent()
                    + setting.txtTheme.font.rowGap / 2, paint);
        }
    }

    /**
     * 绘制信息区域文字
     *
     * @param display
     * @param pysicalBound
     * @param textArea
     */
    protected void drawInfoText(AndroidDisplay display, Rect pysicalBound, Rect textArea, ViewerSetting setting, TextPage page) {
        // Does nothing when the info area is hidden.
        if (!setting.infoAreaIsVisible())
            return;
        Rect area = setting.getTextArea(true); // 文字信息区域
        // Draws only when the info band overlaps the text area vertically.
        int top = area.bottom - setting.infoArea.height();
        if (top < textArea.bottom && top + setting.infoArea.height() > textArea.top) {
            paint.setColor(setting.txtTheme.font.color & 0xC0FFFFFF);
            paint.setTextSize(setting.infoArea.infoFontSize);
            paint.setTextAlign(Align.LEFT);
            // The baseline is placed so the text ends one info font size plus the row gap above
            // the area bottom.
            int startY = (int) (area.bottom - paint.ascent() - setting.infoArea.infoFontSize - setting.infoArea.infoAreaRowGap);
            int infoTop = area.bottom - setting.infoArea.infoFontSize - setting.infoArea.infoAreaRowGap;
            page.calcFirstLinePos(pos1, setting);
    		String infoText = setting.infoArea.getPercentString();
    		// Adding 1.5 before truncating rounds up with margin: a width of 40.2 becomes 41.
    		int width = (int)(paint.measureText(infoText) + 1.5);
    		display.canvas.drawText(infoText, pos1.x, startY, paint);
    		// 百分比文字的右边界
    		int leftEnd = pos1.x + width;
    		// 电池/电量文字的左边界
    		int rightEnd;
    		// The battery icon is 0.6 of the info font size high and 1.9 times that wide; with
    		// font 20 and density 2 it is 12 by 22.8 with a 4 px separator and an 8 px tip.
    		if(setting.infoArea.showBatteryIcon) {
    			float batteryH = setting.infoArea.infoFontSize * 0.6f;
    			float batteryW = batteryH * 1.9f;
    			float density = AndroidHardware.getDensity((Activity)display.viewer.getContext());
    			float separator = 2*density;
    			float tipH = 4*density;
    			
    			float batteryTail = pos1.x + page.maxLineWidth;
    			int batteryTop = (int) (infoTop + setting.infoArea.infoFontSize * 0.25f);
    			// The fill is drawn from the right inside a density-sized inset; at 50% with the
    			// sizes above, it is (22.8-4)*0.5 = 9.4 px wide.
    			float percent = setting.infoArea.getBatteryLifePercent()/100.0f;
        		// Below 20% charge, the fill colour changes.
        		if(percent < 0.2) {
        			paint.setColor(-kj.fiction.bq.R.attr.borderRadius);
        		}
    			display.canvas.drawRect(batteryTail - density - (batteryW - 2*density)*percent, batteryTop + density, batteryTail - density,
    					batteryTop + batteryH - density, paint);
    			// The outline is stroked first, then the tip is filled to the left of the body
    			// once the style is back to FILL.
    			paint.setColor(setting.txtTheme.font.color & 0x80FFFFFF);
        		paint.setStrokeWidth(2);
        		paint.setStyle(Style.STROKE);
    			display.canvas.drawRect(batteryTail - batteryW, batteryTop, batteryTail, batteryTop + batteryH, paint);
    			paint.setStyle(Style.FILL);
    			display.canvas.drawRect(batteryTail - batteryW - separator, batteryTop + batteryH/2.0f - tipH/2.0f,
    					batteryTail - batteryW, batteryTop + batteryH/2.0f + tipH/2.0f, paint);
    			// rightEnd is the left edge of the tip, rounded to the nearest pixel.
    			rightEnd = (int) (batteryTail - batteryW - separator + 0.5f);
    		} else {
	    		// Without the icon, the battery level is shown as right-aligned text at the right
	    		// edge of the line.
	    		infoText = setting.infoArea.getBetteryLifeString();
	    		paint.setTextAlign(Align.RIGHT);
	    		display.canvas.drawText(infoText, pos1.x + page.maxLineWidth, startY, paint);
	    		rightEnd = pos1.x + page.maxLineWidth - (int)(paint.measureText(infoText) + 1.5);
    		}
    		// The time is right-aligned 3 px left of the battery, and rightEnd moves to its left
    		// edge.
    		paint.setTextAlign(Align.RIGHT);
    		infoText = setting.infoArea.getTimeString();
    		display.canvas.drawText(infoText, rightEnd - 3, startY, paint);
    		rightEnd -= 3;
    		rightEnd -= (int)(paint.measureText(infoText) + 1.5);
    		// The title is centred on the line; its width is twice the smaller gap from the centre
    		// to its neighbours, so it stays centred without overlapping either side.
    		int center = (page.maxLineWidth/2 + pos1.x);
    		int distance = Math.min(center - leftEnd, rightEnd - center) * 2;
    		// The average character width comes from a 4-character sample; with a distance of 300
    		// and a sample width of 80, each character counts as 20, so the title gets 15
    		// characters.
    		int charWidth = (int)((paint.measureText("字体大小") + 0.5)/4);
    		// The guard prevents dividing by zero when the sample measures under 4 px.
    		if(charWidth != 0) {
    			int countPerPage = distance/charWidth;
	    		paint.setTextAlign(Align.CENTER);
	    		infoText = setting.infoArea.getPaintBookTitle(countPerPage);
	    		display.canvas.drawText(infoText, pos1.x + page.maxLineWidth/2, startY, paint);
	    		// Restores the body text size, alignment and stroke for the drawing that follows.
	    		paint.setTextSize(setting.txtTheme.font.size);
	            paint.setTextAlign(Align.LEFT);
	            paint.setStrokeWidth(1.0f);
    		}
        }
    }
}
