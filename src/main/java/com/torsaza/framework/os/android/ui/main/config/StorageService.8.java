package com.torsaza.framework.os.android.ui.main.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.model.viewer.config.PluginSetting;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.ui.page.ThemePage;

/**
 * Maps ViewerSetting fields to SharedPreferences keys. Loaders pass the field's current value as
 * the default, so a missing key leaves that field as it was; the key names and value types must
 * stay as they are, or stored values stop being found.
 */
public final class StorageService implements IViewerSettingDao {
	private Context context;
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;

	/**
	 * Only stages values in spe. Nothing reaches storage until the editor is committed or applied.
	 */
	private void saveNeightModeTextSetting(ViewerSetting vs) {
		TextBackground bg = vs.txtNeightTheme.bkg;
		spe.putInt("neight_txt_set_theme_bkg_color_v2", bg.bkColor);
		putInt("neight_txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		spe.putBoolean("neight_txt_set_theme_bkg_use_img_v2", bg.useImage);
		// When no image is used, null is stored. Loaders read the name only when the use-image
		// flag is true, so the stored null is never read back.
		spe.putString("neight_txt_set_theme_bkg_img_v2", bg.useImage ? bg.imgName : null);
		TextFont txtFont = vs.txtNeightTheme.font;
		spe.putBoolean("neight_txt_set_theme_font_bold", txtFont.isBold);
		spe.putBoolean("neight_txt_set_theme_font_anti_flicker", txtFont.isAntiFlicker);
		spe.putBoolean("neight_txt_set_theme_font_shadow", txtFont.withShadow);
		spe.putString("neight_txt_set_theme_font_name", txtFont.name);
		putInt("neight_txt_set_theme_font_render_quality", txtFont.renderQuality);
		spe.putInt("neight_txt_set_theme_font_size_v2", txtFont.size);
		spe.putInt("neight_txt_set_theme_font_row_gap", txtFont.rowGap);
		spe.putInt("neight_txt_set_theme_font_color_v2", txtFont.color);
		HyperLinkTheme hlTheme = vs.txtNeightTheme.linkTheme;
		spe.putInt("neight_txt_set_theme_link_tc", hlTheme.txtLinkColor);
		spe.putInt("neight_txt_set_theme_link_ic", hlTheme.imgLinkColor);
		spe.putInt("neight_txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtNeightTheme.selTheme;
		spe.putInt("neight_txt_set_theme_sel_bkc", selTheme.bkgColor);
		spe.putInt("neight_txt_set_theme_sel_tc", selTheme.txtColor);
		spe.putInt("neight_txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		spe.putInt("neight_screenlight", vs.txtNeightTheme.screenLight);
	}

	private void loadDayTimeModeSetting(ViewerSetting vs) {
		TextBackground bg = vs.txtDayTimeTheme.bkg;
		bg.bkcFillMode = getInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		bg.bkColor = sp.getInt("daytime_txt_set_theme_bkg_color_v2", bg.bkColor);
		boolean missBgImg = false;
		bg.useImage = sp.getBoolean("daytime_txt_set_theme_bkg_use_img_v2", bg.useImage);
		if (bg.useImage) {
			bg.imgName = sp.getString("daytime_txt_set_theme_bkg_img_v2", bg.imgName);
			if (bg.imgName == null || (bg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bg.imgName))) {
				missBgImg = true;
			}
		}
		TextFont txtFont = vs.txtDayTimeTheme.font;
		txtFont.isBold = sp.getBoolean("daytime_txt_set_theme_font_bold", txtFont.isBold);
		txtFont.isAntiFlicker = sp.getBoolean("daytime_txt_set_theme_font_anti_flicker", txtFont.isAntiFlicker);
		txtFont.withShadow = sp.getBoolean("daytime_txt_set_theme_font_shadow", txtFont.withShadow);
		txtFont.name = sp.getString("daytime_txt_set_theme_font_name", txtFont.name);
		txtFont.renderQuality = getInt("daytime_txt_set_theme_font_render_quality", txtFont.renderQuality);
		txtFont.size = sp.getInt("daytime_txt_set_theme_font_size_v2", txtFont.size);
		txtFont.rowGap = sp.getInt("daytime_txt_set_theme_font_row_gap", txtFont.rowGap);
		txtFont.color = sp.getInt("daytime_txt_set_theme_font_color_v2", txtFont.color);
		if (missBgImg) vs.txtTheme.setThemeTemplate(4);
		HyperLinkTheme hlTheme = vs.txtDayTimeTheme.linkTheme;
		hlTheme.txtLinkColor = sp.getInt("daytime_txt_set_theme_link_tc", hlTheme.txtLinkColor);
		hlTheme.imgLinkColor = sp.getInt("daytime_txt_set_theme_link_ic", hlTheme.imgLinkColor);
		hlTheme.clickedLinkColor = sp.getInt("daytime_txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtDayTimeTheme.selTheme;
		selTheme.bkgColor = sp.getInt("daytime_txt_set_theme_sel_bkc", selTheme.bkgColor);
		selTheme.txtColor = sp.getInt("daytime_txt_set_theme_sel_tc", selTheme.txtColor);
		selTheme.annoBkgColor = sp.getInt("daytime_txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		// Falls back to the global brightness, so loadGlobSetting must run before this for the
		// fallback to be the loaded value and not the initial one.
		vs.txtDayTimeTheme.screenLight = sp.getInt("daytime_screenlight", vs.globSetting.screenLight);
	}

	private void loadGlobSetting(ViewerSetting vs) {
		GlobSetting gs = vs.globSetting;
		// -1 marks brightness as unknown. It stays -1 if the context is not an Activity or the
		// lookup throws, since both are caught below.
		float sl = -1.0F;
		try {
			sl = AndroidHardware.getActivityBrightness((Activity) context);
		} catch (Exception | Error e) {
			// Brightness unavailable; keep -1 (system default).
		}
		// Converts a fraction to a percentage, e.g. 0.5 gives 50; -1 passes through unchanged.
		int ssl = (int) (sl == -1 ? -1 : 100 * sl);
		gs.screenMode = getInt("sys_set_common_screen_mode", gs.screenMode);
		gs.screenCanSuspend = getInt("sys_set_common_keep_screen_on", gs.screenCanSuspend);
		// A stored value always wins; the current window brightness is used only when the key has
		// never been saved.
		gs.screenLight = getInt("sys_set_common_screen_light1", ssl);
		gs.autoSaveSeconds = getInt("sys_set_common_auto_save_secs", gs.autoSaveSeconds);
		gs.startupShowBookShelf = sp.getBoolean("sys_set_common_show_last_read", gs.startupShowBookShelf);
		gs.showSysCaptionBar = sp.getBoolean("sys_set_show_sys_caption", gs.showSysCaptionBar);
		gs.showQuitConfirmDlg = sp.getBoolean("sys_set_show_quit_dlg1", gs.showQuitConfirmDlg);

		gs.txtDefaultToolName = sp.getString("sys_txt_def_tool", gs.txtDefaultToolName);
		gs.picDefaultToolName = sp.getString("sys_pic_def_tool", gs.picDefaultToolName);

		// Defaults to 0, not to the field's current value, so an absent key resets this field.
		gs.readingFontMode = getInt("sys_set_screen_reading_mode", 0);

		// Init touch gesture.
		TextGestureSetting gesture = vs.txtGesture;
		// Resets gestures here; loadTextSetting then applies the stored gesture keys on top.
		// Running it after loadTextSetting would discard the stored values.
		gesture.setDefault();

		WorkArea workArea = vs.workArea;
		workArea.pageVGap0 = sp.getInt("sys_set_workarea_margin_top_v2", workArea.pageVGap0);
		workArea.pageVGap1 = sp.getInt("sys_set_workarea_margin_bottom_v2", workArea.pageVGap1);
		workArea.pageHGap0 = sp.getInt("sys_set_workarea_margin_left_v2", workArea.pageHGap0);
		workArea.pageHGap1 = sp.getInt("sys_set_workarea_margin_right_v2", workArea.pageHGap1);

		MultimediaSetting mediaSetting = vs.mediaSetting;
		mediaSetting.enableSoundFX = sp.getBoolean("sys_set_enable_sound_fx", mediaSetting.enableSoundFX);
		mediaSetting.aniFXTxtNextPage.fxType = getInt("sys_set_txt_page_fx_type", mediaSetting.aniFXTxtNextPage.fxType);
		mediaSetting.aniFXPicNextPage.fxType = getInt("sys_set_pic_page_fx_type", mediaSetting.aniFXPicNextPage.fxType);
		mediaSetting.aniFXNavigateFront.fxType = getInt("sys_set_navigate_fx_type", mediaSetting.aniFXNavigateFront.fxType);
		mediaSetting.aniFXFileChanged.fxType = getInt("sys_set_file_change_fx_type", mediaSetting.aniFXFileChanged.fxType);
		// The fx types read above go through the setters so anything they derive matches the
		// loaded type.
		mediaSetting.setTxtTurnPageAni(mediaSetting.aniFXTxtNextPage.fxType);
		mediaSetting.setPicTurnPageAni(mediaSetting.aniFXPicNextPage.fxType);
		mediaSetting.setNavigationAni(mediaSetting.aniFXNavigateFront.fxType);

		// Defaults to 400 when unset, regardless of the current duration.
		mediaSetting.setDuration(getInt("sys_set_fx_duration", 400));

		InfoArea infoArea = vs.infoArea;
		infoArea.showBatteryIcon = sp.getBoolean("sys_set_infoarea_show_bettery_icon", infoArea.showBatteryIcon);

		// Init cmds on tool bar.
		Toolbar tb = vs.toolbar;
		// Keys are numbered 1 to 5 and map to indices 0 to 4, so each command array needs at least
		// five slots.
		tb.txtCmds[0] = getInt("sys_set_txt_tb_1", tb.txtCmds[0]);
		tb.txtCmds[1] = getInt("sys_set_txt_tb_2", tb.txtCmds[1]);
		tb.txtCmds[2] = getInt("sys_set_txt_tb_3", tb.txtCmds[2]);
		tb.txtCmds[3] = getInt("sys_set_txt_tb_4", tb.txtCmds[3]);
		tb.txtCmds[4] = getInt("sys_set_txt_tb_5", tb.txtCmds[4]);
		tb.picCmds[0] = getInt("sys_set_pic_tb_1", tb.picCmds[0]);
		tb.picCmds[1] = getInt("sys_set_pic_tb_2", tb.picCmds[1]);
		tb.picCmds[2] = getInt("sys_set_pic_tb_3", tb.picCmds[2]);
		tb.picCmds[3] = getInt("sys_set_pic_tb_4", tb.picCmds[3]);
		tb.picCmds[4] = getInt("sys_set_pic_tb_5", tb.picCmds[4]);
		tb.htmlCmds[0] = getInt("sys_set_html_tb_1", tb.htmlCmds[0]);
		tb.htmlCmds[1] = getInt("sys_set_html_tb_2", tb.htmlCmds[1]);
		tb.htmlCmds[2] = getInt("sys_set_html_tb_3", tb.htmlCmds[2]);
		tb.htmlCmds[3] = getInt("sys_set_html_tb_4", tb.htmlCmds[3]);
		tb.htmlCmds[4] = getInt("sys_set_html_tb_5", tb.htmlCmds[4]);

		// Load plugin settings.
		PluginSetting ps = vs.pluginSetting;
		ps.pdfIsEnable = sp.getBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
		ps.comicIsEnable = sp.getBoolean("sys_set_plugin_comic", ps.comicIsEnable);
		ps.mxIsEnable = sp.getBoolean("sys_set_plugin_mx", ps.mxIsEnable);
		ps.voiceIsEnable = sp.getBoolean("sys_set_plugin_voice", ps.voiceIsEnable);
	}

	private void loadTextSetting(ViewerSetting vs) {
		TextNormalSetting comSet = vs.txtSetting;
		ScrollMode sm = comSet.settingScrollMode;
		sm.scrollMode = getInt("txt_set_scroll_mode", sm.scrollMode); // auto scroll mode.
		sm.waitTime = sp.getInt("txt_set_scroll_timing", sm.waitTime); // auto scroll.
		sm.scrollPixels = sp.getInt("txt_set_scroll_speed", sm.scrollPixels); // scroll speed.
		comSet.showInfoInFullScreen = sp.getBoolean("txt_set_common_show_summary", comSet.showInfoInFullScreen);
		comSet.isSearchFromBegin = sp.getBoolean("txt_set_common_search_from_begin", comSet.isSearchFromBegin);
		// Defaults to 0 when unset, overwriting whatever the field held.
		vs.globSetting.vmMinHeapSize = getInt("sys_set_common_reading_cache", 0);
		comSet.autoNextFile = sp.getBoolean("txt_set_common_auto_next_file", comSet.autoNextFile);
		comSet.saveLastLine = sp.getBoolean("txt_set_common_keep_last_line", comSet.saveLastLine);
		// Writes a static field, so the loaded charset applies to every TextEncoding user, not
		// just this ViewerSetting.
		TextEncoding.DefaultAnsiCharsetName = sp.getString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);

		// Load typeset norm
		TextTypeset typesetMode = vs.txtTypeset;
		typesetMode.isFirstLineIndent = sp.getBoolean("txt_set_typeset_indent", typesetMode.isFirstLineIndent);
		typesetMode.zipBlankCount = getInt("txt_set_typeset_zip_blank", typesetMode.zipBlankCount);
		typesetMode.chineseCovertMode = getInt("txt_set_typeset_chinese_covert_mode", typesetMode.chineseCovertMode);
		typesetMode.isWordBreak = sp.getBoolean("txt_set_typeset_work_break", typesetMode.isWordBreak);
		typesetMode.isSmartEnter = sp.getBoolean("txt_set_typeset_combine_break_line", typesetMode.isSmartEnter);
		typesetMode.isVertical = sp.getBoolean("txt_set_typeset_vertical_mode", typesetMode.isVertical);

		// Load gesture settings.
		TextGestureSetting gesture = vs.txtGesture;
		gesture.gtl2rIsTurnPage = getBoolean("txt_set_gesture_l2r_v2", gesture.gtl2rIsTurnPage);
		gesture.gtt2bIsAniScroll = getBoolean("txt_set_gesture_t2b", gesture.gtt2bIsAniScroll);
		gesture.gtShowMenu = getBoolean("txt_set_gesture_show_menu", gesture.gtShowMenu);
		gesture.gtclkMode = getInt("txt_set_gesture_clk", gesture.gtclkMode);
		gesture.gtClickInterval = getInt("txt_set_gesture_clk_interval", gesture.gtClickInterval);
		gesture.gtlt2lbIsAdjustBrightness = getBoolean("txt_set_gesture_lt2lb", gesture.gtlt2lbIsAdjustBrightness);
		gesture.gtrt2tbIsDynaimcZoom = getBoolean("txt_set_gesture_rt2rb", gesture.gtrt2tbIsDynaimcZoom);
		gesture.gtMultiPtsZoom = sp.getBoolean("txt_set_gesture_mulpt_zoom", gesture.gtMultiPtsZoom);

		TextBackground bg = vs.txtTheme.bkg;
		bg.bkcFillMode = getInt("txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		bg.bkColor = sp.getInt("txt_set_theme_bkg_color_v2", bg.bkColor);
		boolean missBgImg = false;
		bg.useImage = sp.getBoolean("txt_set_theme_bkg_use_img_v2", bg.useImage);
		if (bg.useImage) {
			bg.imgName = sp.getString("txt_set_theme_bkg_img_v2", bg.imgName);
			// An image counts as missing when the name is null, or when it is neither a built-in
			// resource (-1 means none) nor an existing file.
			if (bg.imgName == null || (bg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bg.imgName))) {
				missBgImg = true;
			}
		}
		TextFont font = vs.txtTheme.font;
		font.isBold = sp.getBoolean("txt_set_theme_font_bold", font.isBold);
		font.renderQuality = getInt("txt_set_theme_font_render_quality", font.renderQuality);
		font.name = sp.getString("txt_set_theme_font_name", font.name);
		font.isAntiFlicker = sp.getBoolean("txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		font.withShadow = sp.getBoolean("txt_set_theme_font_shadow", font.withShadow);
		font.size = sp.getInt("txt_set_theme_font_size_v2", font.size);
		font.rowGap = sp.getInt("txt_set_theme_font_row_gap", font.rowGap);
		font.color = sp.getInt("txt_set_theme_font_color_v2", font.color);
		// If the stored image is missing, theme template 4 is applied. This runs after the
		// background and font keys are read, so those stored values do not overwrite what the
		// template sets.
		if (missBgImg) vs.txtTheme.setThemeTemplate(4);
		HyperLinkTheme hlTheme = vs.txtTheme.linkTheme;
		hlTheme.txtLinkColor = sp.getInt("txt_set_theme_link_tc", hlTheme.txtLinkColor);
		hlTheme.imgLinkColor = sp.getInt("txt_set_theme_link_ic", hlTheme.imgLinkColor);
		hlTheme.clickedLinkColor = sp.getInt("txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtTheme.selTheme;
		selTheme.bkgColor = sp.getInt("txt_set_theme_sel_bkc", selTheme.bkgColor);
		selTheme.txtColor = sp.getInt("txt_set_theme_sel_tc", selTheme.txtColor);
		selTheme.annoBkgColor = sp.getInt("txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		// Stored in a static field shared across ThemePage instances; read as a long, so it must
		// be saved with putLong.
		ThemePage.CUR_SEL_ID = sp.getLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

		// Load key board setting.
		vs.txtKeyboard.keyVolUp = sp.getInt("txt_set_kb_vol_up", vs.txtKeyboard.keyVolUp);
		vs.txtKeyboard.keyVolDown = sp.getInt("txt_set_kb_vol_down", vs.txtKeyboard.keyVolDown);

		// The picture viewer shares the volume key setting with the text viewer.
		vs.picKeyboard.keyVolUp = vs.txtKeyboard.keyVolUp;
		vs.picKeyboard.keyVolDown = vs.txtKeyboard.keyVolDown;
	}

	private void savePicSetting(ViewerSetting vs) {
		PicNormalSetting comSet = vs.picSetting;
		putInt("pic_set_open_mode", comSet.picOpenMode);
		putInt("pic_set_align_mode", comSet.picAlignMode);
		// The key name stays as it is although it holds keepLastZoomScale; stored values are read
		// back under this name.
		spe.putBoolean("pic_set_comic_mode", comSet.keepLastZoomScale);
	}

	private void saveHtmlSetting(ViewerSetting vs) {
		HtmlSetting cs = vs.htmlSetting;
		spe.putBoolean("html_set_auto_fit_screen_width", cs.autoFitScreenWidth);
		spe.putBoolean("html_set_block_network_image", cs.blockNetworkImage);
		spe.putBoolean("html_set_is_text_mode", cs.isTextMode);
		spe.putBoolean("html_set_show_zoom_controls", cs.showZoomInControls);
		spe.putInt("html_set_scale", cs.scale);
	}

	private void saveNetSetting(ViewerSetting vs) {
		UpdateSetting us = vs.updateSetting;
		spe.putLong("update_time", us.lastUpdateTime);
		// Saved as a long. Reading it back with getInt on SharedPreferences throws
		// ClassCastException, so readers must use getLong.
		spe.putLong("shelf_show_mode", us.shelfShowMode);
		spe.putLong("check_notification_time", us.lastCheckNotificationTime);
		spe.putLong("enter_bookstore_time", us.lastEnterBookStoreTime);
		spe.putLong("check_upload_book_time", us.lastUploadBookTime);
	}
}
