package com.torsaza.framework.os.android.ui.main.config;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.PluginSetting;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import java.util.LinkedList;
import java.util.List;

/**
 * Viewer settings persist in the "kingSDK" SharedPreferences, while user themes persist as rows of
 * the SQLite table THEME. The db, sp and context fields must be set before any method here is
 * useful.
 */
public final class StorageService implements IViewerSettingDao {
	private SQLiteDatabase db;
	private Context context;
	private SharedPreferences.Editor spe;
	private SharedPreferences sp;

	public boolean settingExist() {
		return FileSystem.fileIsExist(getPrefPath(context));
	}

	private boolean createThemeTable() {
		boolean isOk = true;
		String sql;
		final String kTableName = "THEME";
		// When the table already exists this returns true without touching it. A schema change
		// here therefore never reaches an existing table.
		if (tableIsExist(kTableName) == false) {
			try {
				// loadAllUserThemes reads cursor columns by position, and its indices follow this
				// declaration order, with _ID at 0 and ANNOBKGCOLOR at 26. Inserting a column in
				// the middle shifts every later read, so new columns belong at the end.
				sql = "CREATE TABLE IF NOT EXISTS " + kTableName + "(" + "_ID INTEGER PRIMARY KEY autoincrement, "
						+ "NAME  TEXT, "
						// background section
						+ "BKGTYPE INTEGER, " + "BKGCOLOR INTEGER, " + "BKGIMG  TEXT, " + "BKGFILLMODE INTEGER, "
						// font section
						+ "FONTCOLOR INTEGER, " + "FONTSIZE INTEGER, " + "FONTNAME  TEXT, " + "COLGAP INTEGER, "
						+ "ROWGAP INTEGER, " + "ISBOLD INTEGER, " + "FONTSHADOW INTEGER, " + "QUALITY INTEGER, "
						// infoarea font size
						+ "INFOFONTSIZE INTEGER, "
						// margin section
						+ "PADDINGLEFT INTEGER, " + "PADDINGTOP INTEGER, " + "PADDINGRIGHT INTEGER, "
						+ "PADDINGBOTTOM INTEGER, "
						// selection theme
						+ "SELTXTCOLOR INTEGER, " + "SELBKGCOLOR INTEGER, "
						// hyperlink theme
						+ "TXTLINKCOLOR INTEGER, " + "IMGLINKCOLOR INTEGER, " + "CLKLINKCOLOR INTEGER, "
						+ "LINKUNDERLINE INTEGER, "
						// annotation colors
						+ "ANNOTXTCOLOR INTEGER, " + "ANNOBKGCOLOR INTEGER" + ");";
				db.execSQL(sql);
			} catch (Exception e) {
				isOk = false;
			} catch (Error ee) {
				isOk = false;
			}
		}
		return isOk;
	}

