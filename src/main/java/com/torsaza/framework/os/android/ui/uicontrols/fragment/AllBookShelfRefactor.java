/*
 * Builds the bookshelf screen as a vertical LinearLayout. It turns the cloud and local read
 * histories into a ListDataModel of ListItem entries, sorted newest read first, and shows them
 * through one AllBookShelfAdapter in either a list or a grid. refresh() rebuilds that model and is
 * called back from sync, advert, shelf-operation and guide events. Download progress reaches the
 * shelf through ProgressUpdateHandler and is drawn straight into the visible row's holder. A
 * drag-down bar above the shelf holds either recommendations or the sign view. It opens on
 * scroll-to-top or a title click and closes on a timer, on scroll-to-bottom or on a second click.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ReadHistoryData;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTaskData;
import com.torsaza.framework.os.android.net.download.IDownloadTaskObserver;
import com.torsaza.framework.os.android.net.download.TaskState;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.DownStepInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.SearchPageActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.AdvertDialog;
import com.torsaza.framework.os.android.ui.view.BookShelfGridView;
import com.torsaza.framework.os.android.ui.view.BookShelfListView;
import com.torsaza.framework.os.android.ui.view.DragTopLayout;
import com.torsaza.framework.os.android.ui.view.Titlebar;
import com.torsaza.framework.os.android.util.BookShelfScrollListener;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.ImageUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.umeng.UmengService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as its own click, item-click and long-click listener for the title bar, list and grid,
 * and as the refresh callback of both AllBookShelfOperation and GuideViewNew.
 */
public class AllBookShelfRefactor extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,AllBookShelfOperation.RefreshCallBack,GuideViewNew.OnRefreshCommend {

	private static final String TAG = AllBookShelfRefactor.class.getSimpleName();

	/**
	 * Values of Message.what handled by ProgressUpdateHandler: DOWNLOAD_BOOK carries a
	 * DownStepInfo in obj, DOWNLOAD_APK a progress value in arg1, and DOWNLOAD_APK_FAILED carries
	 * nothing and only triggers refresh().
	 */
	private static final int DOWNLOAD_BOOK = 0;
	private static final int DOWNLOAD_APK = 1;
	private static final int DOWNLOAD_APK_FAILED = 2;

	//书架上的封面
	public static final int COVER_ID = R.drawable.shelf_cover_defalt;

	/**
	 * listView用于显示list样式
	 */
	private BookShelfListView listView;

	/**
	 * gridView用于显示grid样式
	 */
	private BookShelfGridView gridView;

	/**
	 * 当前样式,是否为列表
	 */
	public boolean isList;

	/**
	 * 适配器
	 */
	private AllBookShelfAdapter adapter;

	/**
	 * 上下文
	 */
	Context mContext;
	/**
	 * 书架
	 */
	private LinearLayout bookshelfView;
	/**
	 * 标题栏
	 */
	private Titlebar titleBar;
	//推荐书籍的标题
	private RelativeLayout guideTitleLayout;
	private TextView guideTitle;
	//推荐书籍
	private GuideViewNew guideView;
	private GuideView cloudMsgView;
	//签到View
	private GuideSignView signView;

	private DragTopLayout dragLayout;

	private View mBackView;

	/**
	 * Holds the shelf only through a WeakReference, so a handler passed to
	 * ApplicationInfo.setHandler does not keep the view reachable; each case checks get() for null
	 * before forwarding.
	 */
	public static class ProgressUpdateHandler extends Handler {

		WeakReference<AllBookShelfRefactor> mBookShelf;

