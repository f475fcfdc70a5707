/*
 * Adapts the platform-neutral KJViewer reader core to an Android activity and its reading frame:
 * it loads settings, applies brightness, orientation and screen timeout, tracks battery level, and
 * builds per-document tool pools. Numeric command ids arrive at onViewerCmd, which offers each one
 * to the frame, the owner view and the open document before handling it locally by opening
 * dialogs, online-store pages or child activities. Results from those child activities come back
 * through onActivityResult under the same request codes. Page-change animations are built from a
 * screenshot held in lastScreen, taken before an open or navigation and consumed by
 * createBmpAnimator. Call initKJViewer before any other method, because many methods use the
 * activity without a null check, and call exit to unregister the battery receiver and release the
 * sound player.
 */
package com.torsaza.framework.os.android.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.IKJViewerTimerTaskCallback;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerTxtSelTool;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.AppSettingLightActivity;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.FeedbackActivity;
import com.torsaza.framework.os.android.ui.activity.InnerFileActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.AndroidAsyncTaskOpenFile;
import com.torsaza.framework.os.android.ui.main.AndroidBmpAnimator;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.AdjustBkgPage;
import com.torsaza.framework.os.android.ui.page.AdjustFontPage;
import com.torsaza.framework.os.android.ui.page.FontSettingPage;
import com.torsaza.framework.os.android.ui.page.GestureBrightnessPage;
import com.torsaza.framework.os.android.ui.page.GesturePage;
import com.torsaza.framework.os.android.ui.page.KeyboardPage;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.page.OfficialPluginPage;
import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.ThirdPartyPluginPage;
import com.torsaza.framework.os.android.ui.page.TypesettingPage;
import com.torsaza.framework.os.android.ui.page.ZoomAndBrightnessPage;
import com.torsaza.framework.os.android.ui.page.seting.AnimationSoundPage;
import com.torsaza.framework.os.android.ui.page.seting.AssistantPage;
import com.torsaza.framework.os.android.ui.page.seting.ClickSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.OtherSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.ReadingScrollPage;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.TabDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.KreaderDialog;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class AndroidKJViewer extends KJViewer {
	private Activity activity = null;
	private AndroidKJFileViewFrame frame = null;
	/**
	 * Copy of the background last painted by changeViewBkg. It is compared with the live theme
	 * background so the view is repainted only when something changed, and setting it to null
	 * forces the next repaint.
	 */
	private TextBackground curBkg = null;
	/**
	 * Page-turn sound player. It is created lazily on a worker thread in turnPageSoundPlay and
	 * released in exit, and both places touch it only while holding the lock on this viewer.
	 */
	private MediaPlayer mediaPlayer = null;

	/**
	 * Snapshot of the screen taken before a file open or a navigation step. createBmpAnimator
	 * takes it over as the starting frame and nulls the field, and clearLastScreen recycles
	 * whatever is still held.
	 */
	public Bitmap lastScreen;

	/**
	 * Gradient directions indexed by bkcFillMode - 1, so fill mode 1 gives BL_TR and mode 8 gives
	 * RIGHT_LEFT. Mode 0 paints a solid color and never reads this array.
	 */
	private static final GradientDrawable.Orientation[] Orient = { GradientDrawable.Orientation.BL_TR,
			GradientDrawable.Orientation.BR_TL, GradientDrawable.Orientation.TL_BR, GradientDrawable.Orientation.TR_BL,
			GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.TOP_BOTTOM,
			GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.RIGHT_LEFT };

	/**
	 * Turns the battery broadcast into a percentage for the viewer. registReceiver registers it,
	 * and exit unregisters it once and then nulls the field.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		// 监听电池的状态的功能
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Missing extras default to level 0 and scale 100, which gives 0 percent.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Level is scaled to a percentage, e.g. level 45 with scale 50 gives 45 * 100 / 50
				// = 90. The byte holds the result while level does not exceed scale.
				byte quantity = (byte) (level * 100 / scale);
				setBetteryLife(quantity);
			}

		}
	};

	public AndroidKJViewer(AndroidKJFileViewFrame frame) {
		// Only the frame is known here; the activity and settings arrive later through
		// initKJViewer.
		this.frame = frame;
	}

	public void initKJViewer(Activity activity) {
		// The activity must be stored before loading, because the null-DAO branch of loadSetting
		// and every step of resetKJViewerEnv pass it to platform calls.
		this.activity = activity;
		loadSetting(StorageService.instance());
		resetKJViewerEnv();
	}

	public void registReceiver() {
		if (activity != null) {
			// 注册广播接收者
			activity.registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	/**
	 * With a DAO, only its reference is kept, and setting and history are taken from the objects
	 * already held by ApplicationInfo rather than read through the DAO. Without one, the
	 * application service is started and the superclass loads from the storage service instance.
	 * Both paths then apply the startup full-screen flag, and the method always returns true.
	 */
	@Override
	public boolean loadSetting(IViewerSettingDao settingDao) {
		if (settingDao != null) {
			this.settingDao = settingDao;
			setting = ApplicationInfo.setting;
			readHis = ApplicationInfo.history;
		} else {
			ApplicationInfo.startService(activity);
			super.loadSetting(StorageService.instance());
		}

		setFullScreen(setting.globSetting.startupIsFullScreen);
		return true;
	}

	@Override
	public void exit(boolean releaseRes) {

		MLog.d("RESOURCE", "#####################AndroidKJViewer exit ");
		// The close flag is raised before anything is torn down, so code that checks it sees the
		// viewer as closing while listeners, toasts, receiver and player are released. Any
		// exception in this block is swallowed, so exit never throws.
		setRequireCloseFlag(true);
		try {
			clearListener();
			ToastHelper.cancel();
			if (batteryInfoReceiver != null) {
				MLog.d("RESOURCE", "########### unregisterReciver(batteryInfoReceiver)");
				activity.unregisterReceiver(batteryInfoReceiver);
				// Nulling the field makes a second exit skip unregisterReceiver, which throws for
				// a receiver that is no longer registered.
				batteryInfoReceiver = null;
			}
			// The same lock is taken by the sound thread in turnPageSoundPlay, so the player
			// cannot be released while that thread is restarting it.
			synchronized (this) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			// The superclass releases its resources only when isInDataLoading returns false;
			// otherwise the release is not done in this call.
			if (!isInDataLoading()) {
				MLog.d("RESOURCE", "!!!!!!!!! in data loading, don't release resource now ");
				super.releaseResource(releaseRes);
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void recycle() {
		// After the superclass recycles, temporary files are deleted, including the copies
		// onCmd_Share makes. The held screenshot and the animator's cached screenshots are also
		// freed.
		super.recycle();
		FileSystem.clearAllTempFile();
		clearLastScreen();
		AndroidBmpAnimator.clearScreenShots();
	}

	/**
	 * Pushes the global settings into the activity: orientation, brightness and screen-off
	 * timeout. It then lets the owner view reset itself and syncs the bottom bar's night-mode
	 * state. It runs after init, after the settings activity returns (request 107) and after a
	 * settings reset.
	 */
	public void resetKJViewerEnv() {
		// update orientation of screen
		AndroidHardware.setActivityOrientation(activity, setting.globSetting.screenMode);

		// update brightness of screen

		boolean isSystemLight = SharedPreferenceUtils.getSP(activity, "isSystemLight", "isSystemLight", false);
		// When the isSystemLight preference is on, brightness follows the system. A manual system
		// value is scaled by 100 (0.6 becomes 60), and automatic brightness passes -1. When the
		// preference is off, the stored screenLight value is used.
		if (isSystemLight) {
			if (!AndroidHardware.isAutoBrightness(activity)) {
				float light = AndroidHardware.getSystemBrightness(activity);
				AndroidHardware.setActivityBrightness(activity, (int) (100f * light));
			} else {
				AndroidHardware.setActivityBrightness(activity, -1);
			}
		} else {
			AndroidHardware.setActivityBrightness(activity, setting.globSetting.screenLight);
		}

		// update screen-off timeout
		if (setting.globSetting.screenCanSuspend == 2) {
			AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 5 * 60 * 1000);
		} else if (setting.globSetting.screenCanSuspend == 3) {
			AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 30 * 60 * 1000);
		} else {
			AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 0);
		}

		// The owner view may be absent before a document view is attached, so it is checked first.
		if (getOwner() != null) {
			getOwner().resetKJViewerEnv();
		}
		if (frame != null) {
			frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
		}
	}

	@Override
	public boolean asyncOpenFile(String filePath, Bookmark bmc, int opCmdId) {
		clearLastScreen();
		if (isOpen()) {
			lastScreen = createScreenShots(getActiveView());
		}
		AndroidAsyncTaskOpenFile.openFile(activity, this, filePath, bmc, opCmdId);
		return true;
	}

	private final void clearLastScreen() {
		// The bitmap is recycled only if it is not already recycled, and the field is nulled so
		// createBmpAnimator cannot pick up a dead bitmap.
		if (lastScreen != null) {
			if (!lastScreen.isRecycled()) {
				lastScreen.recycle();
			}
			lastScreen = null;
		}
	}

	@Override
	public IDocument createDocument(int docType) {
		IDocument doc = super.createDocument(docType);
		if (doc != null) {
			try {
				KJViewerToolPool pool = doc.getToolPool();
				switch (docType) {
				case 1: {
					// Order matters: onCmd_ChooseTools and changePageMode select by index,
					// expecting the default tool at 0 and the drag tool at 1.
					IKJViewerTool[] itemArr = new IKJViewerTool[] { new KJViewerTxtDefaultTool(),
							new AndroidKJViewerDragTool(), new AndroidKJViewerTxtSelTool() };
					pool.init(itemArr, 0);
					// If no tool matches the saved name, the active tool stays the one chosen by
					// init.
					IKJViewerTool tool = pool.findByName(setting.globSetting.txtDefaultToolName);
					if (tool != null) {
						pool.setActiveTool(tool);
					}
				}
					break;
				case 3: {
					// The picture pool has the same index layout: the default tool at 0 and the
					// drag tool at 1.
					IKJViewerTool[] itemArr = new IKJViewerTool[] { new KJViewerPicDefaultTool(), new AndroidKJViewerDragTool() };
					doc.getToolPool().init(itemArr, 0);
					IKJViewerTool tool = pool.findByName(setting.globSetting.picDefaultToolName);
					if (tool != null) {
						pool.setActiveTool(tool);
					}
				}
					break;
				case 2:
				case 4:
					// 网页和 EPUB 视图把触摸交给文本的默认工具：点两边翻页，点中间显示菜单
					pool.init(new IKJViewerTool[] { new KJViewerTxtDefaultTool() }, 0);
					break;
				default:
					break;
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return doc;
	}

	/**
	 * Sends a deactivation to the current owner and then an activation to the new host, but only
	 * when they differ. Passing the same host sends no events, and the method always returns true.
	 */
	public boolean setActiveView(IKJViewerHost host) {
		MLog.d("RESOURCE", "******AndroidKJViewer setActiveView(" + ((host == null) ? "null" : "not null") + ")");
		IKJViewerHost curOwner = getOwner();
		if (curOwner != host) {
			if (curOwner != null) {
				curOwner.onActived(this, false);
			}
			if (host != null) {
				host.onActived(this, true);
			}
		}
		return true;
	}

	public View getActiveView() {
		IKJViewerHost curOwner = getOwner();
		// The owner is cast to View, so every host that becomes owner must be a View; the cast
		// fails otherwise.
		return curOwner == null ? null : (View) curOwner;
	}

	public void changeOpenFileStatus(boolean newsta) {
		if (frame != null) {
			frame.setOpenFileStatus(newsta);
		}
	}

	@SuppressLint("NewApi")
	public void changeViewBkg(View v, boolean forceRepaint) {
		if (v == null || activity == null) {
			return;
		}
		if (forceRepaint) {
			curBkg = null;
		}
		final TextBackground bkg = getDocType() != 3 ? setting.txtTheme.bkg : setting.picTheme.bkg;
		if (curBkg == null || curBkg.isChanged(bkg)) {
			try {
				// Cloned so later edits to the theme background do not also change the cached
				// copy, which would make isChanged report no change.
				curBkg = (TextBackground) bkg.clone();

				ReadingSelectView.SELECT_COLOR = activity.getResources().getColor(R.color.reading_dark_color);
				final int imgRes = curBkg.getBkImageRes();
				// Built-in backgrounds are numbered from 1 up to BKG_IMG.length and map to
				// BKG_IMG[imgRes - 1], so imgRes 5 reads BKG_IMG[4]. Backgrounds 5 and 8 switch
				// the selection color to the hint color.
				if (imgRes != -1 && imgRes > 0 && imgRes <= Theme.BKG_IMG.length) {
					if (imgRes == 5 || imgRes == 8) {
						ReadingSelectView.SELECT_COLOR = activity.getResources().getColor(R.color.reading_hint_color);
					}
					final int id = Theme.BKG_IMG[imgRes - 1];

					// API 16 and later use setBackground; older versions use the deprecated
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						v.setBackground(ResourceManager.createFullScreenDrawable(activity, id));
					} else {
						v.setBackgroundDrawable(ResourceManager.createFullScreenDrawable(activity, id));
					}

				} else {
					if (curBkg.getBkImage() != null) {
						Bitmap bkImg = ResourceManager.getAutoScaledBitmap(curBkg.imgName);
						if (bkImg != null) {
							// If scaling returns a different bitmap, the unscaled original is
							// recycled and the scaled one is used. If it returns the same bitmap
							// or null, the original is used as is. Both branches return early, so
							// the color fill below is skipped.
							Bitmap tmp = ResourceManager.createFullScreenBitmap(activity, bkImg);
							if (tmp != null && bkImg != tmp) {
								bkImg.recycle();
								bkImg = tmp;
								if (android.os.Build.VERSION.SDK_INT >= 16) {
									v.setBackground(new BitmapDrawable(activity.getResources(), bkImg));
								} else {
									v.setBackgroundDrawable(new BitmapDrawable(bkImg));
								}
								return;
							} else {
								if (android.os.Build.VERSION.SDK_INT >= 16) {
									v.setBackground(new BitmapDrawable(activity.getResources(), bkImg));
								} else {
									v.setBackgroundDrawable(new BitmapDrawable(bkImg));
								}
								return;
							}
						} else {
							// bitmap cannt find, change background
							setting.txtTheme.setThemeTemplate(4);
							// The fallback changes the stored text theme, not only this view, and
							// curBkg is re-cloned so the color branch below paints the template's
							// color.
							curBkg = (TextBackground) setting.txtTheme.bkg.clone();
						}
					}
					if (curBkg.bkcFillMode == 0) {
						v.setBackgroundColor(curBkg.bkColor);
					} else {
						// The gradient uses five shades of the base color, each channel scaled by
						// factor / 0xff. For example, a red of 200 with factor 0xdd gives 221 *
						// 200 / 255 = 173 after integer division.
						int c_r = Color.red(curBkg.bkColor);
						int c_g = Color.green(curBkg.bkColor);
						int c_b = Color.blue(curBkg.bkColor);

						final int[] characteristicF = { 0xff, 0xf6, 0xdd, 0xd0, 0xb9, };
						int[] colorContent = new int[characteristicF.length];
						for (int i = 0; i < colorContent.length; i++) {
							colorContent[i] = Color.rgb(characteristicF[i] * c_r / 0xff, characteristicF[i] * c_g / 0xff,
									characteristicF[i] * c_b / 0xff);
						}
						// Fill modes 1 to 8 choose the direction from Orient; 0 was handled above
						// as a solid color.
						GradientDrawable drawable = new GradientDrawable(Orient[(int) curBkg.bkcFillMode - 1], colorContent);
						drawable.setDither(true);
						v.setBackgroundDrawable(drawable);
					}
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The dirty rectangle is reset before capturing. The returned bitmap is what asyncOpenFile and
	 * the navigation commands keep in lastScreen until an animator takes it or clearLastScreen
	 * recycles it.
	 */
	public Bitmap createScreenShots(View v) {
		setDirtyRect(null);
		return AndroidBmpAnimator.createScreenShots(v);
	}

	/**
	 * Reusable effect objects for vertical text. They are re-set on every call so the shared
	 * multimedia settings are never modified to get a vertical slide.
	 */
	private AnimationFX fxNextPage;
	private AnimationFX fxPrevPage;

	/**
	 * Maps a command id to its animation: 106/116 next page, 105/117 previous page, 109 file
	 * changed, 124 back, 123 forward, 120 full-screen toggle. Any other id gets null. For page
	 * turns, pictures use the picture effects, and vertical text uses effect type 3 (next) or 4
	 * (previous) with the configured text duration.
	 */
	public AnimationFX getAnimationFX(int opCmd) {
		final MultimediaSetting multimedia = setting.mediaSetting;
		AnimationFX animationFX = null;
		switch (opCmd) {
		case 106:
		case 116:
			int dt = getDocType();
			if (dt == 3) {
				animationFX = multimedia.aniFXPicNextPage;
			} else if (dt == 1 && setting.txtTypeset.isVertical) {
				if (fxNextPage == null) {
					fxNextPage = new AnimationFX();
				}
				fxNextPage.set(3, multimedia.aniFXTxtNextPage.fxDuration);
				animationFX = fxNextPage;
			} else {
				animationFX = multimedia.aniFXTxtNextPage;
			}
			break;
		case 105:
		case 117:
			dt = getDocType();
			if (dt == 3) {
				animationFX = multimedia.aniFXPicPrevPage;
			} else if (dt == 1 && setting.txtTypeset.isVertical) {
				if (fxPrevPage == null) {
					fxPrevPage = new AnimationFX();
				}
				fxPrevPage.set(4, multimedia.aniFXTxtPrevPage.fxDuration);
				animationFX = fxPrevPage;
			} else {
				animationFX = multimedia.aniFXTxtPrevPage;
			}
			break;
		case 109:
			animationFX = multimedia.aniFXFileChanged;
			break;
		case 124:
			animationFX = multimedia.aniFXNavigateBack;
			break;
		case 123:
			animationFX = multimedia.aniFXNavigateFront;
			break;
		case 120:
			// The choice follows the full-screen state at the moment this is called.
			animationFX = setting.isFullScreenMode() ? multimedia.aniFXFullScreen : multimedia.aniFXNoneFullScreen;
			break;
		default:
			break;
		}
		return animationFX;
	}

	/**
	 * Takes the held snapshot as the starting frame. The field is nulled before handing it on, so
	 * the bitmap cannot be recycled twice or reused for a later animation. Returns null when there
	 * is no usable snapshot, and nextScreen is then left untouched.
	 */
	public AndroidBmpAnimator createBmpAnimator(Bitmap nextScreen, AnimationFX fxInfo) {
		AndroidBmpAnimator anim = null;
		if (lastScreen != null && !lastScreen.isRecycled()) {
			Bitmap curLastScreen = lastScreen;
			lastScreen = null;
			anim = createBmpAnimator(curLastScreen, nextScreen, fxInfo);
		}
		return anim;
	}

	/**
	 * Needs both bitmaps. If either is missing, the other one is recycled and a collection is
	 * requested before null is returned, so a caller must not use either bitmap after a null
	 * result. On success, the animator also receives the text theme background.
	 */
	public AndroidBmpAnimator createBmpAnimator(Bitmap lastScreen, Bitmap nextScreen, AnimationFX fxInfo) {
		AndroidBmpAnimator anim = null;
		if (nextScreen == null || lastScreen == null) {
			if (lastScreen != null && !lastScreen.isRecycled()) {
				lastScreen.recycle();
			}
			if (nextScreen != null && !nextScreen.isRecycled()) {
				nextScreen.recycle();
			}
			System.gc();
		} else {
			anim = new AndroidBmpAnimator(this, activity, lastScreen, nextScreen, fxInfo, setting.txtTheme.bkg);
		}
		return anim;
	}

	/**
	 * Draws one animation frame. isOver is read before drawing so the last frame is still painted.
	 * While running, each draw invalidates the view, which makes the view draw again and keeps the
	 * animation going. Once over, the animator is stopped, and the view is invalidated again only
	 * in auto-scroll mode. A failing draw is printed and does not break the loop.
	 */
	public void bmpAnimatorDraw(View v, Canvas cvs, AndroidBmpAnimator bmpAnimator) {
		if (bmpAnimator != null) {
			boolean isOver = bmpAnimator.isOver();
			try {
				bmpAnimator.draw(cvs);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			// 退出自动翻页时是否刷新屏幕
			if (isOver) {
				bmpAnimator.stop();
				if (isAutoScrollMode()) {
					v.invalidate();
				}
			} else {
				v.invalidate();
			}
		}
	}

	@Override
	public void showContextMenu(KJViewerContextInfo con) {
		if (getDocType() == 1 && con != null && con.target != null && con.target instanceof Annotation) {
			int[] items = new int[] { R.string.anno_menu_change_color, R.string.anno_menu_share, R.string.anno_menu_copy,
					R.string.anno_menu_delete };
			final Annotation anno = (Annotation) con.target;
			UIFactory.showFloatingTextToolbar(getActivity(), items, items, con.y, 2,
					con.target, new FloatingTextToolbar.OnClickListener() {
						@Override
						public void onClick(View view, Object dataTag) {
							int id = view.getId();
							if (id == R.string.anno_menu_share) {
								AndroidUtil.shareText(view.getContext(), anno.desc);
							} else if (id == R.string.anno_menu_copy) {
								AndroidUtil.copyToClipboard(view.getContext(), anno.desc);
							} else if (id == R.string.anno_menu_delete) {
								TextDocument d = (TextDocument) doc;
								Annotations annos = d.getAnnotations();
								// The membership check means an annotation removed from the
								// document while the toolbar was open is neither removed nor saved
								// again.
								if (annos != null && annos.contains(anno)) {
									annos.remove(anno);
									d.saveAnnotations();
									refresh(true, null);
								}
							} else if (id == R.string.anno_menu_change_color) {
								// A color of 0 counts as unset, so the picker starts from the
								// theme's annotation background color.
								int color = (anno.color == 0 ? setting.txtTheme.selTheme.annoBkgColor : anno.color);
								UIFactory.showColorDlg(view.getContext(), color, R.string.txt_set_theme_bkg_color, true,
										new ColorPickerDialog.OnColorChangedListener() {
											@Override
											public void onColorChanged(int color) {
												TextDocument d = (TextDocument) doc;
												Annotations annos = d.getAnnotations();
												if (annos != null && annos.contains(anno)) {
													anno.color = color;
													d.saveAnnotations();
													refresh(true, null);
												}
											}
										});
							}
						}
					});
		} else {
			super.showContextMenu(con);
		}
	}

	/**
	 * Leaves any special reading mode first. Menu 13 only leaves full screen. Other menus show a
	 * toolbox with the enabled commands of that category, and the reading position is saved in
	 * every case.
	 */
	public void showOptionsMenu(int menuId) {
		if (isOpen()) {
			setNormalMode();
		}
		if (menuId == 13) {
			if (setting.isFullScreenMode()) {
				setFullScreen(false);
			}
		} else {
			int[] cmdIds = getViewerCmdByCategory(menuId);
			UIFactory.showToolbox(activity, this, cmdIds);
		}
		saveReadPos(true);
	}

	/**
	 * Only categories 11 (end of file) and 12 (start of file) have command lists, with separate
	 * lists for composite files. Commands are kept only if viewerCmdIsEnable accepts them. The
	 * method returns null, not an empty array, when the category is unknown or nothing survives
	 * the filter.
	 */
	private int[] getViewerCmdByCategory(int category) {
		int[] initialArr = null;
		switch (category) {
		case 11: // end of current file
			if (doc != null && doc.isCompositeFile()) {
				initialArr = Toolbar.CATEGORY_CONTEXT_END_OF_COMPOSITE_FILE_CMDS;
			} else {
				initialArr = Toolbar.CATEGORY_CONTEXT_END_OF_FILE_CMDS;
			}
			break;
		case 12: // begin of current file
			if (doc != null && doc.isCompositeFile()) {
				initialArr = Toolbar.CATEGORY_CONTEXT_BEGIN_OF_COMPOSITE_FILE_CMDS;
			} else {
				initialArr = Toolbar.CATEGORY_CONTEXT_BEGIN_OF_FILE_CMDS;
			}
			break;
		}
		// keep only the enabled commands
		if (initialArr != null) {
			final ArrayList<Integer> cmdIdList = new ArrayList<Integer>();
			for (int i = 0; i < initialArr.length; i++) {
				if (viewerCmdIsEnable(initialArr[i])) {
					cmdIdList.add(initialArr[i]);
				}
			}
			if (cmdIdList.size() > 0) {
				int[] retArr = new int[cmdIdList.size()];
				for (int i = 0; i < retArr.length; i++) {
					retArr[i] = cmdIdList.get(i);
				}
				return retArr;
			}
		}
		return null;
	}

	public boolean isPaperMode() {
		// Paper mode means a document is open and the active tool is named "Text.DragTool",
		// compared without case.
		return isOpen() && "Text.DragTool".equalsIgnoreCase((String) getActiveTool().getName());
	}

	@Override
	public boolean onViewerCmd(int cmdId) {
		if (frame != null && frame.onViewerCmd(cmdId)) {
			return true;
		} else if (owner != null && owner.onViewerCmd(cmdId)) {
			return true;
		} else if (isOpen() && doc.onViewerCmd(cmdId)) {
			return true;
		} else {
			switch (cmdId) {
			case 100: // 批量下载章节
				batchChapterDown();
				break;
			case 101:
				onCmd_Search();
				break;
			case 102:
				onCmd_Quit();
				break;
			case 103: // 手势
				onCmd_GestureSetting();
				break;
			case 104:
				onCmd_AddBookmark();
				break;
			case 107:
				onCmd_Menu();
				break;
			case 109:
				onCmd_OpenFile();
				break;
			case 110:
				onCmd_Feedback();
				break;
			case 111:
				onCmd_ShowChapter();
				break;
			case 112:
				FileList.showImageSelector(getActivity(), 112);
				break;
			case 118: // 整本下载
				dlgEntireDownload(getActivity());
				break;
			case 119: // 旋转屏幕
				onCmd_RotateScreen();
				break;
			case 120: // 全屏显示
				setFullScreen(!setting.isFullScreenMode());
				break;
			case 123:
				onCmd_NavigateFront();
				break;
			case 124:
				onCmd_NavigateBack();
				break;
			case 125:
				onCmd_ShowUserGruid();
				break;
			case 126:
				onCmd_ChooseCharset();
				break;
			case 128:
				showOptionsMenu(13);
				break;
			case 129:
				onCmd_Share();
				break;
			case 130:
				onCmd_ShowInnerFiles();
				break;
			case 133:
				onCmd_AdjustBrightness();
				break;
			case 134:
				onCmd_ReadSetting();
				break;
			case 136: // 选择文本操作的工具（拖动工具或选择工具）
				onCmd_ChooseTools();
				break;
			case 137: // 快捷设置
				onCmd_QuickSetting();
				break;
			case 139:// html转txt
				onCmd_Html2Txt();
				break;
			case 140:// txt转html
				onCmd_Txt2Html();
				break;
			case 141:
				onCmd_PinToStart();
				break;
			case 142:
				onCmd_TypesetType();
				break;
			case 143:
				onCmd_Font();
				break;
			case 144: // 夜间模式
				onCmd_DayNeightMOde();
				break;
			case 145:
				onCmd_ChineseCovertMode();
				break;
			case 146:
				onCmd_ResetSetting();
				break;
			case 147:
				onCmd_PluginSetting();
				break;
			case 148:
				onCmd_ScreenSetting();
				break;
			case 151: //用户使用习惯设置
				onCmd_Habit_Seting();
				break;
			case 152:
				onCmd_UIPage_Seting();
				break;
			case 153: // 跳转到线上书籍详细页
				onlineBookMenuCmd(cmdId);
				break;
			case 154:
				onlineBookMenuCmd(cmdId);
				break;
			case 155: // 优惠活动
				onlineBookMenuCmd(cmdId);
				break;
			case 156:
				onlineBookMenuCmd(cmdId);
				break;
			case 157:
				onlineBookMenuCmd(cmdId);
				break;
			case 158: {
				onlineBookMenuCmd(cmdId);
			}
				break;
			case 160: {
				changePayMode();
			}
				break;
			case 161:
				batchChapterDown();
				break;
			case 163:
			case 164:
			case 165:
			case 166:
			case 167:
				// All five ids share one handler, which chooses the store page from the id.
				gotoBookstore(cmdId);
				return false;
			case 168:
				seniorSeting();
				return false;
			case 174:
				onCmd_ZoomMode();
				break;
			case 176:
				onCmd_ReadByKRComic();
				break;
			case 197:
				onCmd_OnlineUpdate();
				break;

			default:
				return false;
			}
			return true;
		}
	}

	// 高级设置
	private void seniorSeting() {
		// On the Meizu channel the lighter settings activity is launched; request 107 is answered
		// in onActivityResult by reloading the settings.
		final Activity activity = getActivity();
		Intent intent;
		if (ChannelInfo.isSameChannel(activity, "Meizu")) {
			intent = new Intent(activity, AppSettingLightActivity.class);
		} else {
			intent = new Intent(activity, AppSettingActivity.class);
		}
		activity.startActivityForResult(intent, 107);
	}

	/**
	 * 跳转到书城
	 */
	private void gotoBookstore(int bsType) {
		// Needs a network connection and a login; without a login nothing happens. Ids 163-167
		// each map to one store URL, and an empty URL opens nothing.
		final Activity activity = getActivity();
		if (!AndroidHardware.networkIsAvailable(activity)) {
			ApplicationInfo.youNeedToOpenNet(activity);
		} else {
			if (ApplicationInfo.logined(activity)) {
				String url = null;
				switch (bsType) {
				case 164:
					url = ApplicationInfo.nbsApi.getFreeBookUrl(activity);
					break;
				case 165:
					url = ApplicationInfo.nbsApi.getRankUrl(activity);
					break;
				case 166:
					url = ApplicationInfo.nbsApi.getClassifyList(activity);
					break;
				case 163:
					url = ApplicationInfo.nbsApi.getActivityUrl(activity, "User/Signin");
					break;
				case 167:
					url = ApplicationInfo.nbsApi.getClassifyUrl(activity);
					break;
				}
				if (!StringUtil.isEmpty(url)) {
					OnlineBookStoreActivity.open(activity, url, null, null, R.string.recent_page_book_store);
				}
			}
		}
	}

	/**
	 * 批量下章
	 */
	private void batchChapterDown() {
		// Applies only to KOT books and requires network and login. The subscription starts at the
		// next chapter, so with 10 chapters and the current index at 9 only the end-of-chapter tip
		// is shown. The buy state is set to 3 and the maximum count to the total chapter count.
		if (isFormat("KOT")) {
			final Activity activity = getActivity();
			if (!AndroidHardware.networkIsAvailable(activity)) {
				ApplicationInfo.youNeedToOpenNet(activity);
			} else {
				boolean isOLineLogin = ApplicationInfo.logined(activity);
				if (isOLineLogin) {
					final KJTextFileKot formatter = (KJTextFileKot) ((TextDocument) doc).getITextFile();
					final OnlineResource res = formatter.getOnlineResource();
					int count = res.getItemCount();
					if (formatter.getCurOpenInnerFileIndex() < count - 1) {
						// The next inner file's index is used to look up the matching resource
						// item, whose id and title go into the subscription.
						final OnlineResourceItem file = (OnlineResourceItem) formatter.getNextInnerFile();
						if (!ValueUtil.isEmpty(file)) {
							int index = file.index;
							final OnlineResourceItem item = res.getItem(index);
							SubscribeChapterInfo info = new SubscribeChapterInfo(index, res.id, res.name, item.id, item.title);
							info.setMaxCount(count);
							info.setBuyChapterState(3);
							BatchDownMenuCharge downMenuCharge = new BatchDownMenuCharge(activity);
							downMenuCharge.setSubscribeInfo(info);
							downMenuCharge.onClickBatchDownMenu(null);
						}
					} else {
						// 提示已到章节末
						ToastHelper.show(activity, R.string.tips_end_of_chapter, 3000);
					}
				} else {
					Toast.makeText(activity, "请登录后再进行离线下载", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Confirmation dialog for downloading the whole book. Confirming calls onCmd_DownLoad, which
	 * does its own checks for whether the download is supported.
	 */
	private void dlgEntireDownload(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dlg_entire_book_download, null);
		AlertDialog dlg = new AlertDialog(context);
		dlg.setView(layout);
		dlg.setPositiveButton(R.string.ok_entire_download_txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onCmd_DownLoad();
			}
		});
		dlg.setNegativeButton(Html.fromHtml(context.getString(R.string.cancel_download_txt)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dlg.clearBlurBehind();
		dlg.show();
	}

	private void changePayMode() {
		// Only KOT books. On confirm, the resource id is parsed as a long; a non-numeric id leaves
		// rid at 0, and then no request is sent.
		if (isFormat("KOT")) {
			final Activity act = getActivity();
			View layout = LayoutInflater.from(act).inflate(R.layout.ctr_change_pay_mode_dialog, null);
			UIFactory.showBuyBookTips(getActivity(), layout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					KJTextFileKot formatter = (KJTextFileKot) ((ITextDocument) doc).getITextFile();
					OnlineResource res = formatter.getOnlineResource();
					long rid = 0;
					try {
						rid = Long.parseLong(res.id);
					} catch (Exception e) {

					}
					if (rid != 0) {
						ApplicationInfo.nbsApi.changePayMode(act, rid);
					}
				}

			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * 线上书籍菜单点击事件
	 */
	private void onlineBookMenuCmd(int cmdId) {
		// Every action needs a network connection: 153 book detail, 154 comments, 155 activity
		// page, 156 recharge, 157 user page, 158 customer-service dialog.
		final Activity activity = getActivity();
		if (!AndroidHardware.networkIsAvailable(activity)) {
			ApplicationInfo.youNeedToOpenNet(activity);
		} else {
			switch (cmdId) {
			case 153: // 跳转到线上书籍详细页
				OnlineBookStoreActivity.open(activity, ApplicationInfo.nbsApi.getBookDetailUrl(activity, getOnlineBookId(),
						"rd_bdn"), null, null, R.string.recent_page_book_store);
				break;
			case 154:
				OnlineBookStoreActivity.open(activity,
						ApplicationInfo.nbsApi.getBookComment(activity, getOnlineBookId()), null, null, R.string.recent_page_book_store);
				break;
			case 156:
				ChargeCenter.recharge(activity);
				break;
			case 158: {
				Dialog dialog = UIFactory.createCustomServiceDlg(activity);
				if (dialog != null) {
					dialog.show();
				}
			}
				break;
			case 155:
				OnlineBookStoreActivity.open(activity, ApplicationInfo.nbsApi.getActivityUrl(activity), null, null,
						R.string.recent_page_book_store);
				break;
			case 157:
				OnlineBookStoreActivity.open(activity, ApplicationInfo.nbsApi.getUserUrl(activity), null, null,
						R.string.recent_page_book_store);
				break;
			}
		}

	}

	/**
	 * Assumes the open document is a text document backed by a KOT file, because both casts fail
	 * otherwise. It returns the online resource id.
	 */
	private String getOnlineBookId() {
		final IKJTextFile textFile = ((ITextDocument) doc).getITextFile();
		final OnlineResource res = ((KJTextFileKot) textFile).getOnlineResource();
		return res.id;
	}

	/**
	 * 屏幕设置
	 */
	public void onCmd_AdjustBrightness() {
		// Like the other settings commands, it leaves special reading modes and enters full screen
		// before showing the tab dialog.
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		dlg.addTabView(new ScreenSettingPage(activity, this), activity.getString(R.string.page_screen));
		dlg.clearBlurBehind();
		dlg.show();
	}

	/**
	 * 字体设置
	 */
	public void onCmd_Font() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		FontSettingPage fsp = new FontSettingPage(activity, this);
		AdjustFontPage afp = new AdjustFontPage(activity, this);
		dlg.addTabView(fsp, activity.getString(R.string.page_font));
		dlg.addTabView(afp, activity.getString(R.string.theme_title_font));
		dlg.clearBlurBehind();
		// The key under which the dialog remembers its last selected tab; the other settings
		// dialogs each use their own key.
		dlg.enableRecordLastPos("FontSetting");
		dlg.show();
	}

	/**
	 * 用户使用习惯设置
	 */
	public void onCmd_Habit_Seting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		AssistantPage asip = new AssistantPage(activity, this);
		ReadingScrollPage rsp = new ReadingScrollPage(activity, this);
		ClickSetingPage csp = new ClickSetingPage(activity, this);
		AnimationSoundPage asp = new AnimationSoundPage(activity, this);
		dlg.addTabView(asip, activity.getString(R.string.page_assistant_seting));
		dlg.addTabView(rsp, activity.getString(R.string.page_scroll_seting));
		dlg.addTabView(csp, activity.getString(R.string.page_click_seting));
		dlg.addTabView(asp, activity.getString(R.string.page_animation_sound_seting));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("AssistantSeting");
		// Settings are written to storage when the dialog is dismissed, however it was closed.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				StorageService.instance().saveSetting(setting);
			}

		});
		dlg.show();
	}

	/**
	 * 用户UI设置
	 */
	public void onCmd_UIPage_Seting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		FontSettingPage fsp = new FontSettingPage(activity, this);
		AdjustFontPage afp = new AdjustFontPage(activity, this);
		AdjustBkgPage abp = new AdjustBkgPage(activity, this);
		OtherSetingPage osp = new OtherSetingPage(activity, this);

		dlg.addTabView(fsp, activity.getString(R.string.page_font));
		dlg.addTabView(afp, activity.getString(R.string.theme_title_font));
		dlg.addTabView(abp, activity.getString(R.string.theme_title_bkg));
		dlg.addTabView(osp, activity.getString(R.string.page_other_seting));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("UIPageSeting");
		// Same as the habit dialog: the setting object is saved to storage on dismiss.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				StorageService.instance().saveSetting(setting);
			}

		});
		dlg.show();
	}

	public void onCmd_RotateScreen() {
		// Toggles between orientation values 3 and 2; any value other than 3 becomes 3. It is
		// stored in screenMode so resetKJViewerEnv applies it again later.
		int curOrientation = AndroidHardware.getActivityOrientation(getActivity());
		switch (curOrientation) {
		case 3:
			curOrientation = 2;
			break;
		default:
			curOrientation = 3;
			break;
		}
		setting.globSetting.screenMode = curOrientation;
		AndroidHardware.setActivityOrientation(getActivity(), setting.globSetting.screenMode);
	}

	public void onCmd_PinToStart() {
		// Saves the position and then pins the most recent history URL. A closed document, a KOT
		// book or an empty history shows the failure toast instead.
		if (isOpen()) {
			saveReadPos(false);
			if (!isFormat("KOT") && readHis != null && readHis.size() > 0) {
				BookUrl bu = readHis.getRecent();
				AndroidUtil.pinToStart(getActivity().getApplicationContext(), bu.url);
				return;
			}
		}
		ToastHelper.show(getActivity(), R.string.pintostart_fail);
	}

	/**
	 * After confirmation: restores defaults scaled by screen density, syncs and saves them,
	 * recomputes the work area from the current view size, reapplies brightness, orientation and
	 * timeout, and fires a theme change. The work area is skipped when no view is attached.
	 */
	public void onCmd_ResetSetting() {
		if (isAutoScrollMode()) {
			setNormalMode();
		}
		UIFactory.showConfirmDlg(getActivity(), R.string.TBI_ResetSetting, R.string.reset_setting_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						float dsty = AndroidHardware.getDensity(getActivity());
						setting.setDefault(dsty);
						ThemePage.CUR_SEL_ID = -4;
						ApplicationInfo.syncSetting(AndroidKJViewer.this);
						ApplicationInfo.saveSetting();// 同步阅读参数
						View v = getActiveView();
						if (v != null) {
							initWorkArea(new Rect(0, 0, v.getWidth(), v.getHeight()));
						}
						resetKJViewerEnv();
						fireChangeThemeEvent(null);

					}
				}, null);
	}

	/**
	 * 重置设置
	 */
	public void onCmd_ResetSettingNew(Activity activity, final UIListener uiLis) {
		if (isAutoScrollMode()) {
			setNormalMode();
		}
		UIFactory.showResetDlg(activity, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_confirm) {
					float dsty = AndroidHardware.getDensity(getActivity());
					setting.setDefault(dsty);
					ThemePage.CUR_SEL_ID = -4;
					ApplicationInfo.syncSetting(AndroidKJViewer.this);
					ApplicationInfo.saveSetting();// 同步阅读参数
					// The parameter v is reused for the reader view; the clicked button is no
					// longer needed past this point.
					v = getActiveView();
					if (v != null) {
						initWorkArea(new Rect(0, 0, v.getWidth(), v.getHeight()));
					}
					resetKJViewerEnv();
					fireChangeThemeEvent(null);
					if (uiLis != null) {
						uiLis.notifyUI("ok");
					}
				}
			}
		});
	}

	public boolean readingIsDaytimeMode() {
		// Null settings count as daytime, and any readingFontMode other than 0 counts as night.
		return setting == null || setting.globSetting.readingFontMode == 0;
	}

	/**
	 * Swaps between day and night themes. The theme being left is cloned into the other mode's
	 * slot, so switching back restores any customizations. Padding is carried over so margins stay
	 * the same across the switch. Brightness changes only when the target theme's screenLight is
	 * positive, and a clone is applied so the stored day or night theme is not edited by later
	 * changes.
	 */
	public void onCmd_DayNeightMOde() {

		if (setting != null) {
			Theme theme = null;
			if (readingIsDaytimeMode()) {
				theme = setting.txtNeightTheme;
				theme.padding = setting.txtTheme.padding;
				setting.globSetting.readingFontMode = 1;
				setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
				ThemePage.CUR_SEL_ID = theme.id;
			} else {
				theme = setting.txtDayTimeTheme;
				theme.padding = setting.txtTheme.padding;
				setting.globSetting.readingFontMode = 0;
				setting.txtNeightTheme = (Theme) setting.txtTheme.clone();
				ThemePage.CUR_SEL_ID = theme.id;
			}
			if (theme != null && setting != null) {
				if (theme.screenLight > 0) {
					setBrightness(theme.screenLight);
				}
				setting.applyTheme((Theme) theme.clone(), false);
				fireChangeThemeEvent(null);
				if (frame != null) {
					frame.refreshMenuBar();
				}
				StorageService.instance().saveSetting(setting);
			}
		}
	}

	public void onCmd_ChineseCovertMode() {
		UIFactory.showChineseConvertModeDlg(getActivity(), this);
	}

	public void onCmd_ZoomMode() {
		// Type 2 (web) opens the layout-algorithm dialog and type 3 opens the picture zoom dialog;
		// other types do nothing.
		int docType = getDocType();
		switch (docType) {
		case 2:
			// to show dialog to choose mode
			UIFactory.showWebViewLayoutAlgorDlg(activity, this);
			break;
		case 3:
			UIFactory.createPicZoomModeDlg(activity, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Reopens a web-view EPUB through the same container path with "2" appended (e.g. "/b/x.epub"
	 * becomes "/b/x.epub2"), keeping the inner path. Txt2Html strips that last character again.
	 */
	public void onCmd_Html2Txt() {
		try {
			if (getDocType() == 2 && isFormat("EPUB")) {
				KJFileUrl fileUrl = KJFileUrl.parse((String) doc.getFullPath());
				if (fileUrl != null && fileUrl.isValid()) {
					asyncOpenFile(KJFileUrl.makePath(fileUrl.filePath + "2", fileUrl.innerFilePath), 109);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses Html2Txt by dropping the last character of the container path, so "/b/x.epub2"
	 * becomes "/b/x.epub".
	 */
	public void onCmd_Txt2Html() {
		try {
			if (getDocType() == 1 && isFormat("EPUB2")) {
				KJFileUrl fileUrl = KJFileUrl.parse((String) doc.getFullPath());
				if (fileUrl != null && fileUrl.isValid()) {
					asyncOpenFile(KJFileUrl.makePath(fileUrl.filePath.substring(0, fileUrl.filePath.length() - 1),
							fileUrl.innerFilePath), 109);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * For document types 1, 3 and 4, toggles the active tool between pool index 0 and 1 based on
	 * isPaperMode. The new tool's name is saved as the picture default for type 3 and as the text
	 * default otherwise, so createDocument restores it next time.
	 */
	public void onCmd_ChooseTools() {
		final int type = getDocType();
		switch (type) {
		case 1:
		case 3:
		case 4: {
			final View vw = getActiveView();
			int newToolId = (isPaperMode()) ? 0 : 1;

			KJViewerToolPool pool = doc.getToolPool();
			pool.setActiveTool(pool.get(newToolId));

			if (type == 3) {
				setting.globSetting.picDefaultToolName = (String) getActiveTool().getName();
			} else {
				setting.globSetting.txtDefaultToolName = (String) getActiveTool().getName();
			}
			if (frame != null) {
				// 刷新菜单栏
				frame.refreshMenuBar();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 翻页模式选择
	 */
	public void onCmd_ChoosePageModel(int newToolId) {
		final int type = getDocType();
		KJViewerToolPool pool = doc.getToolPool();
		pool.setActiveTool(pool.get(newToolId));
		if (type == 3) {
			setting.globSetting.picDefaultToolName = (String) getActiveTool().getName();
		} else {
			setting.globSetting.txtDefaultToolName = (String) getActiveTool().getName();
			AppManager.getInstance().setPaperMode(isPaperMode());
		}
		if (frame != null) {
			// 刷新菜单栏
			frame.refreshMenuBar();
		}
	}

	/**
	 * 翻页模式刷新
	 */
	public void changePageMode(boolean isPaperMode) {
		try {
			KJViewerToolPool pool = doc.getToolPool();
			if (!isPaperMode) {
				pool.setActiveTool(pool.get(0));
				setting.globSetting.txtDefaultToolName = "Text.PanTool";
			} else {
				pool.setActiveTool(pool.get(1));
				setting.globSetting.txtDefaultToolName = "Text.DragTool";
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shares only picture documents whose format name is "DIR". When the URL has no usable
	 * extension, the image is first copied to a temporary file carrying the inner file's
	 * extension. A copy failure ends sharing silently, and recycle deletes the temporary files
	 * later.
	 */
	public void onCmd_Share() {
		final int type = getDocType();
		switch (type) {
		case 3: {
			if ("DIR".equalsIgnoreCase((String) doc.getFormatName())) {
				KJFileUrl fileUrl = KJFileUrl.parse((String) doc.getFullPath());
				String filePath = FileInfo.convertPath(fileUrl.filePath, fileUrl.innerFilePath);
				String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
				// create temp file if need
				try {
					if (ext == null || ext.length() == 0) {
						ext = FileInfo.getFileExeName(fileUrl.innerFilePath);
						File f = FileSystem.createTempFile("tmp", "." + ext);
						FileSystem.copyFile(filePath, f.getAbsolutePath(), false);
						filePath = f.getAbsolutePath();
					}

					if (ext != null && ext.length() > 0) {
						Uri uri = Uri.fromFile(new File(filePath));
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.TBI_Share)));
					}
				} catch (IOException e) {
				}
			}
		}
			break;
		default:
			break;
		}
	}

	public void onCmd_Quit() {
		activity.finish();
	}

	@Override
	public boolean onCmd_NavigateFront() {
		if (isOpen()) {
			clearLastScreen();
			lastScreen = createScreenShots(getActiveView());
			return super.onCmd_NavigateFront();
		}
		return false;
	}

	@Override
	public boolean onCmd_NavigateBack() {
		// Same capture as forward navigation, feeding the back animation (command 124).
		if (isOpen()) {
			clearLastScreen();
			lastScreen = createScreenShots(getActiveView());
			super.onCmd_NavigateBack();
		}
		return false;
	}

	public void onCmd_Menu() {
		// Settings are saved before the settings activity opens, and onActivityResult reloads them
		// under request 107 when it returns.
		saveSetting();// 同步阅读参数
		// 魅族渠道跳转到魅族设置界面
		if (ChannelInfo.isSameChannel(getActivity(), "Meizu")) {
			startActivity(107, AppSettingLightActivity.class, null);
		} else {
			startActivity(107, AppSettingActivity.class, null);
		}
	}

	/**
	 * 打开线上书籍详细页
	 */
	public void onCmd_OpenOnlineBookDetailPage() {
		// Only KOT books. The reading position is saved before the store detail page opens.
		if (isFormat("KOT")) {
			saveReadPos(true);
			final IKJTextFile textFile = ((TextDocument) doc).getITextFile();
			final OnlineResource res = ((KJTextFileKot) textFile).getOnlineResource();
			String url = ApplicationInfo.nbsApi.getBookDetailUrl(getActivity(), res.id, "rd_bdn");
			if (url != null) {
				OnlineBookStoreActivity.open(getActivity(), url, null, null, R.string.recent_page_book_store);
			}
		}
	}

	/**
	 * Shows the file name and path for a local open file. Network files, or no open document, show
	 * placeholder texts instead.
	 */
	public void onCmd_OpenFile() {
		String fullPath = null;
		if (isOpen()) {
			if (!doc.isNetFile()) {
				fullPath = (String) doc.getFullPath();
			}
		}
		KreaderDialog dlg = new KreaderDialog(frame.getContext());
		if (fullPath != null) {
			dlg.show(FileInfo.getFileName(fullPath), "图书路径: " + fullPath);
		} else {
			dlg.show("未获取到图书名", "未获取到图书路径");
		}
	}

	public void onCmd_Feedback() {
		getActivity().startActivity(new Intent(getActivity(), FeedbackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void onCmd_Search() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.onSearchRequested();
		}
	}

	/**
	 * For an online book that isExistCloud reports as absent, the add-to-shelf dialog runs first.
	 * Its callback adds the book to the cloud shelf, and only a result of "1" then adds the
	 * bookmark locally and refreshes the shelf page. Every other case adds the bookmark directly.
	 */
	public void onCmd_AddBookmark() {
		if (isOnlineBook && ApplicationInfo.torsazaApp != null && !isExistCloud()) {
			final TorsaZaApp kApp = (TorsaZaApp) ApplicationInfo.torsazaApp;
			NBSApiCallback bookshelfCallback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					OnlineResource onlineResource = getOnlineResource();
					if (isFormat("KOT") && onlineResource != null) {
						NBSApiCallback callback = new NBSApiCallback() {
							@Override
							public void onFinished(Object result1) {
								if ("1".equals(result1)) {
									addBookMark(isOnlineBook);
									if (ApplicationInfo.nbookShelfPage != null) {
										ApplicationInfo.nbookShelfPage.refresh();
									}
								}

							}
						};
						boolean isLogin = ApplicationInfo.nbsApi.isLogin();
						SyncUtil.addCloudBook(getBookUrl(), onlineResource, activity, isLogin, callback);

					}
				}
			};
			kApp.addBookshelfDlg(bookshelfCallback, true);
		} else {
			addBookMark(isOnlineBook);
		}
	}

	private OnlineResource getOnlineResource() {
		final IKJTextFile textFile = ((ITextDocument) doc).getITextFile();
		final OnlineResource res = ((KJTextFileKot) textFile).getOnlineResource();
		return res;
	}

	/**
	 * True when the cloud history already holds this book, or whenever
	 * ChargeCenter.isFirstReadOnlineBook is false. The shelf dialog therefore appears only on a
	 * first read of a book missing from cloud history.
	 */
	private boolean isExistCloud() {
		BookUrl bookUrl = getBookUrl();
		BookUrl localCloudBook = null;
		if (ApplicationInfo.cloudHistory != null) {
			localCloudBook = ApplicationInfo.cloudHistory.find(bookUrl);
		}
		boolean isExistCloudBook = localCloudBook != null ? true : false;
		return isExistCloudBook || !ChargeCenter.isFirstReadOnlineBook;
	}

	/**
	 * Returns null when no document is open or its path is empty; otherwise returns a fresh
	 * BookUrl carrying the current bookmark and the current time.
	 */
	private BookUrl getBookUrl() {
		if (doc == null) {
			return null;
		}
		final String fullPath = (String) doc.getFullPath();
		if (ValueUtil.isStrEmpty(fullPath)) {
			return null;
		}
		BookUrl curBookUrl = new BookUrl(fullPath);
		curBookUrl.lastReadBmc = doc.getBookmark();
		curBookUrl.initTime();
		return curBookUrl;
	}

	private void addBookMark(boolean isOnline) {
		// Stamps the bookmark with the current time. A false return from addBookmark means it
		// already exists, so nothing is saved and the "exists" tip is shown.
		if (isOpen()) {
			final BookmarkWithContent bmc = (BookmarkWithContent) doc.getBookmark();
			if (bmc != null) {
				bmc.mTime = System.currentTimeMillis();
				if (doc.addBookmark(bmc, isOnline)) {
					doc.saveBookmarks(isOnline);
					ToastHelper.show(activity, R.string.tips_add_bookmark_succeed);
				} else {
					ToastHelper.show(activity, R.string.tips_add_bookmark_exist);
				}
			}
		}
	}

	public void onCmd_DownLoad() {
		// Supported only when a text document backed by a KOT file is open, selection mode is off,
		// and the resource allows whole-book download. The download then starts from the current
		// chapter. Any unmet condition falls through to a single "unsupported" toast.
		boolean supported = isOpen() && !isSelectionMode() && doc instanceof TextDocument;
		if (supported) {
			IKJTextFile textFile = ((TextDocument) doc).getITextFile();
			supported = textFile instanceof KJTextFileKot;
			if (supported) {
				KJTextFileKot formatter = (KJTextFileKot) textFile;
				OnlineResource onlineRes = formatter.getOnlineResource();
				if (onlineRes.supportEntireDownload) {
					int curChapter = formatter.getCurOpenInnerFileIndex();
					new ChargeCenter(getActivity()).readingDownLoadBook(onlineRes, curChapter);
				} else {
					supported = false;
				}
			}
		}
		if (!supported) {
			String msg = activity.getResources().getString(R.string.unsupport_entired_ownload);
			ToastHelper.show(activity, msg);
		}
	}

	/**
	 * For KOT books, opens the store comment page with the resource id and the URL-encoded login
	 * token in the query. Other text files show an "unsupported" toast, and nothing happens in
	 * selection mode or with no document.
	 */
	public void onCmd_Commet() {
		if (isOpen() && !isSelectionMode()) {
			IKJTextFile textFile = ((TextDocument) doc).getITextFile();
			if (textFile instanceof KJTextFileKot) {
				OnlineResource onlineRes = ((KJTextFileKot) textFile).getOnlineResource();
				String url = NBSConstant.URL_BOOK_STORE + "/BookDetail/comment/" + onlineRes.id + "?tk="
						+ URLEncoder.encode(ApplicationInfo.nbsApi.getToken()) + "&ak=tkr_android&lw=ul&ism=1";
				OnlineBookStoreActivity.open(activity, url, null, null, R.string.unsupport_comment);
			} else {
				String msg = activity.getResources().getString(R.string.unsupport_comment);
				ToastHelper.show(activity, msg);
			}
		}
	}

	/**
	 * Available for types 1, 2 and 4 outside selection mode. For KOT books, offline use passes
	 * isOffLine, while an online session without login shows a toast and stops. The document is
	 * handed over through ApplicationInfo.doc, and the chosen chapter returns under request 111.
	 */
	public void onCmd_ShowChapter() {
		if (isOpen()) {
			final int docType = getDocType();
			if ((docType == 1 || docType == 2 || docType == 4)
					&& !isSelectionMode()) {
				Bundle param = new Bundle();
				if (isFormat("KOT")) {
					boolean isNetConnected = AndroidHardware.networkIsAvailable(activity);
					if (!isNetConnected) {
						param.putBoolean("isOffLine", true);
					} else {
						boolean isOLineLogin = ApplicationInfo.logined(activity);
						if (!isOLineLogin) {
							Toast.makeText(activity, "当前未登录", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				ApplicationInfo.doc = doc;
				startActivity(111, ChapterAcitvity.class, param);
			}
		}
	}

	/**
	 * Only composite, non-KOT documents open the inner-file list; the choice returns under request
	 * 130 and reopens that entry.
	 */
	public void onCmd_ShowInnerFiles() {
		if (isOpen()) {
			if (!doc.isCompositeFile()) {
				ToastHelper.show(getActivity(), R.string.unsupport_showinnerfiles);
			} else if (isFormat("KOT")) {
				ToastHelper.show(getActivity(), R.string.unsupport_showinnerfiles);
			} else {
				startActivity(130, InnerFileActivity.class,
						InnerFileActivity.createInputParam((ArrayList) doc.getInnerFiles(), doc.getCurOpenInnerFile()));
			}
		}
	}

	public void onCmd_ShowPercent() {
		// Type 1 leaves special modes unless text is being selected, types 2 and 4 go straight to
		// the dialog, and any other type shows nothing.
		if (isOpen()) {
			switch (getDocType()) {
			case 1:
				if (!isSelectionMode()) {
					setNormalMode();
				}
				break;
			case 2:
			case 4:
				break;
			default:
				return;
			}

			seekFilePosDialog = UIFactory.showSeekFilePosDlg(this.activity, this);
		}
	}

	/**
	 * Only picture documents: their format name, container path and inner path go to the comic
	 * plugin under request 176.
	 */
	public void onCmd_ReadByKRComic() {
		if (getDocType() == 3) {
			KJFileUrl fileUrl = KJFileUrl.parse((String) doc.getFullPath());
			PluginUtil.startComicPlugin(getActivity(), (String) doc.getFormatName(), fileUrl.filePath, fileUrl.innerFilePath,
					176);
		}
	}

	public void onCmd_ShowUserGruid() {
		if (isOpen()) {
			setNormalMode();
		}

	}

	public void onCmd_ChooseCharset() {
		// A text document in selection mode returns without a dialog. The charset dialog otherwise
		// opens, even when no document is open.
		if (isOpen()) {
			if (getDocType() == 1) {
				if (isSelectionMode()) {
					return;
				}
				setNormalMode();
			}
		}
		UIFactory.showCharsetListDlg(getActivity(), this);
	}

	/**
	 * Same as onCmd_ChooseCharset, but the dialog opens on the given activity.
	 */
	public void onCmd_ChooseCharsetNew(Activity activity) {
		if (isOpen()) {
			if (getDocType() == 1) {
				if (isSelectionMode()) {
					return;
				}
				setNormalMode();
			}
		}
		UIFactory.showCharsetListDlg(activity, this);
	}

	/**
	 * 阅读设置
	 */
	@SuppressWarnings("deprecation")
	public void onCmd_ThemeSetting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		final ThemePage tp = new ThemePage(activity);
		tp.fill(this);
		// The theme page is fixed at 300 dp, e.g. 600 px at density 2.
		final int viewHeight = (int) (300f * AndroidHardware.getDensity(getActivity()));
		dlg.addTabView(tp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, viewHeight),
				activity.getString(R.string.theme_title_theme));
		AdjustBkgPage abp = new AdjustBkgPage(activity, this);
		dlg.addTabView(abp, activity.getString(R.string.theme_title_bkg));
		final AdjustFontPage afp = new AdjustFontPage(activity, this);
		dlg.addTabView(afp, activity.getString(R.string.theme_title_font));
		final MarginSettingPage msp = new MarginSettingPage(activity, this);
		dlg.addTabView(msp, activity.getString(R.string.page_margin));
		tp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Row 0 is ignored. A built-in image background numbered 3 on a row with
				// bubbleStyle 0 switches to night mode and saves the day theme. Any other theme
				// resets to day mode, and the menu bar is refreshed only when the mode actually
				// changes.
				if (position >= 1) {
					ListItem item = tp.getDataModel().get(position);
					Theme theme = (Theme) item.tag;
					if (theme != null && setting != null) {
						if (item.bubbleStyle == 0 && theme.bkg.useImage) {
							if (theme.bkg.getBkImageRes() == 3) {
								setting.globSetting.readingFontMode = 1;
								setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
								if (frame != null) {
									frame.refreshMenuBar();
								}
							} else if (setting.globSetting.readingFontMode != 0) {
								setting.globSetting.readingFontMode = 0;
								if (frame != null) {
									frame.refreshMenuBar();
								}
							}
						} else if (setting.globSetting.readingFontMode != 0) {
							setting.globSetting.readingFontMode = 0;
							if (frame != null) {
								frame.refreshMenuBar();
							}
						}
						// A clone is applied so later edits do not alter the theme object stored
						// in the list. The font and margin pages are refreshed to show the new
						// values.
						setting.applyTheme((Theme) theme.clone(), false);
						fireChangeThemeEvent(null);
						afp.refresh();
						msp.refresh();
					}
				}
			}
		});
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos(getClass().getName());
		dlg.show();
	}

	/**
	 * 阅读设置
	 */
	public void onCmd_ThemeSettingNew(final ThemePage tp, int position) {
		ListItem item = tp.getDataModel().get(position);
		Theme theme = (Theme) item.tag;
		if (theme != null && setting != null) {
			if (item.bubbleStyle == 0 && theme.bkg.useImage) {
				if (theme.bkg.getBkImageRes() == 3) {
					setting.globSetting.readingFontMode = 1;
					setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
					if (frame != null) {
						frame.refreshMenuBar();
					}
				} else if (setting.globSetting.readingFontMode != 0) {
					setting.globSetting.readingFontMode = 0;
					if (frame != null) {
						frame.refreshMenuBar();
					}
				}
			} else if (setting.globSetting.readingFontMode != 0) {
				setting.globSetting.readingFontMode = 0;
				if (frame != null) {
					frame.refreshMenuBar();
				}
			}
			setting.applyTheme((Theme) theme.clone(), false);
			fireChangeThemeEvent(null);
			if (frame != null) {
				frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
			}
			if (isFormat("TXT") && AdvertDisplayManager.getInstance().mAdNumber > 0) {
				AdvertDisplayManager.getInstance().resetViewSetting(setting);
			}
		}
	}

	/**
	 * 阅读设置
	 */
	public void onCmd_ReadSetting() {
		// Single-tab screen dialog, remembered under its own key; onCmd_AdjustBrightness shows the
		// same page without remembering a tab.
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		dlg.addTabView(new ScreenSettingPage(activity, this), activity.getString(R.string.page_screen));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("ReadSetting");
		dlg.show();
	}

	/**
	 * 排版类型
	 */
	public void onCmd_TypesetType() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		dlg.addTabView(new TypesettingPage(activity, this), activity.getString(R.string.page_typesetting));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("TypesetSetting");
		dlg.show();

	}

	/**
	 * 屏幕设置 亮度调整
	 */
	public void onCmd_ScreenSetting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		ScreenSettingPage ssp = new ScreenSettingPage(activity, this);
		GestureBrightnessPage gbp = new GestureBrightnessPage(activity, this);
		dlg.addTabView(ssp, activity.getString(R.string.page_screen));
		dlg.addTabView(gbp, activity.getString(R.string.page_gesture));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("ScreenSetting");
		dlg.show();
	}

	/**
	 * 快速设置
	 */
	public void onCmd_QuickSetting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		dlg.addTabView(new ZoomAndBrightnessPage(activity, this), activity.getString(R.string.TBI_QuickSetting));
		dlg.clearBlurBehind();
		dlg.show();
	}

	/**
	 * 手势设置
	 */
	public void onCmd_GestureSetting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		GesturePage gp = new GesturePage(activity, this);
		KeyboardPage kbp = new KeyboardPage(activity, this);
		dlg.addTabView(gp, activity.getString(R.string.page_gesture));
		dlg.addTabView(kbp, activity.getString(R.string.page_turn_page));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("GestureSetting");
		// Web documents (type 2) are opened through show(1) instead of the plain show().
		if (getDocType() != 2) {
			dlg.show();
		} else {
			dlg.show(1);
		}
	}

	/**
	 * 插件设置
	 */
	public void onCmd_PluginSetting() {
		setNormalMode();
		setFullScreen(true);
		Activity activity = getActivity();
		final TabDialog dlg = new TabDialog(activity);
		OfficialPluginPage officialPluginPage = new OfficialPluginPage(activity, this);
		ThirdPartyPluginPage thirdPartyPluginPage = new ThirdPartyPluginPage(activity, this);
		dlg.addTabView(officialPluginPage, activity.getString(R.string.page_official_plugin));
		dlg.addTabView(thirdPartyPluginPage, activity.getString(R.string.page_third_party_plugin));
		dlg.clearBlurBehind();
		dlg.enableRecordLastPos("PluginSetting");
		dlg.show();
	}

	/**
	 * 在线升级
	 */
	public void onCmd_OnlineUpdate() {
		// Request code 3 is passed to the update manager with the current settings;
		// viewerCmdIsEnable gates this command on isReady.
		OnlineUpdateVerionManager.getInstance().check(getActivity(), setting, 3);
	}

	@Override
	public boolean viewerCmdIsEnable(int cmdId) {
		final int docType = getDocType();
		switch (cmdId) {
		case 103:
		case 133:
		case 134:
		case 143:
		case 144:
		case 145:
		case 146:
		case 147:
			return true;
		case 110:
		case 138:
			return AndroidHardware.networkIsAvailable(getActivity());
		case 197:
			return OnlineUpdateVerionManager.getInstance().isReady(getActivity());
		default:
			break;
		}
		switch (cmdId) {
		case 112:
			return docType == 3 ? false : true;
		case 135:
		case 137:
			return docType == 3;
		case 136:
			return docType == 1 || docType == 3 ? true : false;
		case 139:
			return docType == 2 && isFormat("EPUB") ? true : false;
		case 140:
			return docType == 1 && isFormat("EPUB2") ? true : false;
		case 174:
			return docType == 3 || docType == 2 ? true : false;
		case 142:
			return docType == 1 || docType == 2 ? true : false;
		default:
			break;
		}
		return super.viewerCmdIsEnable(cmdId);
	}

	/**
	 * Returns true for every request code it knows and false otherwise. A resultCode of 0 is the
	 * platform's cancel value, so cancelled results change nothing except the background repaint
	 * done for 111.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret;
		switch (requestCode) {
		case 107:
			// Settings are reloaded into the existing object so references held elsewhere stay
			// valid. Result code 107 additionally reloads reading history.
			settingDao.loadSetting(setting); // reload setting
			resetKJViewerEnv();
			fireChangeWorkAreaSizeEvent(null);
			if (resultCode == 107) {
				loadReadHistory();
			}
			ret = true;
			break;
		case 109:
			if (resultCode != 0) {
				String filePath = data.getStringExtra("OP_OPEN_FILE_PATH");
				if (filePath != null) {
					if (PluginUtil.isSupported(filePath)) {
						int rCode = PluginUtil.startPlugin(getActivity(), filePath, 176);
						// result 0 falls back to opening the file in the reader
						if (rCode != 0) {
							// Plugin result 2 closes the reader and adds the file to the shelf;
							// any non-zero result ends handling without opening the file here.
							if (rCode == 2) {
								// close kreader
								getActivity().finish();
								UIFactory.addToShelf(getActivity(), filePath);
							}
							ret = true;
							break;
						}
					}
					asyncOpenFile(filePath, 109);
				}
			}
			ret = true;
			break;
		case 111:
			if (resultCode != 0) {
				// Result codes below 100 carry a chapter choice, 100 carries nothing, and codes
				// above 100 carry an edited bookmark list plus an optional bookmark to jump to.
				if (resultCode < 100) {

					if (isFormat("EPUB")) {
						InnerFileInfo info = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
						// EPUB chapters are addressed as index times 10^10, so inner path "7"
						// becomes position 70000000000.
						long pos = 10000000000L * Integer.parseInt(info.innerFilePath);
						doc.setCurPos(pos);
					} else if (isFormat("CHM") || isFormat("EPUB2") || isFormat("KOT")) {
						InnerFileInfo theFile = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
						if (theFile != null) {
							// CHM, EPUB2 and KOT reopen the chosen inner file inside the same
							// container.
							currentFilePath = KJFileUrl.makePath((String) doc.getRealPath(), theFile.innerFilePath);
							asyncOpenFile(currentFilePath, null, 109);
						}
					} else {
						// extract chapter info
						if (doc != null && doc.canBuildChapters()) {
							ArrayList<BookmarkWithContent> chapters = BookmarkWithContent.read(data
									.getByteArrayExtra("OP_CHAPTERS"));
							if (chapters != null) {
								doc.setChapters(chapters);
							}
						}
						BookmarkWithContent bm = (BookmarkWithContent) data.getSerializableExtra("OP_CHOOSE");
						if (bm != null) {
							jumpToBm(bm);
						}
					}
				} else if (resultCode != 100) {
					// The returned list replaces the document's bookmarks wholesale before they
					// are saved.
					ArrayList bookmarks = (ArrayList) data.getSerializableExtra("OP_BOOKMARS");
					if (bookmarks != null) {
						List docBms = doc.getBookmarks();
						docBms.clear();
						docBms.addAll(bookmarks);
						doc.saveBookmarks(isOnlineBook);

					}
					BookmarkWithContent bm = (BookmarkWithContent) data.getSerializableExtra("OP_CHOOSE");
					if (bm != null) {

						// A KOT bookmark in a chapter other than the current one reopens that
						// chapter first, compared by index as a string. If reading the current
						// index throws, the chapter is reopened anyway. The jump happens after
						// that.
						if (isFormat("KOT")) {
							final InnerFileInfo info = new InnerFileInfo(bm.mChapterName, Long.toString(bm.mChapterIndex),
									(short) 0, true);
							boolean isReLoad = false;
							try {
								isReLoad = !String.valueOf(doc.getCurOpenInnerFileIndex()).equals(info.innerFilePath);
							} catch (Exception e) {
								if (info != null) {
									currentFilePath = KJFileUrl.makePath((String) doc.getRealPath(), info.innerFilePath);
									openFile(currentFilePath, null, 109);
								}
							}
							if (isReLoad && info != null) {
								currentFilePath = KJFileUrl.makePath((String) doc.getRealPath(), info.innerFilePath);
								openFile(currentFilePath, null, 109);
							}
						}
						jumpToBm(bm);
					}
				}
			}
			// Whatever the result, the background is force-repainted on return from the chapter
			// screen.
			changeViewBkg(getActiveView(), true);
			ret = true;
			break;
		case 130:
			if (resultCode != 0) {
				InnerFileInfo info = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
				if (info != null) {
					// open new file
					asyncOpenFile(KJFileUrl.makePath((String) doc.getRealPath(), info.innerFilePath), 109);
				}
			}
			ret = true;
			break;
		case 112:
			if (resultCode != 0) {
				try {
					Uri uri = data.getData();
					if (uri != null) {
						// The path is read from column 1 of the first row. Any failure, including
						// a missing row, is swallowed and leaves the background unchanged.
						Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
						try {
							c.moveToFirst();
							// 返回图片的路径地址
							String v = c.getString(1);
							if (v != null) {
								setting.txtTheme.bkg.setBkImage(v);
								fireChangeThemeEvent(null);
							}
						} finally {
							c.close();
						}
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
			ret = true;
			break;
		case 152:

			if (resultCode != 0) {
				Uri uri = data.getData();
				if (uri != null) {
					try {
						Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
						try {
							c.moveToFirst();
							// Besides applying the picked image, the path and a use-image flag go
							// into the "kingSDK" preferences.
							SharedPreferences preferences = activity.getSharedPreferences("kingSDK",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							// 返回图片的路径地址
							String imgPath = c.getString(1);
							editor.putBoolean("txt_set_theme_bkg_use_img_v2", true);
							editor.putString("txt_set_theme_bkg_img_v2", imgPath);
							editor.commit();
							setting.txtTheme.bkg.setBkImage(imgPath);
							fireChangeThemeEvent(null);
						} finally {
							c.close();
						}
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			}
			ret = true;
			break;
		case 142:
			if (resultCode != 0) {
				String path = "file://" + data.getStringExtra("OP_OPEN_FILE_PATH");
				setting.txtTheme.font.name = path;
				fireChangeThemeEvent(null);
			}
			ret = true;
			break;
		case 174: // 设置图像缩放方式
			// Force-repaints the background and resyncs the bottom bar's night-mode state.
			changeViewBkg(getActiveView(), true);
			if (frame != null) {
				frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
			}
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	protected void startActivity(int requestCode, Class<?> cls, Bundle data) {
		Intent intent = new Intent(activity, cls);
		if (intent != null) {
			// Optional extras are copied into the intent, and the result returns to
			// onActivityResult under requestCode.
			if (data != null) {
				intent.putExtras(data);
			}
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public AndroidKJFileViewFrame getFrame() {
		return frame;
	}

	@Override
	public TimerTask createTimerTask(long delay, long period, IKJViewerTimerTaskCallback callback) {
		// The timer starts immediately with the given delay and period and is returned so the
		// caller can cancel it.
		AndroidTimerTask timer = new AndroidTimerTask(this, callback);
		timer.start(delay, period);
		return timer;
	}

	public void setBrightness(int brightness) {
		// The value is stored in the settings as well as applied to the window, so
		// resetKJViewerEnv restores it later.
		setting.globSetting.screenLight = brightness;
		AndroidHardware.setActivityBrightness(getActivity(), brightness);
	}

	@Override
	public void turnPageSoundPlay() {
		// Each page turn starts a new thread that plays the sound while holding this viewer's
		// lock. The player is stopped and re-prepared before start because a stopped MediaPlayer
		// must be prepared again, which lets the same sound restart on every turn.
		if (setting.mediaSetting.enableSoundFX) {
			new Thread() {
				@Override
				public void run() {
					synchronized (AndroidKJViewer.this) {
						try {
							if (mediaPlayer == null) {
								mediaPlayer = MediaPlayer.create(getActivity(), R.raw.page);
							}
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.prepare();
								mediaPlayer.start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * For text documents only: computes the current page's first and last line positions into
	 * start and end, then copies their y values into the page's startY and endY.
	 */
	public void calcLinePos() {
		if (doc instanceof TextDocument) {
			TextPage vw = ((TextDocument) doc).getPage();
			if (vw != null) {
				vw.calcFirstLinePos(start, vw.lines.size(), setting);
				vw.calcLastLinePos(end, true, setting);
				vw.startY = start.y;
				vw.endY = end.y;
			}
		}
	}

	/**
	 * Reused points that receive the line positions from calcLinePos, so no new objects are made
	 * per call.
	 */
	Point start = new Point();
	Point end = new Point();

	long txtReadIndex = 0;

	float stopPersent;

	boolean turnPage;
}
