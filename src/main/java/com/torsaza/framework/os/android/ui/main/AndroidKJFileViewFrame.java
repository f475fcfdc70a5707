/*
 * A reading screen that stacks the three content views (text, HTML and EPUB), a reload layout, the
 * menus, the setting panels, a progress spinner and the read-aloud views over one shared
 * AndroidKJViewer. The constructor builds every child in initLayout and registers
 * viewEventListener. It then queues viewer.init(path) behind the decor view and the handler, so
 * the file opens only after the window is up. Viewer events then decide menu visibility, caption
 * bar contents and which content view is active. Menu clicks are debounced, usually switch to full
 * screen, and run exeCmd after the animation delay, which turns menu item numbers into viewer
 * command codes. Read-aloud drives the platform TextToSpeech engine page by page, with readFrom as
 * the shared marker that reading is active.
 */
package com.torsaza.framework.os.android.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.KJViewerEventListenerBase;
import com.torsaza.framework.model.viewer.KJViewerOpenFileFailedEventArgs;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.KRSettingActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.BottomTipBar;
import com.torsaza.framework.os.android.ui.uicontrols.CaptionBar2;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderBottomNew;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetFont;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetShowMethod;
import com.torsaza.framework.os.android.ui.uicontrols.KReaderSetTheme;
import com.torsaza.framework.os.android.ui.uicontrols.OnEventListener;
import com.torsaza.framework.os.android.ui.view.LoadingFailLayout;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.ui.view.ReadingSetBar;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.os.android.vicereading.ReadingParagraph;
import com.torsaza.framework.umeng.UmengService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidKJFileViewFrame extends FrameLayout implements View.OnTouchListener {
	/**
	 * Set in initLayout and cast to Activity by getActivity, setStatusBar, initKJViewer and
	 * initOpenPath, so the frame must be built with an Activity context.
	 */
	private Context mContext;

	/**
	 * Built by a field initializer, which runs before the constructor body, so it already exists
	 * when initLayout hands it to the menus and panels.
	 */
	protected AndroidKJViewer viewer = new AndroidKJViewer(this);

	protected AndroidKJFileView mainView;
	protected AndroidKJFileHtmlView htmlView;
	protected AndroidEpubView epubView;
	protected LoadingFailLayout reloadView;
	protected CaptionBar2 captionBar;
	protected AndroidKJFileViewSearchFrame searchBar;
	private KReaderBottomNew kReaderBottomNew;
	protected FloatingPanel floatingPanel;
	protected BottomTipBar bottomBar;
	private ProgressBar progressBar;
    /**
     * Path that viewer.init opens; while it is null or empty, showMenu keeps both menus hidden
     * even when asked to show them.
     */
    private String initOpenFilePath = null;
	private KReaderSetTheme kReaderSetTheme;
	private KReaderSetShowMethod kReaderSetShowMethod;
	private KReaderSetFont kReaderSetFont;
	/**
	 * Delay in milliseconds between switching to full screen and running a posted menu command or
	 * showing the search bar.
	 */
	private int menubarAniDuration = 110;

	private boolean turnNextPage = true;
	private boolean asyncOpenFileResult = false;
	
	/**
	 * Replaces the path and queues a fresh viewer.init through initOpenPath; the viewer always
	 * ends in full screen afterwards.
	 */
	public void updateView(String filePath){
		initOpenFilePath=filePath;
		initOpenPath();
	}
	
	public String getOpenFilePath() {
		return initOpenFilePath;
	}

	/**
	 * True after onOpenFileFailed and false again after onChangeFile, so true means the last open
	 * failed.
	 */
	public boolean getOpenFileStatus() {
		return openFileFaild;
	}


    public KJViewer getKJViewer() {
        return viewer;
    }

    public AndroidKJFileView getKJFileView() {
        return mainView;
    }

    public CaptionBar2 getCaptionBar() {
        return captionBar;
    }
    public ReadingSetBar getReadSetBar() {
    	return readingSetBar;
    }

    public AndroidKJFileViewSearchFrame getSearchBar() {
    	return searchBar;
    }

	public KReaderBottomNew getReaderBottomNew(){
		return kReaderBottomNew;
	}

	
	public FloatingPanel getFloatingPanel(){
		return  floatingPanel;
	}
	/**
	 * Reports INVISIBLE when there is no reload view.
	 */
	public int getReloadViewVisibily(){
		return (reloadView != null) ? reloadView.getVisibility(): View.INVISIBLE ;
	}
	public ReadingSelectView getSpeakSelectView(){
		return speakSelectView;
	}
    /**
     * Throws ClassCastException if the frame was created with a non-Activity context.
     */
    private final Activity getActivity() {
        return (Activity) getContext();
    }

    public void setOpenFileStatus(boolean status) {
        openFileFaild = status;
    }


    public void setReloadViewVisibility(int status) {
        if (reloadView != null) {
            reloadView.setVisibility(status);
        }
    }

    public void setspeakSelectViewVisibility(int status) {
        if (speakSelectView != null) {
            speakSelectView.setVisibility(status);
        }
    }
    
    
	/**
	 * Does nothing without a viewer or search bar, or for any document type other than 1 and 4.
	 */
	public void showSearchBar() {
		if (viewer == null) {
			return;
		}
		if (searchBar == null) {
			return;
		}
		int formatType = viewer.getDocType();
		if (formatType != 1
				&& formatType != 4) {
			return;
		}

		// Selection mode blocks the search bar only for type 1; type 4 shows it either way.
		if (viewer.isSelectionMode() && formatType != 4) {
			return;
		}

		// When the viewer is not yet full screen, it switches first and shows the bar after
		// menubarAniDuration; if the handler has been collected, the bar is never shown.
		if (!viewer.setting.isFullScreenMode()) {
			viewer.setFullScreen(true);

			Handler handler = this.handlerReference.get();
			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						searchBar.show(viewer);
					}
				}, this.menubarAniDuration);
			}
		} else {
			searchBar.show(viewer);
		}
	}

    /**
     * Set by onOpenFileFailed and setOpenFileStatus, cleared by onChangeFile; updateCaption reads
     * it for its last step.
     */
    private boolean openFileFaild;

    /**
     * Showing needs both bShow and an open path; either missing hides the bottom menu and caption
     * bar.
     */
    public final void showMenu(boolean bShow) {
		if (!bShow) {
			kReaderBottomNew.hide();
			captionBar.hide();
		} else if(ValueUtil.isStrEmpty(initOpenFilePath)){ //没有打开文件的时候,菜单隐藏
			kReaderBottomNew.hide();
			captionBar.hide();
		} else {
			kReaderBottomNew.show();
			captionBar.show();
		}

        // A null ApplicationInfo.setting takes the else branch, which only resets the caption
        // bar's top margin to 0.
        if(ApplicationInfo.setting != null && !ApplicationInfo.setting.globSetting.showSysCaptionBar) {
        	setStatusBar(bShow);
        }else {
        	FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) captionBar.getLayoutParams();
        	p.topMargin = 0;
        	captionBar.setLayoutParams(p);
        }
    }

	/**
	 * When showing, pushes the caption bar down by the status bar height so it sits below the
	 * system bar; when hiding, the margin is left as it is.
	 */
	private void setStatusBar(boolean bShow) {
		if (bShow) {
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) captionBar.getLayoutParams();
			p.topMargin = AndroidUtil.getStatusBarHeight(mContext);
			captionBar.setLayoutParams(p);
		}

		AndroidUtil.setStatusBar((Activity) mContext, bShow);
	}

	/**
	 * Hiding acts only if the panel is visible and puts the viewer in full screen before the exit
	 * animation; showing plays the enter animation whatever the current state.
	 */
	public final void showSetFont(boolean bShow) {
        if (!bShow) {
            if (kReaderSetFont.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetFont.hide(R.anim.menu_exit);
            }
        } else {
            kReaderSetFont.show(R.anim.menu_enter);
        }
    }
	
	/**
	 * Same pattern as showSetFont, for the theme panel.
	 */
	public final void showSetStyle(boolean bShow) {
        if (!bShow) {
            if (kReaderSetTheme.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetTheme.hide(R.anim.menu_exit);
            }
        } else {
            kReaderSetTheme.show(R.anim.menu_enter);
        }
    }

    /**
     * Same pattern as showSetFont, for the page-turn method panel.
     */
    public final void showSetShowMethod(boolean bShow) {
        if (!bShow) {
            if (kReaderSetShowMethod.getVisibility() == View.VISIBLE) {
				viewer.setFullScreen(true);
				kReaderSetShowMethod.hide(R.anim.menu_exit);
            }
        } else {
            kReaderSetShowMethod.show(R.anim.menu_enter);
        }
    }

    /**
     * Tips appear only when the caption bar's listen item is visible and the book is KOT or TXT.
     */
    public void showReadTips() {
        if (viewer != null && captionBar != null) {
            if (captionBar.getListenIsVisible()) {
                if (viewer.isFormat("KOT") || viewer.isFormat("TXT")) {
							if (ApplicationInfo.tips != null) {
								ApplicationInfo.tips.showReadingTips();
							}
                }
            }
        }
    }
    
    

    /**
     * Plays the exit or enter animation on the read-aloud setting bar without checking its current
     * state.
     */
    public void showSetBar(boolean bShow) {
        if (!bShow) {
        	readingSetBar.hide(R.anim.menu_exit);
        } else {
        	readingSetBar.show(R.anim.menu_enter);
        }
    }

    private final void showBottomBar(boolean bShow) {
    }

    int cprs;
    private boolean withoutCopyRight;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The viewer's work area is recomputed only when the frame's bounds changed, not on every
        // layout pass.
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            recalcLayout();
        }
    }

    public AndroidKJFileViewFrame(Context context, Handler handler,String filePath) {
        super(context);
        // Must come before initLayout, because initLayout calls initKJViewer, which reads the
        // handler to queue the file open.
        handlerReference = new WeakReference<Handler>(handler);
		this.initOpenFilePath = filePath;
        // cprs and withoutCopyRight must be set before initLayout, since updateCaption reads both.
        cprs = StorageService.startService(context).getCopyrightFromURLByPath(filePath);
        if (cprs == 2) {
            withoutCopyRight = true;
        } else {
            withoutCopyRight = false;
        }
        initLayout(context);
        // Slop is read after the layout exists; it only matters once the read-aloud select view
        // gets touches.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets neither cprs nor mTouchSlop, so cprs is 0 and withoutCopyRight is false. Deferred work
     * is posted through infoViewHandler.
     */
    public AndroidKJFileViewFrame(Context context, AttributeSet attr,String filePath) {
        super(context, attr);
        // infoViewHandler is a field of this frame, so this weak reference cannot clear while the
        // frame lives.
        handlerReference = new WeakReference<Handler>(infoViewHandler);
		this.initOpenFilePath = filePath;
        initLayout(context);
    }

    @SuppressLint("NewApi")
    public void releaseResource() {
		// Order matters here: views stop taking input, the viewer lets go of its view and
		// listener, the info window closes, speech stops, and only then does the viewer exit.
		MLog.d("RESOURCE", "******AndroidKJFileViewFrame releaseResource");
		if (mainView != null) { 
			mainView.setEnabled(false);
			// cancelPendingInputEvents exists only from API 19 (KitKat) on.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				mainView.cancelPendingInputEvents();
			}
		}
        
		if (htmlView != null) { 
			htmlView.setEnabled(false); 
		}
            
		if (epubView != null) { 
			epubView.setEnabled(false); 
		}
		 
        // Detaching the active view and listener first keeps viewer events raised during exit from
        // reaching a frame being torn down.
        viewer.setActiveView(null);   
        viewer.removeListener(viewEventListener);
        viewEventListener = null;
        this.removeInfoView();
        if (speech != null) {
            // Clearing readFrom before shutdown makes any onDone callback still queued skip
            // readNextPage.
            readFrom = -1;
            speech.shutdown();
        }
        
        mainView = null;
        htmlView = null;
        epubView = null;
		viewer.exit(true);
    }

    /**
     * Results go to the search bar first, then the viewer; exeCmd case 17 starts KRSettingActivity
     * with request code 174.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        searchBar.onActivityResult(requestCode, resultCode, intent);
        viewer.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        int orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Sets up the viewer for this Activity, registers its receiver, and queues the first file
     * open.
     */
    private void initKJViewer() {
		viewer.initKJViewer(getActivity());
		viewer.registReceiver();
		// Starts at 320 by 480; recalcLayout replaces it with the frame's real size on the first
		// layout that changes bounds.
		viewer.initWorkArea(new Rect(0, 0, 320, 480));
	
		Handler handler = handlerReference.get();
		// The open runs twice deferred: after work already queued on the decor view, then on the
		// handler. If the handler is gone, the file is never opened and the spinner stays visible.
		if (handler != null) {
			((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
				
				@Override
				public void run() {
					handler.post(new Runnable() {
					    @Override
					    public void run() {
					        viewer.init(initOpenFilePath);
					        progressBar.setVisibility(View.GONE);
					        
					        // A failed or missing open leaves the viewer full screen, so no menus
					        // show over an empty page.
					        if (!viewer.isOpen()) { 
					            viewer.setFullScreen(true);
							}
						}
					});
				}
			});
		}		
		
    }
    
	/**
	 * Same two-step queueing as initKJViewer, but the viewer always ends in full screen, open or
	 * not.
	 */
	private void initOpenPath() {
		Handler handler = handlerReference.get();
		if (handler != null) {
			((Activity) mContext).getWindow().getDecorView().post(new Runnable() {

				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewer.init(initOpenFilePath);
							progressBar.setVisibility(View.GONE);
							viewer.setFullScreen(true);
						}
					});
				}
			});
		}
	}

    private void initLayout(Context context) {
        // Children are added in stacking order, so later views draw above earlier ones: content
        // views first, then reload, menus, search, floating panel, spinner and the panels.
        this.mContext = context;
        epubView = new AndroidEpubView(context);
        epubView.setVisibility(GONE);
        addView(epubView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        htmlView = new AndroidKJFileHtmlView(context);
        htmlView.setVisibility(View.INVISIBLE);
        addView(htmlView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView = new AndroidKJFileView(context);
		// Back closes only the first open panel, checked in the order font, theme, show method;
		// with none open it does nothing.
		mainView.setKeyEvent(new AndroidKJFileView.KeyEventListener() {

			@Override
			public void onKeyBack() {
				if(kReaderSetFont.getShowStatus()){
					showSetFont(false);
				} else if (kReaderSetTheme.getShowStatus()) {
					showSetStyle(false);
				} else if(kReaderSetShowMethod.getShowStatus()){
					showSetShowMethod(false);
				} 
			}
		});
        addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        reloadView = new LoadingFailLayout(context);
        reloadView.setBackgroundColor(getResources().getColor(R.color.chapter_loading_fail_bg));
        reloadView.setOnReloadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is open, the text view reloads itself; otherwise the current path is
                // reopened asynchronously with code 109.
                if (!viewer.isOpen()) {
                    mainView.reLoad();
                } else {
                    viewer.asyncOpenFile(viewer.currentFilePath,null,109);
                }
            }
        });
        reloadView.setVisibility(View.INVISIBLE);
        addView(reloadView);

        captionBar = new CaptionBar2(context);
        captionBar.setVisibility(GONE);
        captionBar.setOnEventListener(capBarClkListener);
        addView(captionBar);
		kReaderBottomNew = new KReaderBottomNew(context);
		kReaderBottomNew.setVisibility(GONE);
		kReaderBottomNew.setOnEventListener(krBottomEventListener);
		kReaderBottomNew.setViewer(viewer);
		addView(kReaderBottomNew, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		bottomBar = new BottomTipBar(context);
		bottomBar.setVisibility(GONE);
		addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        searchBar = new AndroidKJFileViewSearchFrame(context);
        searchBar.setVisibility(View.GONE);
        addView(searchBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        floatingPanel = new FloatingPanel(context);
        floatingPanel.setVisibility(INVISIBLE);
        addView(floatingPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.progress_loading));
        progressBar.setVisibility(VISIBLE);
        addView(progressBar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        
        kReaderSetShowMethod = new KReaderSetShowMethod(mContext, viewer);
        kReaderSetShowMethod.setVisibility(GONE);
        addView(kReaderSetShowMethod, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Both views are registered in turn, and the text view, set last, is the active one when
        // the file opens.
        viewer.setActiveView(htmlView);
        viewer.setActiveView(mainView);
        // viewEventListener is a field initializer, so it is already non-null here.
        viewer.addListener(viewEventListener);

        initKJViewer();
		// In full screen mode the menus start hidden. The font, theme and show-method panels are
		// created further down, which is why onChangeScreenMode null-checks them.
		if (viewer.setting.isFullScreenMode()) {
			showMenu(false);
		}

        // Does nothing off the main thread or while the caption bar is not visible.
        updateCaption();
        if (ApplicationInfo.tips != null) {
            if (!ApplicationInfo.tips.viewerTipInit(context, this)) {

            }
        }
        // The select view and the setting bar sit above the content and menus; the select view
        // takes its touches through onTouch.
        speakSelectView = new ReadingSelectView(mContext);//朗读选择界面
        speakSelectView.setOnTouchListener(this);
        speakSelectView.setVisibility(View.GONE);
        addView(speakSelectView);

        readingSetBar = new ReadingSetBar(context);
        readingSetBar.setVisibility(View.GONE);
        readingSetBar.setOnEventListener(readBarEventListener);
        addView(readingSetBar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		kReaderSetFont = new KReaderSetFont(context, viewer);
		kReaderSetFont.setVisibility(View.GONE);
		addView(kReaderSetFont, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		kReaderSetTheme = new KReaderSetTheme(context);
		kReaderSetTheme.setKJViewer(viewer);
		kReaderSetTheme.setVisibility(View.GONE);
		addView(kReaderSetTheme, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (ApplicationInfo.tips != null) {
            ApplicationInfo.tips.readingTips(mContext, this);
        }
    }

	/**
	 * Builds the top, bottom, sound and more command lists for the document type, clearing the
	 * three lists between sections.
	 */
	public void oldrefreshMenuBar() {
		ArrayList<Integer> cmds = new ArrayList<Integer>();
		ArrayList<Integer> icons = new ArrayList<Integer>();
		ArrayList<Integer> texts = new ArrayList<Integer>();

		int[] topCmds;
		switch (viewer.getDocType()) {
		case 2:
			topCmds = new int[]{133, 143, 119, 118, 111, 104};
			if (viewer.viewerCmdIsEnable(139)) {
				addCmd(cmds, icons, texts, 139);
			}
			break;
		case 3:
			topCmds = new int[]{133, 119, 136, 174, 129, 176, 108, 130};
			break;
		case 4:
			topCmds = new int[]{133, 143, 112, 119, 118, 111};
			break;
		default:
			if (viewer.viewerCmdIsEnable(140)) {
				topCmds = new int[]{140, 133, 143, 119, 131, 101, 108, 111};
			} else {
				topCmds = new int[]{133, 143, 119, 131, 118, 101, 108, 111};
			}
			break;
		}

		for (int i = 0; i < topCmds.length; i++) {
			switch (topCmds[i]) {
			case 136:// 垂直翻页/水平翻页
				if (viewer.isPaperMode()) {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_pan);
					texts.add(R.string.drag_mode);
				} else {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_drag);
					texts.add(R.string.turn_page_mode);
				}
				break;
			default:
				addCmd(cmds, icons, texts, topCmds[i]);
				break;
			}

		}

		cmds.clear();
		icons.clear();
		texts.clear();
		int[] bottomCmds;
		switch (viewer.getDocType()) {
		case 2:
			bottomCmds = new int[]{174, 130, 141};
			break;
		case 3:
			bottomCmds = new int[]{104, 175, 141};
			break;
		case 4:
			bottomCmds = new int[]{104, 131, 141};
			break;
		default:
			if (isOnline()) {
				bottomCmds = new int[]{104, 136, 130, 126, 141, 145, 159};
			} else {
				bottomCmds = new int[]{104, 136, 130, 126, 141, 145};
			}
			break;
		}

		for (int i = 0; i < bottomCmds.length; i++) {
			switch (bottomCmds[i]) {
			case 136:// 垂直翻页/水平翻页
				if (viewer.isPaperMode()) {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_pan);
					texts.add(R.string.drag_mode);
				} else {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_drag);
					texts.add(R.string.turn_page_mode);
				}
				break;
			default:
				addCmd(cmds, icons, texts, bottomCmds[i]);
				break;
			}
		}

		cmds.clear();
		icons.clear();
		texts.clear();
		int[] soundCmds;
		if (isOnline()) {
			soundCmds = new int[]{163, 164, 153, 154, 100, 155, 160};
		} else {
			soundCmds = new int[]{163, 164, 155};
		}

		for (int i = 0; i < soundCmds.length; i++) {
			addCmd(cmds, icons, texts, soundCmds[i]);
		}

		cmds.clear();
		icons.clear();
		texts.clear();
		int[] moreCmds;
		switch (viewer.getDocType()) {
		case 2:
			moreCmds = new int[]{112, 151, 152, 103, 147, 146};
			break;
		case 3:
			moreCmds = new int[]{151, 103, 137, 147, 146};
			break;
		case 4:
			moreCmds = new int[]{112, 152, 147, 146};
			break;
		default:
			moreCmds = new int[]{112, 151, 152, 142, 103, 147, 146};
			break;
		}

		for (int i = 0; i < moreCmds.length; i++) {
			addCmd(cmds, icons, texts, moreCmds[i]);
		}
	}
	
	/**
	 * Each entry goes into cmds, icons and texts at the same index. Entry 136 picks its icon and
	 * text from isPaperMode, and entry 144 from readingIsDaytimeMode. The sound section is skipped
	 * for doc types 2 and 3. The more list, with the update check (197) while it can run, goes to
	 * the caption bar's more-menu.
	 */
	public void refreshMenuBar() {
		ArrayList<Integer> cmds = new ArrayList<Integer>();
		ArrayList<Integer> icons = new ArrayList<Integer>();
		ArrayList<Integer> texts = new ArrayList<Integer>();

		int[] topCmds;
		switch (viewer.getDocType()) {
		case 2:
			topCmds = new int[]{133, 143, 119, 118, 111, 104};
			// For type 2, command 139 goes in front of the top list when the viewer enables it.
			if (viewer.viewerCmdIsEnable(139)) {
				addCmd(cmds, icons, texts, 139);
			}
			break;
		case 3:
			topCmds = new int[]{133, 119, 136, 174, 129, 176, 108, 130};
			break;
		case 4:
			topCmds = new int[]{144, 133, 112, 143, 119, 118, 111};
			break;
		default:
			if (viewer.viewerCmdIsEnable(140)) {
				topCmds = new int[]{140, 133, 143, 119, 131, 101, 108, 111};
			}else{
				topCmds = new int[]{144, 133, 112, 143, 119, 118, 108, 131};
			}
			break;
		}

		// Entries 136 and 144 pick their icon and text from the viewer's current mode; every other
		// entry comes from ResourceManager through addCmd.
		for (int i = 0; i < topCmds.length; i++) {
			switch (topCmds[i]) {
			case 136:// 垂直翻页/水平翻页
				if (viewer.isPaperMode()) {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_pan);
					texts.add(R.string.drag_mode);
				} else {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_drag);
					texts.add(R.string.turn_page_mode);
				}
				break;
			case 144:// 日间/夜间模式
				if (!viewer.readingIsDaytimeMode()) {
					cmds.add(144);
					icons.add(R.drawable.icon_daytim_mode);
					texts.add(R.string.menu_seting_daytime);
				} else {
					cmds.add(144);
					icons.add(R.drawable.icon_night_mode);
					texts.add(R.string.menu_seting_night);
				}
				break;
			default:
				addCmd(cmds, icons, texts, topCmds[i]);
				break;
			}

		}

		// Each section starts from empty lists, so only the more list built last reaches
		// setMoreCmds.
		cmds.clear();
		icons.clear();
		texts.clear();
		int[] bottomCmds;
		switch (viewer.getDocType()) {
		case 2:
			bottomCmds = new int[]{174, 130, 141};
			break;
		case 3:
			bottomCmds = new int[]{104, 175, 141};
			break;
		case 4:
			bottomCmds = new int[]{104, 131, 141};
			break;
		default:
			if (isOnline()) {
				bottomCmds = new int[]{104, 101, 136, 130, 126, 141, 145};
			} else {
				bottomCmds = new int[]{104, 101, 136, 130, 126, 141, 145};
			}
			break;
		}

		for (int i = 0; i < bottomCmds.length; i++) {
			switch (bottomCmds[i]) {
			case 136:// 垂直翻页/水平翻页
				if (viewer.isPaperMode()) {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_pan);
					texts.add(R.string.drag_mode);
				} else {
					cmds.add(136);
					icons.add(R.drawable.icon_mode_drag);
					texts.add(R.string.turn_page_mode);
				}
				break;
			default:
				addCmd(cmds, icons, texts, bottomCmds[i]);
				break;
			}
		}

		// For doc types 2 and 3 the sound list is not built, and the lists still hold the bottom
		// section until the clear below.
		if (viewer.getDocType() != 3
				&& viewer.getDocType() != 2) {
			cmds.clear();
			icons.clear();
			texts.clear();
			int[] soundCmds;
			if (isOnline()) {
				soundCmds = new int[]{163, 164, 153, 154, 100, 156, 160};
			} else {
				soundCmds = new int[]{163, 164, 156};
			}
			for (int i = 0; i < soundCmds.length; i++) {
				addCmd(cmds, icons, texts, soundCmds[i]);
			}
		}

		cmds.clear();
		icons.clear();
		texts.clear();
		int[] moreCmds;
		// Example: type 4 gives {152, 147, 146}, plus 197 when enabled, so the more menu has three
		// or four entries.
		switch (viewer.getDocType()) {
		case 2:
			moreCmds = new int[]{112, 151, 152, 103, 147, 146};
			break;
		case 3:
			moreCmds = new int[]{151, 103, 137, 147, 146};
			break;
		case 4:
			moreCmds = new int[]{152, 147, 146};
			break;
		default:
			moreCmds = new int[]{151, 152, 142, 103, 147, 146, 168};
			break;
		}

		for (int i = 0; i < moreCmds.length; i++) {
			addCmd(cmds, icons, texts, moreCmds[i]);
		}
		if (viewer.viewerCmdIsEnable(197)) {
			addCmd(cmds, icons, texts, 197);
		}
		// Only commands and texts are passed on; the icon list is filled but not handed to the
		// caption bar.
		captionBar.setMoreCmds(cmds, texts);
	}

	/**
	 * Appending to all three lists together keeps them index-aligned; icon and text are looked up
	 * by command code.
	 */
	private void addCmd(List<Integer> cmds, List<Integer> icons, List<Integer> texts, int cmd) {
		cmds.add(cmd);
		icons.add(ResourceManager.getToolbarIcon(cmd));
		texts.add(ResourceManager.getToolbarText(cmd));
	}

	/**
	 * The work area is the whole frame from (0,0); for example, a 1080 by 1920 frame gives Rect(0,
	 * 0, 1080, 1920).
	 */
	public void recalcLayout() {
		if (viewer != null) {
			Rect r = new Rect(0, 0, getWidth(), getHeight());
			viewer.initWorkArea(r);
		}
	}

	private void updateCaption() {
		// Touches views, so calls from any other thread return without changes.
		if (!(Looper.getMainLooper().equals(Looper.myLooper()))) {
			return;
		}
		// Nothing is refreshed while the caption bar is hidden; onChangeScreenMode calls this
		// again after showing the menus.
		if (captionBar.getVisibility() == View.VISIBLE) {
			captionBar.menuhide(R.anim.kr_new_fade_out);
			// 听书: 文字书, 语音朗读插件开着时
			captionBar.setChildVisibility(3, (viewer.isFormat("TXT") || viewer.isFormat("KOT"))
					&& viewer.setting.pluginSetting.voiceIsEnable ? View.VISIBLE : View.GONE);
			if (withoutCopyRight) {
				captionBar.setChildVisibility(5, View.VISIBLE);
				captionBar.setChildVisibility(10, View.VISIBLE);
				captionBar.setChildVisibility(31, View.VISIBLE);
				captionBar.setPrcent(null);
				captionBar.setDropList(2);
				kReaderBottomNew.setShowBookType(2);
				viewer.isOnlineBook = true;
			} else if (viewer.isFormat("KOT")) {
				viewer.isOnlineBook = true;
				captionBar.setChildVisibility(10, View.VISIBLE);
				captionBar.setChildVisibility(5, View.VISIBLE);
				captionBar.setPrcent(null);
				captionBar.setDropList(1);
				// With cprs 3, child 31 is hidden and the bottom menu gets book type 5 instead of
				// 1.
				if (cprs == 3) {
					captionBar.setChildVisibility(31, View.GONE);
					kReaderBottomNew.setShowBookType(5);
				} else {
					captionBar.setChildVisibility(31, View.VISIBLE);
					kReaderBottomNew.setShowBookType(1);
				}
			} else if (viewer.isFormat("CHM")) {
				captionBar.setChildVisibility(5, View.VISIBLE);
				captionBar.setChildVisibility(10, View.VISIBLE);
				captionBar.setChildVisibility(31, View.GONE);
				captionBar.setPrcent(null);
				captionBar.setDropList(3);
				kReaderBottomNew.setShowBookType(3);
			} else if (viewer.getDocType() == 4
					|| viewer.getDocType() == 2) {
				captionBar.setChildVisibility(5, View.VISIBLE);
				captionBar.setChildVisibility(10, View.VISIBLE);
				captionBar.setChildVisibility(31, View.GONE);
				captionBar.setPrcent(null);
				captionBar.setDropList(3);
				kReaderBottomNew.setShowBookType(3);
			} else if (viewer.getDocType() == 3) {
				// The percent stays empty until a document is open; child 10 and the percent are
				// set only when it is non-empty, otherwise child 10 keeps its earlier visibility.
				String percent = "";
				if (viewer.isOpen()) {
					percent = (viewer.setting.infoArea.getPercentString());
				}
				captionBar.setChildVisibility(5, View.VISIBLE);
				captionBar.setChildVisibility(31, View.VISIBLE);
				if (!StringUtil.isEmpty(percent)) {
					captionBar.setChildVisibility(10, View.VISIBLE);
					captionBar.setPrcent(percent);
				}
				captionBar.setDropList(4);
				kReaderBottomNew.setShowBookType(4);
			} else if (!(viewer.viewerCmdIsEnable(140))
					&& !viewer.isFormat("KOT")) {
				captionBar.setChildVisibility(5, View.VISIBLE);
				if (viewer.isFormat("TXT")) {
				}
					captionBar.setChildVisibility(10, View.VISIBLE);
					captionBar.setChildVisibility(31, View.GONE);
					captionBar.setPrcent(null);
					captionBar.setDropList(2);
					kReaderBottomNew.setShowBookType(2);
			}
			// Final override: for doc type 1 after a successful open, child 31 is shown unless
			// cprs is 3, even if a branch above hid it.
			if (!openFileFaild) {
				if (viewer.getDocType() == 1) {
					if (cprs != 3) {
						captionBar.setChildVisibility(31, View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Decides which content view is active. htmlVisible is read before any change: type 4 always
	 * goes to the EPUB view; a visible HTML view gives way to the text view unless the book is
	 * type 2 in HTML mode; type 2 in HTML mode otherwise gets the HTML view. In every other case
	 * nothing changes.
	 */
	public void swichView() {
		boolean htmlVisible = htmlView != null && htmlView.getVisibility() == View.VISIBLE;
		int docType = viewer.getDocType();
		HtmlSetting htmlSetting = viewer.setting.htmlSetting;
		if (docType == 4) {
			epubView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.GONE);
			htmlView.setVisibility(View.INVISIBLE);
			hideInfo();
			viewer.setActiveView(epubView);
			// After switching to the EPUB or HTML view outside full screen, command 120 is sent to
			// the viewer.
			if (!viewer.setting.isFullScreenMode()) {
				viewer.onViewerCmd(120);
			}
		} else if (htmlVisible) {
			if (docType != 2 || htmlSetting.isTextMode) {
				mainView.setVisibility(View.VISIBLE);
				htmlView.setVisibility(View.INVISIBLE);
				epubView.setVisibility(View.GONE);
				hideInfo();
				viewer.setActiveView(mainView);
			}
		} else if (docType == 2 && !htmlSetting.isTextMode) {
			htmlView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.INVISIBLE);
			epubView.setVisibility(View.GONE);
			hideInfo();
			viewer.setActiveView(htmlView);
			if (!viewer.setting.isFullScreenMode()) {
				viewer.onViewerCmd(120);
			}
		}
	}
	
	/**
	 * Reacts to viewer events for this frame; releaseResource removes it from the viewer and nulls
	 * it.
	 */
	protected IKJViewerEventListener viewEventListener = new KJViewerEventListenerBase() {

		@Override
		public void onChangeScreenMode(KJViewerEventArgs args) {
			if (bottomBar.isShown()) {
				showBottomBar(false);
			}
			if (viewer.setting.isFullScreenMode()) {
				if (kReaderSetFont != null
						&& kReaderSetFont.getVisibility() == View.VISIBLE) {
					showSetFont(false);
				} else if (kReaderSetTheme != null
						&& kReaderSetTheme.getVisibility() == View.VISIBLE) {
					showSetStyle(false);
				} else if (kReaderSetShowMethod != null
						&& kReaderSetShowMethod.getVisibility() == View.VISIBLE) {
					showSetShowMethod(false);
				} else {
					showMenu(false);
				}
			} else {
				if (kReaderSetFont != null
						&& kReaderSetFont.getVisibility() == View.VISIBLE) {
					showSetFont(false);
				} else if (kReaderSetTheme != null
						&& kReaderSetTheme.getVisibility() == View.VISIBLE) {
					showSetStyle(false);
				} else if (kReaderSetShowMethod != null
						&& kReaderSetShowMethod.getVisibility() == View.VISIBLE) {
					showSetShowMethod(false);
				} else {
					showMenu(true);
				}
                // After leaving full screen, the caption is refreshed while it is visible, and the
                // listen tips may appear.
                updateCaption();
				showReadTips();
			}
		}
		
		@Override
		public void onChangeInfo(KJViewerEventArgs args) {
			updateCaption();
		}

		// 电池或电量变化
		@Override
		public void onChangeBatteryInfo(KJViewerEventArgs args) {
			// Battery changes redraw the page only in full screen.
			if (viewer.setting.isFullScreenMode()) {
				viewer.refresh(false, null);
			}
		}

		// 打开文件失败
		@Override
		public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args) {
			// The toast is chosen in order: no network; a stored reason for the book being read;
			// otherwise the generic timeout text. A set third-party failure flag suppresses that
			// last toast and is cleared.
			openFileFaild = true;
			if (!AndroidHardware.networkIsAvailable(mContext)) {
				Toast t = Toast.makeText(mContext,R.string.tips_network_unavailable, Toast.LENGTH_SHORT);
				t.show();
			} else if (ApplicationInfo.openFailedReason != null
					&& ApplicationInfo.openFailedReason.reason != null
					&& ApplicationInfo.readBookId == ApplicationInfo.openFailedReason.bookId) {

				if(ApplicationInfo.openFailedReason.reason.equals("请求超时")){
				}

				Toast t = Toast.makeText(mContext,
						ApplicationInfo.openFailedReason.reason,
						Toast.LENGTH_SHORT);
				t.show();
			} else {
				if (!ThridPartyStaticManger.isWoFailFlag()) {
					Toast t = Toast.makeText(mContext, "打开文件超时,请稍后重试",
							Toast.LENGTH_SHORT);
					t.show();
				} else {
					ThridPartyStaticManger.setWoFailFlag(false);
				}
			}
			// Even after a failure, the caption, floating panel and active view are brought in
			// line with the viewer's state.
			updateCaption();
			setDefaultTool();	
			
			swichView();
		}

		@Override
		public void onChangeFile(KJViewerEventArgs args) {
			// A new file clears the failed flag and the reload view before the caption and view
			// are refreshed.
			openFileFaild = false;
		    if (reloadView != null) {
                reloadView.setVisibility(View.INVISIBLE);
            }
		    //更新captionbar
			updateCaption();
			//更新floatingpanel
			setDefaultTool();
			swichView();
			// 朗读中打开了下一章: 接着读
			if (readFrom >= 0) {
				// readFrom >= 0 only while reading is active (stopReading and releaseResource set
				// it to -1), so the new chapter is read from its current position.
				speakPage(viewer.doc.getCurPos());
			}

            // With the static scroll-to-next-chapter flag set, a newly opened text chapter is
            // marked to stop at its end and starts scrolling.
            if(TextDocument.scrollToNextChapter && viewer != null && viewer.doc != null
                    && viewer.doc instanceof TextDocument){
                ((TextDocument) viewer.doc).setScrollNextChapterStop(true);
                viewer.doc.startScroll();
            }
		}

		@Override
		public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {
			// A finished adjustment just closes the info tip. Otherwise args.value must be an
			// Integer, or the casts below throw.
			if (args != null) {
				if (args.isAdjustFinished()) {
					hideInfo();
				} else {
					switch (args.type) {
					// Type 1 sets brightness and shows it as a percent, for example 60 shows
					// "60%".
					case 1:
						int fl = (Integer) args.value;
						viewer.setBrightness((int) fl);
						showInfo(Integer.toString((int) fl) + "%",
								args.tipGravity);
						break;
					// Type 2 shows the size with a "P" suffix, writes it into the text theme, and
					// fires a theme change so the page reflows.
					case 2:
						int nSize = (Integer) args.value;
						showInfo(Integer.toString(nSize) + "P", args.tipGravity);
						viewer.setting.txtTheme.font.size = nSize;
						viewer.fireChangeThemeEvent(args);
						break;
					// Type 3 applies only to picture documents, scaled by 1/100: 150 gives a zoom
					// of 1.5.
					case 3:
						int nZoom = (Integer) args.value;
						switch (viewer.getDocType()) {
						case 3:
							((PicDocument) viewer.doc).setZoomScale(nZoom / 100f);
							break;
						}
						break;
					case 4:
						int nValue = (Integer) args.value;
						showInfo(Integer.toString(nValue) + "%", args.tipGravity);
						break;
					}
				}
			}
		}

		// Clears and hides the floating panel; in selection mode it also resets the text
		// document's tool, which assumes a text document.
		private void setDefaultTool() {
			floatingPanel.clearContentView();
			floatingPanel.setVisibility(View.INVISIBLE);
			if (viewer.isSelectionMode() && viewer.doc != null) {
				((TextDocument) viewer.doc).setDefaultTool();
			}
		}

	};

	protected OnEventListener krBottomEventListener = new OnEventListener() {

		@Override
		public boolean onLongPressItem(View v, int which) {
			return true;
		}

		@Override
		public boolean onClickItem(final View v, final int which) {
			// Clicks for which JSCatch.isJustClick() returns true are dropped.
			if (!JSCatch.isJustClick()) {
				// Items 11 to 14 keep the menus on screen; every other item switches to full
				// screen first.
				if(!(which == 11 || which == 12 || which == 14 || which == 13)){

					viewer.setFullScreen(true);
				}
				// exeCmd runs after menubarAniDuration through the handler; if the handler has
				// been collected, the click does nothing.
				Handler handler = handlerReference.get();
				if (handler != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							exeCmd(v, which);
						}
					}, menubarAniDuration);
				}
			}
			return true;
		}

	};

    protected OnEventListener capBarClkListener = new OnEventListener() {

        @Override
		public boolean onClickItem(final View v, final int which) {
        	if (!JSCatch.isJustClick()) {
        		// Item 5 opens the more menu, so it keeps the menus on screen; every other item
        		// switches to full screen first.
        		if (which != 5) {
        			viewer.setFullScreen(true);
        		}

        		Handler handler = handlerReference.get();
        		if (handler != null) {
        			handler.postDelayed(new Runnable() {

        				@Override
        				public void run() {
        					exeCmd(v, which);
        				}
        			}, menubarAniDuration);
        		}
        	}
        	return true;

        }

        @Override
		public boolean onLongPressItem(View v, int which) {
            return true;
        }
    };

	/**
	 * Weak, so the frame does not keep the caller's handler alive; every use checks for null.
	 */
	private WeakReference<Handler> handlerReference;
	private TextView infoView;
	protected ReadingSetBar readingSetBar;
    private WindowManager winMgr;
	/**
	 * Milliseconds the info tip stays up after its most recent update.
	 */
	private int infoViewDuration = 2000;
	/**
	 * Created while the frame's fields are set up, so it runs on the looper of the thread that
	 * built the frame.
	 */
	private Handler infoViewHandler = new Handler();
	private Runnable hideWin = new Runnable() {

		@Override
		public void run() {
			hideInfo();
		}
	};
	/**
	 * These callbacks use speech without a null check, so they rely on startReading having created
	 * the engine first.
	 */
	protected ReadingSetBar.OnEventListener readBarEventListener = new ReadingSetBar.OnEventListener() {
		// 退出朗读(也是定时结束)停止朗读; 选了语音就交给语音引擎, 本地语音以其语音包命名
		@Override
		public boolean onClickItem(int witch) {
			if (witch == R.id.quit_reading) {
				stopReading();
			} else if (witch == R.id.rb_voice_online || witch == R.id.rb_voice_woman || witch == R.id.rb_voice_boy) {
				speech.setVoice(new Voice(ReadingSetBar.getVoiceName(witch), Locale.CHINA, Voice.QUALITY_NORMAL,
						Voice.LATENCY_NORMAL, witch == R.id.rb_voice_online, null));
			}
			return true;
		}

		// 速度 0 到 100 为语速 0.5 到 1.5 倍, 50 为正常
		@Override
		public void onSeekBarProgress(int process) {
			// Example: progress 75 gives a rate of (75 + 50) / 100 = 1.25.
			speech.setSpeechRate((process + 50) / 100f);
		}

		// 从本页朗读开始的地方重新读起
		@Override
		public void onResumeLocalReading(String charPath) {
			readPaused = false;
			readingSetBar.setPauseState(false);
			speakPage(readFrom);
		}

		@Override
		public void onPauseLocalReading() {
			// readPaused also makes the onDone handler ignore the utterance that stop() cuts
			// short.
			readPaused = true;
			readingSetBar.setPauseState(true);
			speech.stop();
		}


		@Override
		public void onDialogDimiss() {
			setSelectSpeakViewOnTouchListener(true);
		}

	};

	/**
	 * Created on first use by startReading and shut down by releaseResource or a failed init.
	 */
	private TextToSpeech speech;
	/**
	 * Set only by onInit; speakPage speaks nothing until it is true.
	 */
	private boolean speechReady;
	/**
	 * While true, speakPage only records the position and onDone does not turn pages.
	 */
	private boolean readPaused;
	/** 本页朗读开始的位置, 不在朗读时为 -1 */
	private long readFrom = -1;
	/** 最近一次朗读的编号, 只有它读完才翻页 */
	private int speakId;

	/**
	 * 听书: 在页面上显示朗读选择界面, 从本页开头读起. 语音引擎第一次用时创建, 准备好后才开始读.
	 */
	private void startReading() {
		setspeakSelectViewVisibility(View.VISIBLE);
		readPaused = false;
		// The engine is made only once. Later calls reuse it and go straight to speakPage at the
		// current position.
		if (speech == null) {
			speech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					speechReady = status == TextToSpeech.SUCCESS;
					if (speechReady) {
						// readFrom here holds the position that the speakPage call at the end of
						// startReading recorded while the engine was not yet ready.
						speakPage(readFrom);
					} else {
						// 没有能用的语音引擎(可能在建它时就报告): 退出朗读, 下次听书时再建
						post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, R.string.reading_local_down_failed, Toast.LENGTH_SHORT).show();
								readingSetBar.quitReading(R.id.quit_reading);
								// The engine is shut down and nulled so that the next listen
								// request builds a new one.
								speech.shutdown();
								speech = null;
							}
						});
					}
				}
			});
			speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				// 引擎在自己的线程上报告, 回到界面线程翻页
				@Override
				public void onDone(final String utteranceId) {
					post(new Runnable() {
						@Override
						public void run() {
							// Pages turn only when the latest utterance ends, reading is active
							// and not paused; ids from earlier utterances are ignored.
							if (readFrom >= 0 && !readPaused && utteranceId.equals(String.valueOf(speakId))) {
								readNextPage();
							}
						}
					});
				}

				@Override
				public void onError(String utteranceId) {
				}
			});
		}
		// Records the current position and, if the engine is ready, speaks at once; otherwise
		// onInit picks it up from readFrom.
		speakPage(viewer.doc.getCurPos());
	}

	/**
	 * 读本页从 from 到页末的文字(引擎未准备好或暂停时只记下位置).
	 */
	private void speakPage(long from) {
		readFrom = from;
		// Non-text documents only have their position recorded and are never spoken.
		if (speechReady && !readPaused && viewer.doc instanceof TextDocument) {
			TextDocument doc = (TextDocument) viewer.doc;
			// speakId is raised before use, so the first utterance has id "1". QUEUE_FLUSH drops
			// whatever the engine was still saying.
			speech.speak(doc.getText(from, doc.getPage().endPos), TextToSpeech.QUEUE_FLUSH, null,
					String.valueOf(++speakId));
		}
	}

	/**
	 * 本页读完, 像读者一样翻页并读下一页; 到了章末时下一章打开后 (onChangeFile) 接着读, 书读完了就退出朗读.
	 * 翻到的广告页不读, 再翻一页.
	 */
	private void readNextPage() {
		// The page end is captured before the turn, because after it the same document object
		// reports the new page.
		IDocument before = viewer.doc;
		long pos = before.getCurPos();
		long end = ((TextDocument) before).getPage().endPos;
		// If command 106 fails, reading ends through the set bar's quit item.
		if (!viewer.onViewerCmd(106)) {
			readingSetBar.quitReading(R.id.quit_reading);
		} else if (viewer.doc == before && before.getCurPos() != pos) {
			if (((TextDocument) before).getPage().isAdvertPage) {
				viewer.onViewerCmd(106);
			}
			// 读过的地方不再读(翻页时保留上一页末行的设置)
			speakPage(end);
		}
	}

	/**
	 * 退出朗读: 停止说话, 收起朗读选择界面和设置栏.
	 */
	private void stopReading() {
		// readFrom is cleared first so that an onDone already queued cannot turn the page.
		readFrom = -1;
		speech.stop();
		setspeakSelectViewVisibility(View.GONE);
		if (readingSetBar.getShowStatus()) {
			showSetBar(false);
		}
	}

	/**
	 * Maps menu item numbers to actions, most of them viewer command codes. Items guarded by
	 * mainView != null do nothing after releaseResource has nulled it.
	 */
	private void exeCmd(View v, int cmd) {
	    switch (cmd) {
            case 1:
                if(mainView != null) {
                    getActivity().finish();
                }
                break;
            case 2:
                if(mainView != null) {
                    if(viewer.isFormat("KOT")) {
						if (!withoutCopyRight) {
							viewer.onViewerCmd(161);
							UmengService.Goumaiwenzhangzhangjie(mContext);
						} else {
							viewer.onViewerCmd(118);
						}
					} else if(viewer.getDocType() == 3) {
						viewer.onViewerCmd(174);
					} else {
                        if (!viewer.viewerCmdIsEnable(140)) {
                            viewer.onViewerCmd(118);
                        }
                    }
                }
                break;
            case 3:
            	startReading();
            	break;
            case 4:
                if(mainView != null) {
                    viewer.onViewerCmd(111);
                }
                break;
            case 5:
            	refreshMenuBar();
            	captionBar.showMoreMenu();
                break;
            case 6:
                if(mainView != null) {
                    viewer.onViewerCmd(101);
                }
                break;
            case 7:
                if(mainView != null) {
                    viewer.onViewerCmd(153);
                }
                break;
            case 8:
                if(mainView != null) {
                	viewer.onViewerCmd(154);
                }
                break;
            case 9:
                if(mainView != null) {
                	viewer.onViewerCmd(141);
                }
                break;
            case 10:
            	if(mainView != null) {
                	viewer.onViewerCmd(104);
                }
                break;
            case 11:
            	if(mainView != null) {
                	viewer.onViewerCmd(144);
					// The bottom menu is synced with the day or night mode the viewer reports
					// after the toggle.
					kReaderBottomNew.setnightModel(viewer.readingIsDaytimeMode());
				}
                break;
            case 13:
            	viewer.onViewerCmd(121);
            	break;
            case 14:
            	if(viewer.isFormat("KOT")){
					viewer.onViewerCmd(175);
				} else {
					viewer.onViewerCmd(122);
				}
            	break;
            case 15:
            	showSetFont(true);
            	break;
            case 16:
            	showSetStyle(true);
            	break;
            case 17:
            	// The settings activity gets the viewer through a static field, which must be set
            	// before it starts; its result comes back through onActivityResult.
            	KRSettingActivity.viewer = viewer;
            	getActivity().startActivityForResult(new Intent(mContext, KRSettingActivity.class), 174);
            	break;
            case 18:
            	if(mainView != null) {
                	viewer.onViewerCmd(109);
                }
            	break;
            case 19:
            	viewer.onViewerCmd(119);
            	break;
            case 20:
            	showSetShowMethod(true);
            	break;
            case 31:
            	if(mainView != null) {
                	viewer.onViewerCmd(108);
                }
            	break;
            case 22:
            	viewer.onViewerCmd(176);
            	break;
            default:
            	// the more-menu's viewer commands (refreshMenuBar)
            	if (cmd >= 100) {
            		viewer.onViewerCmd(cmd);
            	}
            	break;
		}
	}

	/**
	 * The window takes the gravity of the first call after it was added; later gravities are
	 * ignored until hideInfo removes it.
	 */
	public void showInfo(String szInfo, int gravity) {
		if (infoView == null) {
			addInfoView(gravity);
		}

		if (infoView != null) {
			infoView.setText(szInfo);
			// Each call restarts the hide timer: calls at 0 ms and 1500 ms hide the tip at 3500
			// ms.
			infoViewHandler.removeCallbacks(hideWin);
			infoViewHandler.postDelayed(hideWin, infoViewDuration);
			if (infoView.getVisibility() != View.VISIBLE) {
				infoView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideInfo() {
		removeInfoView();
	}

	/**
	 * The tip is its own application window, not focusable and not touchable, so touches pass
	 * through to the reader. It starts invisible until showInfo sets text.
	 */
	private void addInfoView(int gravity) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoView = (TextView) inflater.inflate(R.layout.dlg_info_view, null);
		infoView.setVisibility(View.INVISIBLE);
		winMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams p = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		// With NO_GRAVITY the window keeps the default gravity of its layout params.
		if(gravity != Gravity.NO_GRAVITY) {
			p.gravity = gravity;
		}
		winMgr.addView(infoView, p);
	}
	/**
	 * Dropping the reference after removal makes the next showInfo add a new window.
	 */
	private void removeInfoView() {
		if (infoView != null) {
			winMgr.removeView(infoView);
			infoView = null;
		}
	}

    /**
     * Chapter commands handled on the frame side; any other code, or a non-KOT book, returns
     * false.
     */
    public boolean onViewerCmd(int cmd) {
        boolean ok = false;
        switch(cmd) {
            case 121:  //下一章节
                ok = nextChapter();
                break;
            case 122:
            case 175:
                // The reload view is hidden before a previous-chapter request.
                reloadView.setVisibility(View.INVISIBLE);
                ok = prevChapter( cmd);
                break;
            case 162:
				ok = offlineChapterBar();
				break;
        }
        return ok;
    }

	/**
	 * Only KOT books have chapters here; a new listener object is built for each request.
	 */
	private boolean nextChapter() {
		boolean ok = true;
		if (viewer.isFormat("KOT")) {
			new AndroidKJViewerEventListener(viewer).openNextChapter();
		} else {
			ok = false;
		}
		return ok;
	}

	private boolean prevChapter(int cmd) {
		boolean ok = true;
		if (viewer.isFormat("KOT")) {
			new AndroidKJViewerEventListener(viewer).openPrevChapter(cmd);
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Only for KOT books: writes the offline flags into the viewer settings and returns whether
	 * the current inner chapter is stored offline. pos is filled by KOCFileUtil.offlineChapterPos.
	 */
	public final boolean offlineChapterBar() {
		// 1.检查是不是KOT内嵌书
		// 2.显示检查结果
		boolean ok = true;

			if (viewer.isFormat("KOT")) {
				// Assumes a KOT document is a TextDocument backed by a KJTextFileKot; anything
				// else throws ClassCastException.
				KJTextFileKot doc = (KJTextFileKot)((TextDocument) viewer.doc).getITextFile();
				OnlineResource meta = doc.getOnlineResource();
				int index = doc.getCurOpenInnerFileIndex();
				String username = ApplicationInfo.nbsApi.getUserName();
				int[] pos = new int[2];
				boolean offline = KOCFileUtil.offlineChapterPos(getContext(), username,
						meta.name, meta.id, index, pos);
				// 设置底部bar
				viewer.setting.offlineModeSeting.isoffline = offline;
				viewer.setting.offlineModeSeting.isinlineBook = true;
				if (!offline) {
					ok = false;
				} else {

                    bottomBar.setCurChapter(index);
					bottomBar.setPgChapter(pos[0], pos[1]);

					if (!bottomBar.isShown()) {
						showBottomBar(true);
					}
					// The bottom bar hide is queued 3000 ms later; without a handler it is
					// skipped.
					Handler handler = handlerReference.get();
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (bottomBar.isShown()) {
									showBottomBar(false);
								}
							}
						}, 3000);
					}

					if((pos[1] == 0)&& !withoutCopyRight) { // 静默购买
                        OnlineResourceItem item1 = (OnlineResourceItem) ((KJTextFileKot)doc).getNextInnerFile();
                        if(item1 == null) {               //     无下一章,就直接返回.
                            return false;
                        }
                        ChargeCenter chargeCenter = new ChargeCenter(getContext());
                        chargeCenter.invisibleDownloadChapter(index,item1,meta);
                    }
				}
			} else {// 非内嵌书不显示底部bar
				// Non-KOT books are marked as not inline and return false.
				viewer.setting.offlineModeSeting.isinlineBook = false;
				ok = false;
			}

		return ok;
	}

	private boolean isOnline() {
		return (viewer.isOpen() && "KOT"
				.equalsIgnoreCase(((String) viewer.doc.getFormatName()))) && !withoutCopyRight;
	}

    /**
     * Raw Y distance beyond which a touch on the select view counts as a drag; 0 with the
     * attribute-set constructor, so any movement does.
     */
    private int mTouchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN, the baseline for the drag checks.
     */
    private int downY;
	private ReadingParagraph fastSelectParagraph;
	private ReadingSelectView speakSelectView;
    /**
     * Always returns true, so the select view receives the whole gesture. The slop check uses raw
     * screen Y, while the guide line is drawn at view-local Y. A tap that never passed the slop
     * toggles the set bar, pausing the reading while it is open. A drag clears the guide line on
     * release and reads on from the line it ended on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            	fastSelectParagraph = null;
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            	// No guide line means the gesture was a tap: it closes an open set bar and
            	// resumes, or opens the bar and pauses.
            	if (!speakSelectView.getShowLineState()) {
            		if (readingSetBar.getShowStatus()) {
						showSetBar(false);
						readBarEventListener.onResumeLocalReading(null);
						break;
					}
            			
            		showSetBar(true);
            		readBarEventListener.onPauseLocalReading();
    				break;
    			} 
            	// The guide line is cleared on release whether or not reading restarts.
            	speakSelectView.setShowLineState(false);
            	int offset = (int)event.getRawY() - downY;
				if (Math.abs(offset) > mTouchSlop) {
					// 从选中的行读起
					speakPage(((TextDocument) viewer.doc).getLineBeginAt((int) event.getY()));
				}
                 break;
            case MotionEvent.ACTION_MOVE:
                int offset2 = (int) event.getRawY() - downY;
                if(Math.abs(offset2) > mTouchSlop){
					// Line positions are computed before the guide line is drawn at the finger's
					// Y.
					viewer.calcLinePos();
                    int x = (int) event.getX();
                    speakSelectView.setShowLineState(true);
                    speakSelectView.setDrawLineY(event.getY());
                }
                break;
        }
        // Redraws on every event, so the guide line follows the finger and disappears on release.
        speakSelectView.invalidate();
        return true;
    }

	/**
	 * false detaches the listener and clears the guide line; onDialogDimiss passes true to hand
	 * touches back to onTouch.
	 */
	public void setSelectSpeakViewOnTouchListener(boolean state) {
		if (speakSelectView != null) {
			if (state) {
				speakSelectView.setOnTouchListener(this);
			} else {
				speakSelectView.setOnTouchListener(null);
				speakSelectView.setShowLineState(false);
				speakSelectView.invalidate();
			}
		}
	}

}