		public ProgressUpdateHandler(AllBookShelfRefactor allBookShelf) {
			this.mBookShelf = new WeakReference<AllBookShelfRefactor>(allBookShelf);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that called init, because the handler is built with
			// the no-argument Handler constructor.
			switch (msg.what) {
				case DOWNLOAD_BOOK:
					DownStepInfo downStepInfo = (DownStepInfo) msg.obj;
					if (mBookShelf.get() != null)
						mBookShelf.get().updateProgress(downStepInfo);
					break;
				case DOWNLOAD_APK:
					int progress = msg.arg1;
					if (mBookShelf.get() != null)
						mBookShelf.get().updateApkDownloadProgress(progress);
					break;
				case DOWNLOAD_APK_FAILED:
					if (mBookShelf.get() != null)
						mBookShelf.get().refresh();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A shelf record whose url equals this path, ignoring case, is treated as the PDF plugin
	 * entry: clicking it installs the plugin instead of opening a reader.
	 */
	private String pdfPath = "/开卷PDF插件.apk";

	/**
	 * Items currently shown; refresh() replaces it with a new instance. Its indexes are the
	 * positions the list and grid report, including an advert at 0 when present.
	 */
	public ListDataModel dataModel;

	private Button addMoreBook;
	public AllBookShelfOperation bookShelfOperation;
	private OnBookStoreListener storeListener;
	private ProgressUpdateHandler progressHandler;
	private String userName;
	private LinearLayout emptyBookshelfLayout;
	/**
	 * The merged history chosen in getListDataModel; passed to bookShelfOperation on each long
	 * click.
	 */
	private ReadHistory history;
	/**
	 * While false, the default, the local history absorbs the cloud records and the download
	 * observer is registered on attach.
	 */
	private boolean isCloud;

	public AllBookShelfRefactor(Context context) {
		super(context);
		init(context);
	}

	public AllBookShelfRefactor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setGotoBookStoreListener(OnBookStoreListener bookStoreListener) {
		this.storeListener = bookStoreListener;
	}

	private AdvertDialog advertDialog;
	private boolean hasShowAdvert = false;
	/**
	 * Set by the shelf advert preload; while true, each rebuild of a non-empty model puts an
	 * advert item first.
	 */
	private boolean withAdvert = false;

	/**
	 * Order matters: handler, model, style and operation are set before initUI, because initUI
	 * calls getListDataModel and setAdapter, which read dataModel, isList and bookShelfOperation.
	 */
	private void init(Context context) {
		mContext = context;
		progressHandler = new ProgressUpdateHandler(AllBookShelfRefactor.this);

		dataModel = new ListDataModel();
		isList = StorageService.readShelfStyle(context,true);
		bookShelfOperation = new AllBookShelfOperation(context);
		bookShelfOperation.setRefreshCallBack(this);

		//init sync listener
		initSyncUtil();

		//init ui views
		initUI(context);
	}

	/**
	 * Registers this shelf as SyncUtil's refresh listener. After a sync it rebuilds the shelf and,
	 * unless the user closed the cloud message view, feeds it the new model. It also answers
	 * SyncUtil's request to show the update dialog for a list of BookNetMark.
	 */
	private void initSyncUtil() {
		SyncUtil.getInstance().setOnRefreshListener(new SyncUtil.OnSyscRefresh() {
			@Override
			public void onRefresh() {
				refresh();
				// 登录后同步过云书架：显示云消息（用户关掉后不再显示），本地没有时向服务器取
				if (!cloudMsgView.isClose) {
					cloudMsgView.initDataModel(dataModel);
				}
			}

			@Override
			public void showUpdateDialog(final List<BookNetMark> books) {
				// The context must be an Activity here and in every other cast below, or a
				// ClassCastException follows.
				UIFactory.showUpdateBookDlg((Activity) mContext,books,new UIListener() {
					@Override
					public void notifyUI(Object... params) {
						// params[0] is cast to String; only an "OK" answer, in any case, clears
						// the local cache of the given books, with a wait dialog shown meanwhile.
						if("OK".equalsIgnoreCase((String)params[0])){//确定更新
							final WaitDialog dialog=new WaitDialog(mContext,1000,true);
							dialog.setMessage("请稍后...");
							dialog.show();
							StorageService.instance().deleteLocalCache(books,new NBSApiCallback() {
								@Override
								public void onFinished(Object result) {
									((Activity) mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(dialog!=null){
												dialog.hide();
											}
											ToastHelper.show(mContext,"缓存清理完毕...");
											refresh();
										}
									});
								}

								// On failure only the dialog is hidden: no message and no refresh.
								@Override
								public void onFailed(NBSError error) {
									((Activity) mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(dialog!=null){
												dialog.hide();
											}
										}
									});
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Requests two advert groups. On success the first sets withAdvert and rebuilds the shelf so
	 * an advert item is put first. On failure it only clears the flag without rebuilding, so an
	 * advert already in the model stays until the next refresh. The second fills the
	 * recommendation view when its result is a List, and otherwise, or on failure, falls back to
	 * the sign view.
	 */
	public void preloadAdvert(Context context){
		//书架广告
		AdverInfoManager.getInstance().preLoadAdvert(context,5,new NBSApiCallback(){
			@Override
			public void onFinished(Object result) {
				Log.d(TAG,"---load book shelf advert success---");
				withAdvert = true;
				refresh();
			}
			@Override
			public void onFailed(NBSError error) {
				Log.d(TAG,"---load book shelf advert fail---");
				withAdvert = false;
			}
		});

		//推荐列表弹窗广告
		AdverInfoManager.getInstance().preLoadAdvert(context,7,new NBSApiCallback(){
			@Override
			public void onFinished(Object result) {
				Log.d(TAG,"---load pop advert success---");
				if(result instanceof List){
					List infos = (List) result;
					guideView.refreshData(infos);
				}else{
					onShowSignView();
				}
			}

			@Override
			public void onFailed(NBSError e) {
				Log.d(TAG,"---load pop advert fail---");
				onShowSignView();
			}
		});
	}

	/**
	 * Acts only while commendIsShow is false, that is, while the bar does not hold
	 * recommendations. With sign info present, a signed state or a sign view that rejects the data
	 * closes the bar; otherwise the bar shows the sign view with its title. A null SignInfo
	 * changes nothing.
	 */
	public void refreshSignDatas(){
		if(!commendIsShow) {
			SignInfo signInfo = SignManager.getInstance().getSignInfo();
			if (signInfo != null) {
				if (signInfo.getIssn() == 2) {//已经签到
					closeCommend();
				} else if (!signView.initSignDatas(signInfo)) {
					closeCommend();
				} else {
					commendShowSet(true, mContext.getString(R.string.shelf_sign_title));
				}
			}
		}
	}


	/**
	 * Set by commendShowSet to the opposite of its show argument: true while the bar holds
	 * recommendations, false while it holds the sign view or after onShowSignView.
	 */
	public boolean commendIsShow;

	/**
	 * Inflates the shelf layout into this view (attachToRoot true) and looks up its children. The
	 * list and grid get this as their item listeners, and progressHandler goes to ApplicationInfo
	 * so progress messages reach this shelf.
	 */
	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_main_shelf, this, true);
		setOrientation(LinearLayout.VERTICAL);
		bookshelfView = (LinearLayout) view.findViewById(R.id.ll_shelfview);
		titleBar = (Titlebar) view.findViewById(R.id.titleBar);
		titleBar.setMenuActionClick(this);
		guideTitleLayout = (RelativeLayout) view.findViewById(R.id.commend_title_layout);
		guideTitle = (TextView) view.findViewById(R.id.commend_title_txt);
		guideTitleLayout.setOnClickListener(this);
		guideView = (GuideViewNew)view.findViewById(R.id.guide_layout);
		cloudMsgView = (GuideView) view.findViewById(R.id.guide_cloud_msg);
		signView = (GuideSignView)view.findViewById(R.id.guide_sign_layout);
		dragLayout = (DragTopLayout)view.findViewById(R.id.drag_layout);
		mBackView = view.findViewById(R.id.v_back);

		emptyBookshelfLayout = (LinearLayout) view.findViewById(R.id.llyt_empty_bookshelf);
		addMoreBook = (Button) view.findViewById(R.id.btn_add_more_book);
		addMoreBook.setOnClickListener(this);

		//推荐
		guideView.setRefreshListener(this);

		listView = (BookShelfListView) findViewById(R.id.list_bookshelf);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView = (BookShelfGridView) findViewById(R.id.grid_bookshelf);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		ApplicationInfo.setHandler(progressHandler);

		// getListDataModel must run before setAdapter, because the adapter is built around the
		// current dataModel.
		getListDataModel();
		setAdapter();

		// In both views, reaching the top opens the bar and reaching the bottom closes it and
		// cancels its timer.
		listView.setScrollListener(new BookShelfScrollListener() {
			@Override
			public void onScrollTop() {
				showCommend(false);
			}

			@Override
			public void onScrollBottom() {
				hideCommend();
			}
		});
		gridView.setScrollListener(new BookShelfScrollListener() {
			@Override
			public void onScrollTop() {
				showCommend(false);
			}

			@Override
			public void onScrollBottom() {
				hideCommend();
			}
		});

		signView.setHideCallback(new NBSApiCallback(){
			@Override
			public void onFinished(Object result) {
				closeCommend();
			}
		});
		// Starts with the title layout gone, so showCommend does nothing until commendShowSet
		// makes it visible.
		closeCommend();
	}

	/**
	 * The first opening stays 10000 ms, later ones 5000 ms, before commendRunnable hides the bar.
	 */
	boolean firstShowCommend = true;//第一次显示时,显示更长时间
	boolean commendShow = false;
	Runnable commendRunnable = new Runnable() {
		@Override
		public void run() {
			hideCommend();
		}
	};
	/**
	 * Created on the thread that constructs the view, so commendRunnable runs there.
	 */
	Handler handler = new Handler();
	/**
	 * Opens the drag layout's top view only when it is not already open and the title layout is
	 * visible, then schedules the hide. Example: the first call schedules it after 10000 ms, the
	 * next after 5000 ms.
	 */
	private void showCommend(boolean showByClick){
		if(dragLayout != null){
			if(!commendShow && guideTitleLayout.getVisibility() == View.VISIBLE){
				int millis = 5000;
				if(firstShowCommend){
					firstShowCommend = false;
					millis = 10*1000;
				}
				commendShow = true;
				dragLayout.openTopView(true);
				if(handler == null){
					handler = new Handler();
				}
				handler.postDelayed(commendRunnable,millis);
			}
		}
	}
	/**
	 * Closes the top view if it is open, and always removes the pending hide runnable, so a manual
	 * close cancels the timer and a later open starts a fresh one.
	 */
	private void hideCommend(){
		if(dragLayout != null){
			if(commendShow){
				commendShow = false;
				dragLayout.closeTopView(true);
			}
		}

		if(handler != null) handler.removeCallbacks(commendRunnable);
	}
	/**
	 * Also hides the title layout, which blocks showCommend until commendShowSet shows the layout
	 * again.
	 */
	public void closeCommend(){
		guideTitleLayout.setVisibility(GONE);
		hideCommend();
	}

	/**
	 * Only numbers the debug log line of each successful refresh.
	 */
	int count = 1;
	/**
	 * Builds a fresh model instead of clearing the old one. If anything throws, dataModel goes
	 * back to the old instance, which the adapter still holds, so the shelf keeps its content. On
	 * success the new model goes to the adapter and to ApplicationInfo.listModel.
	 */
	public void refresh() {
		ListDataModel oldModel = dataModel;
		try {
			dataModel = new ListDataModel();
			getListDataModel();
			adapter.setDatas(dataModel);
			adapter.notifyDataSetChanged();
			ApplicationInfo.listModel = dataModel;
			MLog.d("devlog", "书架刷新:" + count);
			count++;
		} catch (Exception e) {
			dataModel = oldModel;
			e.printStackTrace();
		}
	}

	/**
	 * Scratch field: onItemClick and onItemLongClick store the chosen item's tag here; when a
	 * position has no item it keeps its last value.
	 */
	Object tag = null;
	String downName = "";

	/**
	 * 取得书架书籍信息，包括书籍名，书籍封面
	 */
	private void getListDataModel() {
		// Creates the shared api on first use.
		if (ApplicationInfo.nbsApi == null) {
			ApplicationInfo.nbsApi = new NBSApi();
		}

		ReadHistory mHistory = null;
		if (ApplicationInfo.nbsApi.getUserName() == null) {
			NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
			if (loginInfo != null) {
				userName = loginInfo.userName;
			} else {
				userName = null;
			}
		} else {
			userName = ApplicationInfo.nbsApi.getUserName();
		}

		if (userName != null) {
			ApplicationInfo.loadCloud(mContext, userName);
		}

		ApplicationInfo.loadHistory(mContext);
		ReadHistory mCloudReadHistory = ApplicationInfo.cloudHistory;
		// Cloud items are added before local ones; the stable sort below keeps that order among
		// items with equal dates.
		getListItemData(mCloudReadHistory, true);
		ReadHistory mReadHistory = ApplicationInfo.history;
		getListItemData(mReadHistory, false);

		// Merges records in place with addAll, so the ApplicationInfo history objects themselves
		// grow. With isCloud false, the local history gains every cloud record and becomes
		// history.
		if (isCloud) {
			if (mCloudReadHistory != null && mCloudReadHistory.records != null)
				if (mReadHistory != null && mReadHistory.records != null)
					mCloudReadHistory.records.addAll(mReadHistory.records);
			mHistory = mCloudReadHistory;
		} else {
			if (mReadHistory != null && mReadHistory.records != null) {
				if (mCloudReadHistory != null && mCloudReadHistory.records != null) {
					mReadHistory.records.addAll(mCloudReadHistory.records);
				}
			}
			mHistory = mReadHistory;
		}

		history = mHistory;
		
		if(dataModel != null){
			sortModelByLastReadDate(dataModel);

			if(dataModel.size()>0){
				bookshelfView.setVisibility(View.VISIBLE);
				emptyBookshelfLayout.setVisibility(GONE);

				// The advert is added after sorting, so it stays at index 0. onItemLongClick
				// relies on that when it treats a non-BookUrl tag at position 0 as the advert.
				if(withAdvert){
					ListItem advertItem = AdverInfoManager.getInstance().addAdvert();
					addAdvertInfo(advertItem);
				}
			}else {
				bookshelfView.setVisibility(View.GONE);
				emptyBookshelfLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a list with the advert first and the existing items after it in order, then copies it
	 * back into the same dataModel instance so existing references stay valid. A null item leaves
	 * the model unchanged.
	 */
	private void addAdvertInfo(ListItem advertItem) {
		if(advertItem != null){
			List<ListItem> items = new ArrayList<>();
			items.add(0,advertItem);
			items.addAll(1,dataModel);
			dataModel.clear();
			dataModel.addAll(items);
		}
	}

	/**
	 * Turns each record of one history into a ListItem appended to dataModel, walking from the
	 * last record to the first. A null history or an empty record list adds nothing.
	 */
	private void getListItemData(ReadHistory mReadHistory, boolean isCloud) {
		if (mReadHistory != null){
			Resources res = mContext.getResources();
			if (mReadHistory == null || mReadHistory.records == null || mReadHistory.records.size() <= 0)
				return;
			for (int i = mReadHistory.records.size() - 1; i >= 0; --i) {
				BookUrl rec = mReadHistory.get(i);
				KJFileUrl fileUrl = null;
				if (rec != null && rec.url != null) {
					fileUrl = KJFileUrl.parse(rec.url);
				} else {
					fileUrl = null;
				}

				String fileName = null;
				// A composite file takes its name from the parsed filePath, any other from the raw
				// url; a null, empty or "/" name falls back to a string resource.
				if (fileUrl != null && fileUrl.isCompositeFile())
					fileName = FileInfo.getFileName(fileUrl.filePath);
				else if (rec != null)
					fileName = FileInfo.getFileName(rec.url);
				if (fileName == null || fileName.length() == 0||fileName.equalsIgnoreCase("/")) {
					fileName = mContext.getString(R.string.recent_page_memory);
				}

				//获取扩展名，并移除扩展名
				String ext = null;
				// Splits at the last dot. Example: "a.b.kot" gives name "a.b" and ext "kot";
				// "notes" has no dot, so ext stays null and the whole name is kept.
				int pos = fileName.lastIndexOf('.');
				String fileNameExe = null;
				if (pos != -1) {
					fileNameExe = fileName.substring(0, pos);
					ext = fileName.substring(pos + 1);
				}
				else
					fileNameExe = fileName;				
				
				// Bit flags stored on the item: 0x01 KOT book, 0x02 record marked updated, 0x10
				// readable offline, 0x08 apk. Example: an updated KOT book readable offline gets
				// 0x01|0x02|0x10 = 0x13.
				int stateValue = 0;
				if (ext != null) {
					if (ext.equalsIgnoreCase("KOT")) {
						stateValue |= 0x01;
						if (rec.isUpdated) // 是否已更新标志
							stateValue |= 0x02;

						int chapterIndex = 0;
						// A non-empty innerFilePath must parse as an int, else parseInt throws;
						// the exception reaches refresh(), which then restores the old model.
						if (!StringUtil.isEmpty(fileUrl.innerFilePath))
							chapterIndex = Integer.parseInt(fileUrl.innerFilePath);
						// The offline check runs only with a user name; a true isCanOfflineRead
						// already on the record is never cleared here.
						if (!(StringUtil.isEmpty(userName))
								&& KOCFileUtil.canOfflineReadInWholeKOC(mContext, userName, fileNameExe, Long.toString(rec.netBookId), chapterIndex))
							rec.isCanOfflineRead = true;

						if (rec.isCanOfflineRead)
							stateValue |= 0x10;
					} else if (ext.equalsIgnoreCase("apk")) {
						stateValue |= 0x08;
					}
				}

				boolean hasFaceBook = false;
				long addrId = 0;
				Bitmap cacheBitmap = null;
				BitmapDrawable drawable = null;

				if(ValueUtil.isNotEmpty(rec)){
					long netBookId = rec.bookId;
					cacheBitmap = StorageService.instance().getFaceBook(netBookId);
				}

				String coverUrl = null;
				// A cached face bitmap wins. Otherwise the default cover is loaded. A KOT book
				// with a user records a cover URL instead, while other books try the file from
				// bookShelfOperation.getCover and keep the default if it is missing or cannot be
				// decoded.
				if (cacheBitmap != null) {
					drawable = new BitmapDrawable(res, cacheBitmap);
					hasFaceBook = true;
				} else {
					// addrId is a non-negative id: the book id for network books, otherwise the
					// file name's hash. The hash is widened to long before negating, so
					// Integer.MIN_VALUE becomes 2147483648 and stays positive.
					if (rec.isValid()) {// 如果是网络书籍
						addrId = rec.bookId;
					} else {
						if (fileName.length() > 0)
							addrId = fileName.hashCode();
						if (addrId < 0) {
							addrId = -addrId;
						}
					}

					Bitmap bitmap = ImageUtil.readBitMap(res, COVER_ID);
					if ((stateValue & 0x01) != 0 && !StringUtil.isEmpty(userName)) {
						coverUrl = StorageService.instance().getBookFaceUrl(userName, rec.netBookId);
					} else {
						String path = bookShelfOperation.getCover(FileInfo.getFilePath(fileUrl.filePath), fileName, ext);
						if (path != null) {
							File file = new File(path);
							// Catching Error too means an OutOfMemoryError from decoding a large
							// cover leaves the default bitmap in place instead of ending the
							// rebuild.
							try {
								if (file.exists()) {
									Bitmap bp = BitmapFactory.decodeFile(path);
									bitmap = (bp != null) ? bp : bitmap;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Error error) {
								error.printStackTrace();
							}
						}
					}
					drawable = new BitmapDrawable(res, bitmap);
				}

				// Every book item gets itemType 0 and deleteEnter(); coverUrl is set only when no
				// cached face was found.
				ListItem item = new ListItem(drawable, fileNameExe, stateValue, rec, ext);
				item.setCloud(isCloud);
				if (!hasFaceBook && !StringUtil.isEmpty(coverUrl))
					item.coverUrl = coverUrl;
				item.itemType = 0;
				item.deleteEnter();
				dataModel.add(item);
			}
		}
	}

	/**
	 * 按最后阅读时间倒序排列书架
	 * 
	 * @param list
	 * @return
	 */
	private ListDataModel sortModelByLastReadDate(ListDataModel list) {
		if (list == null) {
			return null;
		} else if (ValueUtil.isListEmpty(list)) {
			return null;
		} else {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			try {
				Collections.sort(list, new Comparator<ListItem>() {
					public int compare(ListItem lhs, ListItem rhs) {
						BookUrl lhsBook = (BookUrl) lhs.tag;
						BookUrl rhsBook = (BookUrl) rhs.tag;
						int result = lhsBook.lastReadDate.compareTo(rhsBook.lastReadDate);
						if (result > 0) {
							return -1;
						} else if (result < 0) {
							return 1;
						} else {
							return 0;
						}
					}
				});
			} catch (Exception e) {
			}
			return (ListDataModel) list;
		}
	}

	/**
	 * Creates a new adapter over the current dataModel and attaches it to the view isList selects;
	 * an exception is swallowed, leaving the earlier adapter in place.
	 */
	public void setAdapter() {
		try {
			adapter = new AllBookShelfAdapter(mContext, dataModel, isList, true);
			setBookView();
		} catch (Exception e) {

		}
	}

	/**
	 * Only one of the two views is visible and receives the adapter; the hidden one keeps whatever
	 * adapter it had.
	 */
	private void setBookView() {
		if (isList) {
			listView.setVisibility(VISIBLE);
			gridView.setVisibility(GONE);
			listView.setAdapter(adapter);
		} else {
			gridView.setVisibility(VISIBLE);
			listView.setVisibility(GONE);
			gridView.setAdapter(adapter);
		}
	}

	/**
	 * 切换列表或表格
	 */
	public void switchBookShelfView() {
		try {
			if (dataModel == null) {
				dataModel = new ListDataModel();
				getListDataModel();
			}
			adapter.setDatas(dataModel);
			adapter.notifyDataSetChanged();
			setBookView();
		} catch (Exception e) {

		}
	}

	/**
	 * Looks up the current "apk" download step; if one exists, its progress is replaced with the
	 * handler's arg1 and drawn at the index the step already holds.
	 */
	private void updateApkDownloadProgress(int progress) {
		DownStepInfo downStepInfo;
		downStepInfo = ChapterDownloadUtil.getDownLoadingInfo("apk");
		if (downStepInfo != null) {
			downStepInfo.progress = progress;
			updateBookProgressView(downStepInfo);
		}
	}

	/**
	 * 根据返回值，更新进度条以及书架
	 * 
	 * @param downStepInfo
	 *            下载情况
	 */
	public void updateProgress(DownStepInfo downStepInfo) {

		if (downStepInfo == null) {
			return;
		}
		for (int i = 0; i < dataModel.size(); i++) {
			ListItem listItem = dataModel.get(i);
			Object tag = listItem.tag;
			if (tag == null)
				continue;
			if (tag.toString().contains("BookUrl")) {
				BookUrl rec = (BookUrl) tag;
				if (String.valueOf(rec.netBookId).equals(downStepInfo.bookID)) {
					downStepInfo.index = i;
					updateBookProgressView(downStepInfo);
					break;
				}
			}
		}
	}

	/**
	 * 更新进度条显示
	 * 
	 * @param downStepInfo
	 */
	private void updateBookProgressView(DownStepInfo downStepInfo) {
		int index = downStepInfo.index;
		int progress = downStepInfo.progress;
		int maxProgress = downStepInfo.maxProgress;
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		if (!isList) {
			first = gridView.getFirstVisiblePosition();
			last = gridView.getLastVisiblePosition();
		}
		if (index < first || index > last) {
			return;
		}

		if (isList) {
			View view = listView.getChildAt(index - first);
			// The holder type picks the bar: ViewHolder rows get the row bar and status text,
			// HeaderHolder rows the header bar. When progress equals maxProgress the bar turns
			// INVISIBLE and keeps its space.
			if (view != null && view.getTag() instanceof AllBookShelfAdapter.ViewHolder) {
				AllBookShelfAdapter.ViewHolder viewHolder = (AllBookShelfAdapter.ViewHolder) view.getTag();
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setMax(maxProgress);
				viewHolder.progressBar.setProgress(progress);
				viewHolder.status.setText("图书下载中...");

				if (maxProgress == progress) {
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
				}
			} else if (view != null && view.getTag() instanceof AllBookShelfAdapter.HeaderHolder) {
				AllBookShelfAdapter.HeaderHolder headerHolder = (AllBookShelfAdapter.HeaderHolder) view.getTag();
				headerHolder.headPBar.setVisibility(View.VISIBLE);
				headerHolder.headPBar.setMax(maxProgress);
				headerHolder.headPBar.setProgress(progress);

				if (maxProgress == progress) {
					headerHolder.headPBar.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// The grid follows the same steps with progressBarInGrid and sets no status text.
			View view = gridView.getChildAt(index - first);
			if (view != null && view.getTag() instanceof AllBookShelfAdapter.ViewHolder) {
				AllBookShelfAdapter.ViewHolder viewHolder = (AllBookShelfAdapter.ViewHolder) view.getTag();
				viewHolder.progressBarInGrid.setVisibility(View.VISIBLE);
				viewHolder.progressBarInGrid.setMax(maxProgress);
				viewHolder.progressBarInGrid.setProgress(progress);

				if (maxProgress == progress) {
					viewHolder.progressBarInGrid.setVisibility(View.INVISIBLE);
				}
			} else if (view != null && view.getTag() instanceof AllBookShelfAdapter.HeaderHolder) {
				AllBookShelfAdapter.HeaderHolder headerHolder = (AllBookShelfAdapter.HeaderHolder) view.getTag();
				headerHolder.headPBar.setVisibility(View.VISIBLE);
				headerHolder.headPBar.setMax(maxProgress);
				headerHolder.headPBar.setProgress(progress);

				if (maxProgress == progress) {
					headerHolder.headPBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Passes -1 as the id when none is known.
	 */
	public void startReader(String filePath) {
		startReader(filePath, -1);
	}

	/**
	 * Tries PluginUtil.startPlugin first; only a result of 0 falls back to TorsaZaLauncher with
	 * the same path and id.
	 */
	public void startReader(String filePath, long vlntId) {
		int result = PluginUtil.startPlugin((Activity) mContext, filePath, 176);
		if (result == 0) {
			TorsaZaLauncher.launch((Activity) mContext, filePath, vlntId, 102);
		}
	}

	/**
	 * 判断是否安装指定软件(可模糊)
	 * 
	 * @param name
	 *            软件程序名称
	 * @return
	 */
	public boolean isApkInstalled(String name) {
		PackageManager pm = mContext.getPackageManager();
		boolean flag = false;
		Intent searchIntent = new Intent(Intent.ACTION_MAIN);
		searchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(searchIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo ri : apps) {
			String appName = ri.loadLabel(pm).toString();
			if (appName.contains(name)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// 点击搜索按钮
			case R.id.ibtn_search: {
				if (AndroidHardware.networkIsAvailable(mContext)) {
					if (ApplicationInfo.logined(mContext)) {
						final Intent intent = new Intent(mContext, SearchPageActivity.class);

						mContext.startActivity(intent);
						UmengService.Shouye_sousuo(mContext);
					}
				} else {
					ApplicationInfo.youNeedToOpenNet(mContext);
				}
				break;
			}
			//签到按钮
			case R.id.ibtn_shelf_user:
				SignManager.getInstance().openSignCenter(mContext);
				UmengService.Shouye_qiandao(mContext);
				break;
			case R.id.btn_add_more_book:// 添加
				DialogUtils.showMoreBookDialog(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.dismiss();
						if (ValueUtil.isNotEmpty(storeListener)) {
							storeListener.gotoBookStore();
						}
					}
				});
				break;

			case R.id.ibtn_more:
				bookShelfOperation.showDialog(isList, titleBar.getMoreBtn());
				UmengService.Shouye_guanli(mContext);
				break;
			// The title layout toggles the bar; the case runs on into default, which only breaks.
			case R.id.commend_title_layout:
				if(commendShow){
					hideCommend();
				}else{
					showCommend(true);
				}
			default:
				break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		if (bookShelfOperation != null) {
			bookShelfOperation.setDatas(history, dataModel, position,isCloud);
			int size;
			if (ValueUtil.isListEmpty(dataModel) || position > (size = dataModel.size()) - 1) {
				return result;
			}
			try {
				if (position == 0) {
					ListItem listItem = dataModel.get(position);
					if (listItem != null) {
						tag = listItem.tag;
					}
					// A null tag or a BookUrl at position 0 goes on to the normal handling below.
					if (tag==null||tag instanceof BookUrl) {
					} else {
						// The advert at 0 consumes the long click; its action runs only when other
						// items exist, and the shelf is rebuilt when it finishes.
						if(size > 1){
							//有广告操作的话，广告不让其长按
							AdverInfoManager.getInstance().doAdvertLongClick(mContext,new NBSApiCallback(){
								@Override
								public void onFinished(Object result) {
									refresh();
								}
							});
						}
						return true;
					}
				}
				// The model's last position opens the add-more dialog instead of the manage
				// dialog; any other opens the manage dialog, whose chosen type is forwarded to
				// onMenuCmd.
				if (position == size - 1) {
					DialogUtils.showMoreBookDialog(mContext, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtils.dismiss();
							if (ValueUtil.isNotEmpty(storeListener)) {
								storeListener.gotoBookStore();
							}
						}
					});
				} else {
					ListItem item=dataModel.get(position);
					DialogUtils.showManagerBookDialog(mContext, item,
						new UIListener() {
							@Override
							public void notifyUI(
									Object... params) {
								int type = (Integer) params[0];
								bookShelfOperation.onMenuCmd(type);
							}
						});

				// Registers with ReadHistoryData a listener that issues the delete command; this
				// happens only for non-last positions, after the manage dialog is shown.
				ReadHistoryData.getInstance().setUIListener(new UIListener() {
					@Override
					public void notifyUI(Object... params) {
						bookShelfOperation.onMenuCmd(R.string.recent_page_delete);
					}
				});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true whenever bookShelfOperation exists and the position is valid, even if
			// an exception was caught above.
			result = true;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!JSCatch.isJustClick()) {
			int size = dataModel.size();
			if (position == size - 1) {// 显示更多图书按钮
				UmengService.Shouye_tianjiashuji(mContext);
				DialogUtils.showMoreBookDialog(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.dismiss();
						if (ValueUtil.isNotEmpty(storeListener)) {
							storeListener.gotoBookStore();
							UmengService.Shouye_tianjiashuji_shucheng(mContext);
						}
					}
				});
			} else {
				// 前4项推荐位点击量
				if (position < 4) {
					UmengService.Shouye_tuijianwei(mContext, position);
				}
				// Only positions inside the model update tag; otherwise the earlier tag is used.
				if(position < size){
					ListItem listItem = dataModel.get(position);
					if (listItem!=null) {
						tag = listItem.tag;
					}
				}
				BookUrl rec = null;
				if (tag instanceof BookUrl) {
					rec = (BookUrl) tag;
					KJFileUrl fileUrl = KJFileUrl.parse(rec.url);
					// A url that does not parse does nothing.
					if (fileUrl == null)
						return;
					if (pdfPath.equalsIgnoreCase(rec.url)) {
						if (!PluginUtil.installPdfPlugin(mContext)) {
							String s = "此插件已经开启！";
							Toast2.makeText(mContext, s, 1000).show();
						}
					} else {
						initReader(rec);
						UmengService.Yuedushujiawenzhang(mContext);
					}
				} else if (tag instanceof AdvertInfo) {
					AdverInfoManager.getInstance().doAdvertClick(mContext, null, AdverInfoManager.POSITION_BOOKSHELF, tag);
				}
			}
		}
	}

	/**
	 * Routes by the extension of the parsed filePath: KOT goes to onlineBook, anything else,
	 * including no extension, goes to offlineBook with the real path.
	 */
	private void initReader(final BookUrl rec) {
		KJFileUrl fileUrl = KJFileUrl.parse(rec.url);
		if (fileUrl == null) {
			return;
		}
		if (pdfPath.equalsIgnoreCase(rec.url)) {
			if (!PluginUtil.installPdfPlugin(mContext)) {
				String s = "此插件已经开启！";
				Toast2.makeText(mContext, s, 1000).show();
			}
		} else {
			String realFilePath = fileUrl.getRealFilePath2();
			String ext = FileInfo.getFileExeName(fileUrl.filePath);
			boolean newBook = (ext != null && ext.equalsIgnoreCase("KOT"));
			if (newBook) {// 在线书籍
				onlineBook(rec, fileUrl);
			} else {// 离线书籍
				offlineBook(rec, fileUrl, realFilePath);
			}
		}
	}

	/**
	 * For a record marked updated, with network available, the local file is deleted before
	 * opening; without network the old file is kept. Once BookshelfOpen reports finished, the flag
	 * is cleared and the update time is stored for this user.
	 */
	private void onlineBook(final BookUrl rec, KJFileUrl fileUrl) {
		NBSApiCallback callback = new NBSApiCallback() {

			@Override
			public void onFinished(Object result) {
				if (rec.isUpdated) {
					rec.isUpdated = false;
					StorageService.instance().updateVolumeUpdateTime(userName, rec.netBookId);
				}
			}
		};

		if (rec.isUpdated && AndroidHardware.networkIsAvailable(mContext)) {
			FileSystem.deleteFile(fileUrl.filePath);
		}
		ChargeCenter mChargeCenter = new ChargeCenter(mContext);
		mChargeCenter.BookshelfOpen(mContext, rec.netBookId, callback, false);
	}

	private void offlineBook(BookUrl rec, KJFileUrl fileUrl, String realFilePath) {
		if (FileSystem.fileIsExist(realFilePath) || (FileSystem.dirIsExist(realFilePath) && FileSystem.fileIsExist(realFilePath + "/" + fileUrl.innerFilePath))) {
			if (PluginUtil.isSupported(rec.url))
				UIFactory.addToShelf((Activity) mContext, rec.url);
			startReader("file://" + rec.url, rec.netBookId);
		} else {
			String s = mContext.getString(R.string.tips_open_file_failed);
			Toast2.makeText(mContext, s, 1000).show();
		}
	}

	@Override
	public void refreshShelf() {
		refresh();
	}

	@Override
	public void refreshStyle(boolean isList) {
		this.isList = isList;
		adapter.isList = isList;
		this.switchBookShelfView();
	}

	/**
	 * Of its three methods, only gotoBookStore is called in this class, from the add-more dialogs
	 * and only when a listener is set.
	 */
	public interface OnBookStoreListener {
		void OnLoadBookStore();

		void gotoBookStore();

		void gotoUserCenter();
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isCloud) {
			DownloadService srv = DownloadService.instance();
			if (srv != null)
				srv.addObserver(observer);
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isCloud){
			DownloadService srv = DownloadService.instance();
			if (srv != null)
				srv.removeObserver(observer);
		}

	}

	/**
	 * Sets or clears the title's left drawable. Bounds are set first because setCompoundDrawables
	 * draws with the bounds already on the drawable.
	 */
	private void setGuideTitleImg(boolean hideImg) {
		Drawable drawable = null;
		if (!hideImg) {
			drawable = getResources().getDrawable(R.drawable.shelf_reconmend);
		}
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}
		guideTitle.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Shows the bar over the shelf with its title, for the sign view (show true) or for the
	 * recommendations (show false, with the recommend picture).
	 */
	private void commendShowSet(boolean show, String title) {
		// commendIsShow ends up true only for the recommendation form, which stops
		// refreshSignDatas from replacing it.
		commendIsShow = !show;
		guideView.setVisibility(show ? GONE : VISIBLE);
		if (!show) {
			signView.setVisibility(GONE);
		}
		guideTitle.setText(title);
		setGuideTitleImg(show);
		// Making the title layout visible is what lets showCommend open the bar again.
		guideTitleLayout.setVisibility(VISIBLE);
	}

	@Override
	public void onRefreshTitle(String title) {
		commendShowSet(false, title);
	}

	@Override
	public void onRefreshShelf() {
		refresh();
	}

	@Override
	public void onShowSignView() {
		// The bar stays closed until the sign state is known (refreshSignDatas).
		commendIsShow = false;
		closeCommend();
		refreshSignDatas();
	}

	@Override
	public void hideBack(boolean hide) {
		if (mBackView != null) {
			if (hide) {
				mBackView.setVisibility(GONE);
				titleBar.getMoreBtn().setImageResource(R.drawable.liebiao_selector);
			} else {
				mBackView.setVisibility(VISIBLE);
				titleBar.getMoreBtn().setImageResource(R.drawable.shelf_list_open);
			}
		}
	}

	/**
	 * Filters for completed tasks only. An insert notification with tasks, while the grid is in
	 * use, redraws the grid's adapter; list mode and completion notifications change nothing.
	 */
	private IDownloadTaskObserver observer = new IDownloadTaskObserver() {
		@Override
		public DownloadTaskData[] getFilterTasks() {
			return new DownloadTaskData[] { new DownloadTaskData(TaskState.TASK_STATE_COMPLETE) };
		}

		@Override
		public void notify(int op, DownloadTaskData[] tasks) {
			switch (op) {
			case DownloadTaskData.OP_INSERTED: {
				if (ValueUtil.isEmpty(tasks) || isList)
					return;

				AllBookShelfAdapter adapter = (AllBookShelfAdapter) gridView.getAdapter();
				if (ValueUtil.isEmpty(adapter))
					return;

				adapter.notifyDataSetChanged();
				break;
			}

			case DownloadTaskData.OP_COMPLETED: {
				break;
			}
			}
		}
	};
}