	@Override
	public List<Theme> loadAllUserThemes() {
		Theme item;
		List<Theme> items = new LinkedList<>();
		try {
			// Callers always get a list, empty when the database is missing or closed, never null.
			if (db == null || db.isOpen() == false)
				return items;
			final Cursor cur = db.query("THEME", TABLE_THEME_FLDS, null, null, null, null, null);
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
			// never runs.
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				item = new Theme();
				item.id = cur.getLong(0);
				// Flags are stored as 1/0, and any other stored value reads back as false.
				item.bkg.useImage = (cur.getInt(2) == 1);
				item.bkg.bkColor = cur.getInt(3);
				item.bkg.imgName = cur.getString(4);
				item.bkg.bkcFillMode = cur.getInt(5);
				item.font.color = cur.getInt(6);
				item.font.size = cur.getInt(7);
				item.font.name = cur.getString(8);
				item.font.colGap = cur.getInt(9);
				item.font.rowGap = cur.getInt(10);
				item.font.isBold = (cur.getInt(11) == 1);
				item.font.withShadow = (cur.getInt(12) == 1);
				item.font.renderQuality = cur.getInt(13);

				item.padding.left = cur.getInt(15);
				item.padding.top = cur.getInt(16);
				item.padding.right = cur.getInt(17);
				item.padding.bottom = cur.getInt(18);

				item.selTheme.txtColor = cur.getInt(19);
				item.selTheme.bkgColor = cur.getInt(20);

				item.linkTheme.txtLinkColor = cur.getInt(21);
				item.linkTheme.imgLinkColor = cur.getInt(22);
				item.linkTheme.clickedLinkColor = cur.getInt(23);
				item.linkTheme.showUnderline = (cur.getInt(24) == 1);

				item.selTheme.annoBkgColor = cur.getInt(26);

				items.add(item);
				cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		// If a read fails partway, the themes built before the failure are still returned.
		return items;
	}

	@Override
	public void saveUserTheme(Theme theme) {
		if (theme == null || db == null || db.isOpen() == false)
			return;
		try {
			// An id with no matching row, such as a fresh theme, is inserted. The new row id is
			// then written back into theme.id, or -1 if the insert fails.
			String whereArgs = "_ID='" + theme.id + "'";
			Cursor cur = db.query("THEME", TABLE_THEME_FLDS, whereArgs, null, null, null, null);
			cur.moveToFirst();
			boolean isEmpty = cur.isAfterLast();
			cur.close();
			// A scale of 1 stores font size and gaps unchanged, since (int)(x * 1 + 0.5) == x for
			// non-negative x.
			ContentValues values = saveThemeToContentValues(theme, 1.f);
			if (values != null) {
				if (isEmpty)
					theme.id = db.insert("THEME", "_ID", values);
				else
					db.update("THEME", values, whereArgs, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean clearUserTheme(long id) {
		// Ids of 0 or below are rejected. The return is true whether or not a row matched.
		if (id <= 0 || db.isOpen() == false)
			return false;
		db.delete("THEME", "_ID=" + id, null);
		return true;
	}

	@Override
	public void resetUserTheme() {
		if (db == null || db.isOpen() == false)
			return;
		try {
			// This removes every row but keeps the table, so later inserts need no
			// createThemeTable call.
			db.delete("THEME", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Font size, column gap, row gap and the info font size are scaled with round-half-up. For
	 * example, size 21 at scale 1.5 gives 31.5 + 0.5 = 32, and the fixed info size 15 gives 23.
	 * Padding and colours are stored unscaled. NAME and ANNOTXTCOLOR are never put, so they stay
	 * NULL on insert and unchanged on update.
	 */
	private ContentValues saveThemeToContentValues(Theme theme, float scale) {
		if (theme == null || theme == null)
			return null;
		ContentValues values = null;
		try {
			values = new ContentValues();
			// background configuration section
			values.put("BKGTYPE", theme.bkg.useImage ? 1 : 0);
			values.put("BKGCOLOR", theme.bkg.bkColor);
			values.put("BKGIMG", theme.bkg.imgName);
			values.put("BKGFILLMODE", theme.bkg.bkcFillMode);
			// font configuration section
			values.put("FONTCOLOR", theme.font.color);
			values.put("FONTSIZE", (int) (theme.font.size * scale + 0.5f));
			values.put("FONTNAME", theme.font.name);
			values.put("COLGAP", (int) (theme.font.colGap * scale + 0.5f));
			values.put("ROWGAP", (int) (theme.font.rowGap * scale + 0.5f));
			values.put("ISBOLD", theme.font.isBold ? 1 : 0);
			values.put("FONTSHADOW", theme.font.withShadow ? 1 : 0);
			values.put("QUALITY", theme.font.renderQuality);
			// infoarea font size
			values.put("INFOFONTSIZE", (int) (15.0f * scale + 0.5f));

			// margin configuration section
			values.put("PADDINGLEFT", theme.padding.left);
			values.put("PADDINGTOP", theme.padding.top);
			values.put("PADDINGRIGHT", theme.padding.right);
			values.put("PADDINGBOTTOM", theme.padding.bottom);

			// selection configuration section
			values.put("SELTXTCOLOR", theme.selTheme.txtColor);
			values.put("SELBKGCOLOR", theme.selTheme.bkgColor);

			// hyperlink configuration section
			values.put("TXTLINKCOLOR", theme.linkTheme.txtLinkColor);
			values.put("IMGLINKCOLOR", theme.linkTheme.imgLinkColor);
			values.put("CLKLINKCOLOR", theme.linkTheme.clickedLinkColor);
			values.put("LINKUNDERLINE", theme.linkTheme.showUnderline ? 1 : 0);

			// annotation config
			values.put("ANNOBKGCOLOR", theme.selTheme.annoBkgColor);
		} catch (Exception e) {
			values = null;
		} catch (Error e) {
			values = null;
		}
		return values;
	}


	@Override
	public boolean reloadSetting(ViewerSetting vs) {
		// The preferences are re-fetched only when they were already open. With sp still null,
		// loadSetting returns false. Mode 0 is Context.MODE_PRIVATE.
		if (sp != null) {
			sp = null;
			sp = context.getSharedPreferences("kingSDK", 0);
		}
		return loadSetting(vs);
	}

	@Override
	public boolean loadSetting(ViewerSetting vs) {
		if (sp == null)
			return false;
		loadGlobSetting(vs);
		loadTextSetting(vs);
		loadDayTimeModeSetting(vs);
		loadNeightModeSetting(vs);
		loadPicSetting(vs);
		loadHtmlSetting(vs);
		loadNetSetting(vs);
		return true;
	}

	@Override
	public boolean saveSetting(ViewerSetting vs) {
		if (sp == null)
			return false;
		// spe is non-null only between edit() and commit(), and every save helper below writes
		// through it. Calling them outside saveSetting or saveOnlyNetSetting fails on a null
		// editor.
		spe = sp.edit();
		saveGlobSetting(vs);
		saveTextSetting(vs);
		saveDayTimeModeTextSetting(vs);
		saveNeightModeTextSetting(vs);
		savePicSetting(vs);
		saveHtmlSetting(vs);
		saveNetSetting(vs);
		// All sections go into one commit, so either every key written here lands or none does.
		spe.commit();
		spe = null;
		return true;
	}

	/**
	 * Saves only the network setting, if the settings file already exists.
	 * 
	 * @param vs		viewersetting
	 * @return 			whether the commit succeeded.
	 */
	public boolean saveOnlyNetSetting(ViewerSetting vs) {
		// Nothing is written unless the settings file already exists and the preferences are open.
		// A net-only save therefore never starts a settings file holding just the network keys.
		if (instance() == null || instance().settingExist() == false || sp == null)
			return false;
		spe = sp.edit();
		saveNetSetting(vs);
		// commit() writes synchronously and reports whether the write reached storage.
		boolean ret = spe.commit();
		spe = null;
		return ret;
	}

	private void saveGlobSetting(ViewerSetting vs) {
		GlobSetting gs = vs.globSetting;
		putInt("sys_set_common_screen_mode", gs.screenMode);
		putInt("sys_set_common_keep_screen_on", gs.screenCanSuspend);
		putInt("sys_set_common_screen_light1", gs.screenLight);
		putInt("sys_set_common_auto_save_secs", gs.autoSaveSeconds);
		spe.putBoolean("sys_set_common_show_last_read", gs.startupShowBookShelf);
		spe.putBoolean("sys_set_show_sys_caption", gs.showSysCaptionBar);
		spe.putBoolean("sys_set_show_quit_dlg1", gs.showQuitConfirmDlg);
		spe.putString("sys_txt_def_tool", gs.txtDefaultToolName);
		spe.putString("sys_pic_def_tool", gs.picDefaultToolName);
		putInt("sys_set_screen_reading_mode", gs.readingFontMode);

		WorkArea workArea = vs.workArea;
		spe.putInt("sys_set_workarea_margin_top_v2", workArea.pageVGap0);
		spe.putInt("sys_set_workarea_margin_bottom_v2", workArea.pageVGap1);
		spe.putInt("sys_set_workarea_margin_left_v2", workArea.pageHGap0);
		spe.putInt("sys_set_workarea_margin_right_v2", workArea.pageHGap1);

		MultimediaSetting ms = vs.mediaSetting;
		spe.putBoolean("sys_set_enable_sound_fx", ms.enableSoundFX);
		putInt("sys_set_txt_page_fx_type", ms.aniFXTxtNextPage.fxType);
		putInt("sys_set_pic_page_fx_type", ms.aniFXPicNextPage.fxType);
		putInt("sys_set_file_change_fx_type", ms.aniFXFileChanged.fxType);
		putInt("sys_set_navigate_fx_type", ms.aniFXNavigateFront.fxType);
		// One duration key serves all four effects, and its value is taken from the text page-turn
		// effect only.
		putInt("sys_set_fx_duration", ms.aniFXTxtNextPage.fxDuration);

		InfoArea ia = vs.infoArea;
		spe.putInt("sys_set_infoarea_font_size", ia.infoFontSize);
		spe.putBoolean("sys_set_infoarea_show_bettery_icon", ia.showBatteryIcon);

		Toolbar tb = vs.toolbar;
		// Each toolbar array must hold at least five entries, or the save stops with an index
		// exception before commit.
		putInt("sys_set_txt_tb_1", tb.txtCmds[0]);
		putInt("sys_set_txt_tb_2", tb.txtCmds[1]);
		putInt("sys_set_txt_tb_3", tb.txtCmds[2]);
		putInt("sys_set_txt_tb_4", tb.txtCmds[3]);
		putInt("sys_set_txt_tb_5", tb.txtCmds[4]);

		putInt("sys_set_pic_tb_1", tb.picCmds[0]);
		putInt("sys_set_pic_tb_2", tb.picCmds[1]);
		putInt("sys_set_pic_tb_3", tb.picCmds[2]);
		putInt("sys_set_pic_tb_4", tb.picCmds[3]);
		putInt("sys_set_pic_tb_5", tb.picCmds[4]);

		putInt("sys_set_html_tb_1", tb.htmlCmds[0]);
		putInt("sys_set_html_tb_2", tb.htmlCmds[1]);
		putInt("sys_set_html_tb_3", tb.htmlCmds[2]);
		putInt("sys_set_html_tb_4", tb.htmlCmds[3]);
		putInt("sys_set_html_tb_5", tb.htmlCmds[4]);

		PluginSetting ps = vs.pluginSetting;
		spe.putBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
		spe.putBoolean("sys_set_plugin_comic", ps.comicIsEnable);
		spe.putBoolean("sys_set_plugin_mx", ps.mxIsEnable);
		spe.putBoolean("sys_set_plugin_voice", ps.voiceIsEnable);
	}

	private void saveTextSetting(ViewerSetting vs) {
		ScrollMode sm = vs.txtSetting.settingScrollMode;
		putInt("txt_set_scroll_mode", sm.scrollMode);
		spe.putInt("txt_set_scroll_timing", sm.waitTime);
		spe.putInt("txt_set_scroll_speed", sm.scrollPixels);

		TextNormalSetting tns = vs.txtSetting;
		spe.putBoolean("txt_set_common_show_summary", tns.showInfoInFullScreen);
		spe.putBoolean("txt_set_common_search_from_begin", tns.isSearchFromBegin);
		spe.putBoolean("txt_set_common_auto_next_file", tns.autoNextFile);
		spe.putBoolean("txt_set_common_keep_last_line", tns.saveLastLine);

		// The charset key always receives TextEncoding.DefaultAnsiCharsetName, whatever the viewer
		// setting holds.
		spe.putString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);
		// The heap size is narrowed to int before storing.
		putInt("sys_set_common_reading_cache", (int) vs.globSetting.vmMinHeapSize);

		TextTypeset transform = vs.txtTypeset;
		spe.putBoolean("txt_set_typeset_indent", transform.isFirstLineIndent);
		putInt("txt_set_typeset_zip_blank", transform.zipBlankCount);
		spe.putBoolean("txt_set_typeset_work_break", transform.isWordBreak);
		spe.putBoolean("txt_set_typeset_combine_break_line", transform.isSmartEnter);
		spe.putBoolean("txt_set_typeset_vertical_mode", transform.isVertical);
		putInt("txt_set_typeset_chinese_covert_mode", transform.chineseCovertMode);

		TextGestureSetting gs = vs.txtGesture;
		putBoolean("txt_set_gesture_l2r_v2", gs.gtl2rIsTurnPage);
		putBoolean("txt_set_gesture_t2b", gs.gtt2bIsAniScroll);
		putBoolean("txt_set_gesture_show_menu", gs.gtShowMenu);
		putInt("txt_set_gesture_clk", gs.gtclkMode);
		putInt("txt_set_gesture_clk_interval", gs.gtClickInterval);
		putBoolean("txt_set_gesture_lt2lb", gs.gtlt2lbIsAdjustBrightness);
		putBoolean("txt_set_gesture_rt2rb", gs.gtrt2tbIsDynaimcZoom);
		spe.putBoolean("txt_set_gesture_mulpt_zoom", gs.gtMultiPtsZoom);

		TextBackground bkg = vs.txtTheme.bkg;
		spe.putInt("txt_set_theme_bkg_color_v2", bkg.bkColor);
		putInt("txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
		spe.putBoolean("txt_set_theme_bkg_use_img_v2", bkg.useImage);
		// Storing null through SharedPreferences.Editor removes the key, so with no image in use
		// the old image name is erased.
		spe.putString("txt_set_theme_bkg_img_v2", bkg.useImage ? bkg.imgName : null);
		
		TextFont font = vs.txtTheme.font;
		spe.putBoolean("txt_set_theme_font_bold", font.isBold);
		spe.putBoolean("txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		spe.putBoolean("txt_set_theme_font_shadow", font.withShadow);
		spe.putString("txt_set_theme_font_name", font.name);
		putInt("txt_set_theme_font_render_quality", font.renderQuality);
		spe.putInt("txt_set_theme_font_size_v2", font.size);
		spe.putInt("txt_set_theme_font_row_gap", font.rowGap);
		spe.putInt("txt_set_theme_font_color_v2", font.color);
		
		HyperLinkTheme ht = vs.txtTheme.linkTheme;
		spe.putInt("txt_set_theme_link_tc", ht.txtLinkColor);
		spe.putInt("txt_set_theme_link_ic", ht.imgLinkColor);
		spe.putInt("txt_set_theme_link_cc", ht.clickedLinkColor);

		SelectionTheme st = vs.txtTheme.selTheme;
		spe.putInt("txt_set_theme_sel_bkc", st.bkgColor);
		spe.putInt("txt_set_theme_sel_tc", st.txtColor);
		spe.putInt("txt_set_theme_anno_bkc", st.annoBkgColor);

		// This value is taken from the static ThemePage.CUR_SEL_ID, not from vs.
		spe.putLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

		spe.putInt("txt_set_kb_vol_up", vs.txtKeyboard.keyVolUp);
		spe.putInt("txt_set_kb_vol_down", vs.txtKeyboard.keyVolDown);
	}

	/**
	 * These keys repeat the text-theme keys with a "daytime_" prefix and add screen light.
	 * loadDayTimeModeSetting has to read exactly these names.
	 */
	private void saveDayTimeModeTextSetting(ViewerSetting vs) {
		TextBackground bkg = vs.txtDayTimeTheme.bkg;

		spe.putInt("daytime_txt_set_theme_bkg_color_v2", bkg.bkColor);
		putInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
		spe.putBoolean("daytime_txt_set_theme_bkg_use_img_v2", bkg.useImage);
		spe.putString("daytime_txt_set_theme_bkg_img_v2", bkg.useImage ? bkg.imgName : null);
		TextFont font = vs.txtDayTimeTheme.font;
		spe.putBoolean("daytime_txt_set_theme_font_bold", font.isBold);
		spe.putBoolean("daytime_txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		spe.putBoolean("daytime_txt_set_theme_font_shadow", font.withShadow);
		spe.putString("daytime_txt_set_theme_font_name", font.name);
		putInt("daytime_txt_set_theme_font_render_quality", font.renderQuality);
		spe.putInt("daytime_txt_set_theme_font_size_v2", font.size);
		spe.putInt("daytime_txt_set_theme_font_row_gap", font.rowGap);
		spe.putInt("daytime_txt_set_theme_font_color_v2", font.color);

		HyperLinkTheme ht = vs.txtDayTimeTheme.linkTheme;
		spe.putInt("daytime_txt_set_theme_link_tc", ht.txtLinkColor);
		spe.putInt("daytime_txt_set_theme_link_ic", ht.imgLinkColor);
		spe.putInt("daytime_txt_set_theme_link_cc", ht.clickedLinkColor);

		SelectionTheme st = vs.txtDayTimeTheme.selTheme;
		spe.putInt("daytime_txt_set_theme_sel_bkc", st.bkgColor);
		spe.putInt("daytime_txt_set_theme_sel_tc", st.txtColor);
		spe.putInt("daytime_txt_set_theme_anno_bkc", st.annoBkgColor);

		spe.putInt("daytime_screenlight", vs.txtDayTimeTheme.screenLight);
	}

}
