/*
 * Hosts the app's home screen: three prebuilt views (shelf, store, user center) in a pager with a
 * bottom toolbar that tracks the selected page. onCreate either ends the process, when an earlier
 * instance recorded an exit time that has not been cleared, or builds the UI, copies launch extras
 * into global state and registers on the EventBus. Background threads and other components post
 * tagged events, and the main-thread subscriber methods here handle them, so UI work stays on the
 * main thread. Incoming intents (custom-scheme links, file or content VIEW URIs, extras carrying a
 * url) are routed to the reader or to web pages. Results from child activities are dispatched by
 * request code to store refreshes or environment re-initialisation, and onDestroy stamps an exit
 * time, logs out and exits the process.
 */
package com.torsaza.framework.hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KingModel;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.FenTuiBookUtil;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserInfoEditActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.IconToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.OnToolbarItemClickListener;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BaseViewPager;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PagerAdapter;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PopupSimpleActionBar;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.os.android.ui.view.BindPhoneDiaolog;
import com.torsaza.framework.os.android.ui.view.FuliDialog;
import com.torsaza.framework.os.android.ui.view.GDTShowDialog;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.sign.SignNewUserDlg;
import com.torsaza.framework.umeng.UmengService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class Home2Activity extends Activity {
	/**
	 * Each page constant is at once an index into pages, a toolbar item id and a pager position;
	 * bookstore() relies on the store and user center being the last two, so that index minus
	 * BOOKSTORE_PAGE gives 0 or 1.
	 */
	private static final int BOOKSHELF_PAGE = 0;
	private static final int BOOKSTORE_PAGE = 1;
	private static final int USERCENTER_PAGE = 2;
    /**
     * Overlay shown only in night mode; tapping it hides it and resets brightness through
     * ApplicationInfo.
     */
    ImageView img_night_model;
	/**
	 * Extra keys read by initData only when the launch intent carries no serialized model under
	 * TORSAZA_MODEL.
	 */
	public static String USER_ID_INFO_FOR_REGISTER = "com.torsaza.framework.register.info";
	public static String TORSAZA_CHANNEL_ID="com.torsaza.register.sdk_channelid";
	public static String UMENG_CHANNEL="com.torsaza.register.sdk_umeng_channel";
	public static String UMENG_CHANNEL_ID="com.torsaza.register.sdk_umeng_channel_id";
	public static String TORSAZA_MODEL="com.torsaza.register.model";
	/**
	 * True when more than a day has passed since the stored book-list tips time; it drives the
	 * toolbar tip badge.
	 */
	private boolean isShowBooklist=false;
	/**
	 * Request code that onActivityResult maps to checkUserPage.
	 */
	private static final int EDIT_USER_PAGE = 12345;
	private static final int SMS_TIME = 60000;
	private static final int UNREGISTER_TIME = 600000;
	
	
	private static SignNewUserDlg mSignDialog;

	private BookStorePage bookStorePage;
	private IconToolbar toolbar;
	private ViewPager viewPager;

	/**
	 * Created in initalListener and reused by onResultNotify for result code 2005, so it stays
	 * null if the store page or pager was missing at setup.
	 */
	private AllBookShelfRefactor.OnBookStoreListener storeListener;
	private AllBookShelfRefactor bookshelfPage;
	/**
	 * Filled once in createUI and never resized; the adapter serves these same view instances for
	 * the whole activity lifetime.
	 */
	private View[] pages;
	private UserLogingRegisterManager mUserLogingRegisterManager;
	private FuliDialog dialog;
	private Intent outIntent;
	/**
	 * Set by several activity results and consumed once in bookShelfOnFocus, which then does a
	 * full cover refresh instead of a plain focus.
	 */
	private boolean needRefreshFaceBook;
	private final int SPLASH_ACTIVITY = 77777;
	private final String mPageName = "TorsazaHome";
	
	/**
	 * Adapter over the fixed pages array: instantiateItem attaches the prebuilt view and returns
	 * that view as the page key, which is why isViewFromObject can compare by identity.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			// pages is assigned in createUI before setAdapter, so the count is always 3 once the
			// adapter is attached.
			return pages.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the array keeps the instance, so the same view is added
			// again when the page comes back into range.
			container.removeView(pages[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages[position], 0);
			return pages[position];
		}
	};

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The timestamp tells a later onCreate that teardown is still in progress; the logout
			// callbacks and both catch blocks reset it to -1.
			ApplicationInfo.exitTime = System.currentTimeMillis();
			EventBus.getDefault().unregister(this);
			
			OnlineUpdateVerionManager.getInstance().removeCheckUpdateTask();
			ApplicationInfo.stopService();
			// Saves whether the shelf is in list or grid layout so the next launch can restore it.
			if (bookshelfPage != null)
				StorageService.writeShelfStyle(Home2Activity.this, bookshelfPage.isList);
			// Clears the global loading flags so that a new instance's OnLoadBookStoreMain is not
			// blocked by state left from this one.
			if (bookStorePage != null) {
				ApplicationInfo.loadingBookstore = false;
				ApplicationInfo.loadingUserPage = false;
				bookStorePage = null;
			}
			// Logout runs asynchronously; on success or failure it clears the exit timestamp and
			// ends the process, unless the launcher asked to return to a splash screen.
			ApplicationInfo.nbsApi.logout(this, new NBSApiCallback() {
				@Override
				public void onFinished(Object o) {
					ApplicationInfo.exitTime = -1;

					if (!AppManager.getInstance().isQuitToSplash()) {
						System.exit(0);
					}
				}

				@Override
				public void onFailed(NBSError e) {
					ApplicationInfo.exitTime = -1;

					if (!AppManager.getInstance().isQuitToSplash()) {
						System.exit(0);
					}
				}
			});


			// A download still marked as running means the file at the save path is incomplete, so
			// it is deleted before the flag is cleared.
			if (DownLoadAPKService.isDowning()) {
				String path = DownLoadAPKService.getApkSavePath();
				if (path != null) {
					File delfile = new File(path);
					if (delfile.exists())
						FileSystem.deleteFile(path);
				}
			}
			DownLoadAPKService.setDowning(false);
		}
		catch (Error e) {
			ApplicationInfo.exitTime = -1;
		}
		catch (Exception e) {
			ApplicationInfo.exitTime = -1;
		}
		
	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		// Clears the fullscreen flag on every resume, because other screens may have set it.
		setGolbalFullScreeen();
		setGolbalDayMode();

		// Only on the shelf page. Posting to the decor view defers the work until after the
		// current layout pass, and the event is sent only when a token exists; onResumeMAIN
		// receives it.
		if (AppManager.getInstance().currentPage == BOOKSHELF_PAGE) {
			Home2Activity.this.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (ApplicationInfo.nbsApi.getToken() != null) {
						EventBus.getDefault().post(new BaseEvent(), "onResume");

					}
				}
			});
		}

		// Returning from the wap search screen forces the pager back to the shelf.
		checkWapSearchActivity();
		// One-shot flag: the store is refreshed once and the flag is cleared, so later resumes
		// skip the refresh.
		if (AppManager.getInstance().isNeedReloadUserInfo) {
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}

			AppManager.getInstance().isNeedReloadUserInfo = false;
		}

	}
	/**
	 * Receives the "onResume" event posted from onResume and runs on the main thread.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "onResume")
	private void onResumeMAIN(BaseEvent event){
		bookShelfOnFocus();
	}


	/**
	 * Either performs the pending full cover refresh (once, then clears the flag) or a plain focus
	 * update, and then re-evaluates sign-in state.
	 */
	public void bookShelfOnFocus() {
		if ( bookshelfPage != null && bookshelfPage.bookShelfOperation != null) {
			if (needRefreshFaceBook) {
				bookshelfPage.bookShelfOperation.refreshFaceBook();
				needRefreshFaceBook = false;
			} else
				bookshelfPage.bookShelfOperation.onFocus();
		}
		checkSignState();
	}

	private void checkWapSearchActivity() {
		if (AppManager.getInstance().isFromSearchWapActivity) {
			AppManager.getInstance().isFromSearchWapActivity = false;
			if (viewPager != null) {
				viewPager.setCurrentItem(0);
			}
		}
	}

	private void setGolbalFullScreeen() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Clears only the FLAG_FULLSCREEN bit with a mask, leaving every other window flag as it
		// was.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
	}
	
	/**
	 * Night mode forces brightness 15. In day mode with manual brightness, the system value is
	 * scaled by 100, so 0.42f gives 42; with auto brightness, -1 is passed.
	 */
	private void setGolbalDayMode() {
		if (ApplicationInfo.getDayOrNeightMode()) {
			AndroidHardware.setActivityBrightness(this, 15);
		} else {
			if (!AndroidHardware.isAutoBrightness(this))
				AndroidHardware.setActivityBrightness(this, (int) (AndroidHardware.getSystemBrightness(this) * 100.0f));
			else
				AndroidHardware.setActivityBrightness(this, -1);
		}
		setImageNight();
	}

	/**
	 * Refreshes the store only when its user sub-page (curSelIndex 1) is selected and user info
	 * changed, then clears the change flag.
	 */
	private void checkUserPage() {
		if (bookshelfPage != null) {
			if (bookStorePage.curSelIndex == 1 && AppManager.getInstance().isUserInfoChange) {
				bookStorePage.refresh();
				AppManager.getInstance().isUserInfoChange = false;

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The shelf re-lays itself out after rotation or another configuration change.
		if (bookshelfPage != null) {
			bookshelfPage.refresh();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Starts the application service before any other setup, including the early-exit path
		// below.
		ApplicationInfo.startService(this);

		// Root directory setup runs off the main thread; a failure is only printed, and later
		// storage calls run regardless.
		new Thread() {
			public void run() {
				try {
					StorageService.initAppRootDir();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		EventBus.getDefault().register(this);
		// A set exit time means a previous instance's onDestroy has not finished its logout. After
		// more than 30000 ms (30 s) the process exits normally; sooner, it is killed outright.
		// super.onCreate is skipped either way.
		if (ApplicationInfo.exitTime != -1) {
			long sysTime = System.currentTimeMillis();
			long time = sysTime - ApplicationInfo.exitTime;
			if (time > 30000) {
				ApplicationInfo.exitTime = -1;
				System.exit(0);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			// Normal path: the UI is built first, because initData and later events use
			// bookshelfPage and bookStorePage.
			super.onCreate(savedInstanceState);

			outIntent = getIntent();
			createUI();


			//启动消息
			Intent oldintent = getIntent();
			// initData reads launch parameters only when the activity actually received an intent.
			if (oldintent != null)
				initData(oldintent);
			// Registers this instance in the app's activity stack after setup has finished.
			ActivityStack.getInstance().pushActivity(this);
		}
		

	}

	private void initData(Intent oldintent) {
		// The userID, channel and tuiId fields default to empty strings, so if reading the model
		// throws, defaultModel stays false, the analytics setup below is skipped and the user id
		// is empty.
		boolean defaultModel = false;
		Bundle bundle;
		String userID = "",channel="",tuiId="";
		// get torsaza model
		try {
			// A serialized model, when present, supplies every value at once, including the
			// quit-to-splash and old-user flags; a null model switches to the separate string
			// extras.
			KingModel model = (KingModel) oldintent.getSerializableExtra(TORSAZA_MODEL);
			if (model == null) {
				defaultModel = true;
			}
			else {
				userID = model.getUserID();
				channel = model.getUmengChannel();
				tuiId = model.getUmengChannelID();
				ApplicationInfo.channelID =  model.getTorsazaChannelID();
				boolean isQuit = model.getQuitToSplash();
				AppManager.getInstance().setQuitToSplash(isQuit);
				AppManager.getInstance().isOldUser = model.isOldUser();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultModel) {
			userID = oldintent.getStringExtra(USER_ID_INFO_FOR_REGISTER);
			channel = oldintent.getStringExtra(UMENG_CHANNEL);
			tuiId = oldintent.getStringExtra(UMENG_CHANNEL_ID);
			ApplicationInfo.channelID = oldintent.getStringExtra(TORSAZA_CHANNEL_ID);
		}
		bundle = oldintent.getExtras();
		if(bundle!=null){
			// An intent whose extras carry both "flag" and "url" is kept in intent2, the same rule
			// onNewIntent applies.
			if(bundle.containsKey("flag") && bundle.containsKey("url")){
				intent2=getIntent();
			}
		}
		// From the extras path userID may be null if the key is absent; it is passed on as read.
		AppManager.getInstance().setSdkUserId(userID);
		ApplicationInfo.isLogined(this, userID);

		// 初始化友盟
		if(!StringUtil.isEmpty(tuiId)){
			if(channel == null)
				channel = "";
			MobclickAgent.setDebugMode(true);
			// With a 1000 ms continuation window, leaving the app for more than a second starts a
			// new analytics session.
			MobclickAgent.setSessionContinueMillis(1000);
			MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, tuiId, channel, MobclickAgent.EScenarioType.E_UM_NORMAL));
		}
		

	}
	@Subscriber(mode = ThreadMode.MAIN, tag = "refreshBookshelf")
	public void refreshBookshelf(BaseEventNew ben) {
		try {
			if (ben != null && ben.tagInt == 1) {
					viewPager.setCurrentItem(0);
					boolean isFlash = true;
					if ("preloadBooks".equals(ben.tagString)) {
						isFlash = false;
					}
					String userNmae = null;
					if(ApplicationInfo.nbsApi!=null){
						userNmae = ApplicationInfo.nbsApi.getUserName();
					}
					if (!StringUtil.isEmpty(userNmae)) {
						SyncUtil.getInstance().sync(Home2Activity.this, userNmae, true, isFlash);
					}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Subscriber(mode = ThreadMode.MAIN, tag = "setLoadWap")
	public void refreshWapView(BaseEventNew ben){
		if (ben != null && ben.tagInt == 1) {
			loadWapView();
		}
	}
	@Subscriber(mode = ThreadMode.MAIN, tag = "showNewUserDlg")
	public void showNewUserGiftDlg(BaseEventNew ben) {
		if (ben != null && ben.tagInt == 1) {
			if(bookStorePage.curSelIndex==1){
				bookStorePage.refresh(false);
			}
		}
	}
	
	@Subscriber(mode = ThreadMode.MAIN,tag ="refreshSignData")
	public void refreshSignData(BaseEventNew ben){
		if(ben!=null && ben.tagInt == 1 && bookshelfPage!=null){
			bookshelfPage.refreshSignDatas();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A null intent returns at once; any exception during handling is swallowed, so a bad
		// intent cannot crash the activity.
		try {
			if(intent==null){
				return;
			}
			Bundle bundle = intent.getExtras();
			if(bundle!=null)
			{
			  if(bundle.containsKey("flag") && bundle.containsKey("url")){
				intent2=intent;
			  }
			}
			checkOutsideLaunch(intent);
		} catch (Exception e) {
			
		}
		
	}

	private void createUI() {
		// Both permissions are checked before setContentView; if either is missing the activity
		// finishes with no views built and pages still null.
		boolean permOK = AndroidHardware.check(this, AndroidHardware.PERM_INTERNET) && AndroidHardware.check(this, AndroidHardware.PERM_READ_PHONE);
		if (!permOK) {
			finish();
			return;
		}
		setContentView(R.layout.activity_home_2);
		pages = new View[3];
		// The shelf view is held in the pages array, in this field and in a global, so other
		// components reach the same instance.
		pages[BOOKSHELF_PAGE] = bookshelfPage = new AllBookShelfRefactor(this);
		bookshelfPage.preloadAdvert(this);
		ApplicationInfo.nbookShelfPage = bookshelfPage;
		// This callback opens the user-info edit screen and logs the tap, but only when user info
		// is already loaded; failures are ignored.
		bookStorePage = new BookStorePage(this, new NBSApiCallback() {
			@Override
			public void onFinished(Object o) {
				if (AppManager.getInstance().getUserInfo() != null) {
					Intent intent = new Intent(Home2Activity.this, UserInfoEditActivity.class);
					startActivity(intent);
					UmengService.Yonghu_dianjitouxiang(Home2Activity.this);

				}
			}

			@Override
			public void onFailed(NBSError e) {
			}
		});
		// Store and user center are two wap pages from one BookStorePage, which is why
		// pressOnClick takes 0 or 1.
		pages[BOOKSTORE_PAGE] = bookStorePage.getWapPage(0);
		pages[USERCENTER_PAGE] = bookStorePage.getWapPage(1);
		toolbar = (IconToolbar) this.findViewById(R.id.txt_toolbar);
		toolbar.initItem(BOOKSHELF_PAGE, R.drawable.shelf_shelf, R.drawable.shelf_shelf_p, 0);
		toolbar.initItem(BOOKSTORE_PAGE, R.drawable.shelf_bookstore, R.drawable.shelf_bookstore_p, 1);
		toolbar.initItem(USERCENTER_PAGE, R.drawable.shelf_admin_bottom, R.drawable.shelf_admin_bottom_p, 2);
		
		long mTime = StorageService.readBookListTips(this);
	   	// 86400000 ms is 24 hours; a stored time 25 hours ago gives 90000000, which is greater, so
	   	// the tip shows.
	   	isShowBooklist = (System.currentTimeMillis() - mTime) > 86400000;
	   	toolbar.setItemTips(3, isShowBooklist);
		toolbar.setPressed(0);
		toolbar.setOnClickListener(new OnToolbarItemClickListener() {
			@Override
			public void onClick(View v) {
				// Converts the clicked view id to a page index by offset from toolbar_item1, so
				// item ids must be consecutive: the third item, id toolbar_item1+2, gives 2.
				int index = v.getId() - R.id.toolbar_item1;
				toolbar.setPressed(index);
				viewPager.setCurrentItem(index,false);
			}
		});
		viewPager = (ViewPager) this.findViewById(R.id.view_flipper);
		// Needs both bookStorePage and viewPager to be non-null, so it must run after the pager
		// lookup.
		initalListener();
		viewPager.setBookStore(bookStorePage);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(onPageChange);
		// Selecting the shelf after the listener is attached lets onPageSelected set the toolbar
		// and the current page.
		viewPager.setCurrentItem(BOOKSHELF_PAGE);
		img_night_model = (ImageView) this.findViewById(R.id.img_night_model);
		setImageNight();

	}
	
	/**
	 * Sets the overlay's visibility from the day/night mode and attaches a click handler again on
	 * every call; it is a no-op before createUI has found the view.
	 */
	public void setImageNight(){
		if(null!=img_night_model){	
			  if(ApplicationInfo.getDayOrNeightMode()){
				   img_night_model.setVisibility(View.VISIBLE);
			   }else{
				   img_night_model.setVisibility(View.GONE);
			   }
			   img_night_model.setOnClickListener(new View.OnClickListener() {
				   
				@Override
				public void onClick(View v) {
					img_night_model.setVisibility(View.GONE);
					ApplicationInfo.setBrightness();
				}
			    });		  
		}

    }
	

	private void loadWapView() {
		// The wap page loads only for a logged-in user with a built store page.
		if (ApplicationInfo.logined(this) && bookStorePage != null) {
			bookStorePage.loadWapPage();
		}
	}

	/**
	 * Returns true when the intent led to a book being opened or to a custom-scheme link; every
	 * exception or error is swallowed and returns the flag's value at that point.
	 */
	private boolean checkOutsideLaunch(Intent intent) {
		boolean b = false;
		try {
			if (intent != null) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();
				Uri uri = intent.getData();
				// Custom-scheme link: "id" is the book and "oid" the chapter, negative values
				// clamp to 0 (-3 gives 0), and a missing "oid" makes parseInt throw, which the
				// outer catch turns into false.
				if(uri!=null && uri.getScheme().equalsIgnoreCase("torsaza") && uri.getHost().equalsIgnoreCase("com.the9.reader")){
					String bookId = uri.getQueryParameter("id");
					int chapter = Integer.parseInt(uri.getQueryParameter("oid"));
					chapter = chapter < 0 ? 0 : chapter;
					
					if(!AndroidHardware.networkIsAvailable(this)){
						ApplicationInfo.youNeedToOpenNet(this);
					}else{
						if(ApplicationInfo.logined(this) && !StringUtil.isEmpty(bookId))
							new FenTuiBookUtil(this).openBook(bookId, "0", chapter);
					}
					// Returns true even when offline or not logged in, so the link counts as
					// handled without opening a book.
					return true;
				}
				
				
				// The test passes unless the extras hold "url" without "flag". So {flag, url}
				// opens the url as a token page, {url} alone is skipped, and {flag} alone passes a
				// null url, which openTokenWeb rejects.
				if ((extras != null && extras.containsKey("url")&& !extras.containsKey("flag") ) == false) {
					if(extras!=null)
					{
					  if(extras.containsKey("flag")){
						String urlString = extras.getString("url");
						onXiaoMiMessage(urlString);
					  }
					}
				}
				if ("android.intent.action.VIEW".equals(action)) {
					String path = intent.getDataString();
					if (path != null) {
						path = Uri.decode(path);
						if (path.startsWith("file:/")) {
							path = path.substring(7);
							if (PluginUtil.isSupported(path))
								UIFactory.addToShelf(this, path);
							// The history lookup supplies the network book id when the file is
							// known, so the reader opens in online mode.
							BookUrl bu = ApplicationInfo.history.find(new BookUrl(path));
							if (bu != null && bu.netBookId != 0)
								bookshelfPage.startReader(path, bu.netBookId);
							else
								bookshelfPage.startReader(path);
							b = true;
						} else if (path.startsWith("content://")) {
							try {
								Uri uri2 = Uri.parse(path);
								String path2 = StorageService.getBookShelfDir() + "/";
								String newPath = AndroidUtil.saveEmailAttachment(this, uri2, path2);
								path = newPath;
								if (newPath != null) {
									if (PluginUtil.isSupported(path))
										UIFactory.addToShelf(this, path);
									BookUrl bu = ApplicationInfo.history.find(new BookUrl(path));
									if (bu != null && bu.netBookId != 0)
										bookshelfPage.startReader(path, bu.netBookId);
									else
										bookshelfPage.startReader(path);
									b = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							UIFactory.addToShelf(this, path);
						}
					}
				} else {
					// A launch without a VIEW action can resume reading automatically when
					// settings exist, some history is present and the setting to show the shelf at
					// startup is off.
					if (ApplicationInfo.setting != null && ((ApplicationInfo.history != null && ApplicationInfo.history.size() > 0) || ((ApplicationInfo.history != null && ApplicationInfo.cloudHistory.size() > 0)))) {
						if (!ApplicationInfo.setting.globSetting.startupShowBookShelf) {
							BookUrl bookUrl = null;
							// The book is taken from the first shelf item's tag, or from the
							// second item when the first tag is not a BookUrl.
							if(bookshelfPage.dataModel!=null&&bookshelfPage.dataModel.size()>0){
								 if(((ListItem) bookshelfPage.dataModel.get(0)).tag instanceof BookUrl){
									 bookUrl = (BookUrl) ((ListItem) bookshelfPage.dataModel.get(0)).tag;
								 } else if (bookshelfPage.dataModel.size() > 1) {
									 bookUrl = (BookUrl) ((ListItem) bookshelfPage.dataModel.get(1)).tag;
								 }
								try {
									// For cprs 1 the saved net mark becomes cached book info
									// before reading; any failure here is ignored and the reader
									// still starts.
									if(bookUrl.cprs==1){
										String userName = ApplicationInfo.nbsApi.getUserName();
										BookNetMark bookNetMark=StorageService.instance().getBookNetMark(userName,bookUrl.netBookId);
										NBSBookInfo bookInfo = bookNetMark.creatNBSBookInfo();
										bookInfo.isInBookShelf = true;
										BookInfoManager.filePath = KJFileUrl.makePath(bookUrl.url, bookNetMark.oid);
										BookInfoManager.getInstance().saveBookInfo(bookInfo);
										BookInfoManager.getInstance().preLoadData(this, bookInfo);
									}
								}catch(Exception e){	
								}
							}

							// With no shelf item found, the most recent local history entry is
							// used, and failing that the most recent cloud history entry.
							if (bookUrl == null || bookUrl.cprs != 3) {
								if (bookUrl != null) {
									bookshelfPage.startReader( bookUrl.url,bookUrl.netBookId);
								} else  {
									if(ApplicationInfo.history.size()>0){
									bookshelfPage.startReader(ApplicationInfo.history.getRecent().url,ApplicationInfo.history.getRecent().netBookId);
									}
									else if(ApplicationInfo.cloudHistory.size()>0){
										bookshelfPage.startReader(ApplicationInfo.cloudHistory.getRecent().url,ApplicationInfo.cloudHistory.getRecent().netBookId);
									}
								}
								b = true;
							}
						}
					}
				}

			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return b;
	}
	private void onXiaoMiMessage(String url){
		// Push messages are opened as token pages in the store activity, never as the book-list
		// variant.
		openTokenWeb(url, false);
	}
	@SuppressWarnings("unused")
	private void onUmengMessage(Bundle extras) {
		if (extras != null && extras.containsKey("url")) {
			String url = extras.getString("url");
			if (!StringUtil.isEmpty(url)) {
				// A missing or unparsable "type" becomes 0. Types 0 and 2 open token pages (2 as a
				// book list), 1 a plain page with parameters, -1 the raw url; any other value does
				// nothing.
				String typeString = extras.containsKey("type") ? extras.getString("type") : "0";
				int type = 0;
				try {
					type = Integer.parseInt(typeString);
				}
				catch (Exception e) {
				}
				catch (Error e) {
				}
				switch (type) {
				case 0:
					openTokenWeb(url, false);
					break;
				case 2:
					openTokenWeb(url, true);
					break;
				case 1:
					openHtmlWeb(url);
					break;
				case -1:
					OnlineBookStoreActivity.open(this, url, null, null, R.string.recent_page_book_store);
					break;
				}
			}
		}
	}

	private void openTokenWeb(final String url, final boolean isbookSheet/* 书单要用另外一个本页面 */) {

		// Only for a non-empty url and a logged-in user. The event is posted from a worker thread,
		// and the subscriber below runs on the main thread.
		if (!StringUtil.isEmpty(url)) {
			if (ApplicationInfo.logined(this)) {
				new Thread() {
					public void run() {
						BaseEvent event2 = new BaseEvent();
						event2.setTagBoolean(isbookSheet);
						event2.setTagString(url);
						EventBus.getDefault().post(event2, "openTokenWeb");
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					};
				}.start();
			}
		}
	}
	
	@Subscriber(mode = ThreadMode.MAIN, tag = "openTokenWeb")
	private void openTokenWebMAIN(BaseEvent event2) {
		try {
			// Percent signs are doubled so String.format keeps existing escapes: "/p?a=%20"
			// becomes "/p?a=%%20&tk=%s..." and after formatting "/p?a=%20&tk=<token>...".
			String url = event2.getTagString().replace("%", "%%");
			int off = url.indexOf('?');
			// A url without '?' gets "?" before the parameters; one that has '?' gets "&".
			url = off < 0 ? (url + "?") : (url + "&");
			url += "tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s";
			String token = ApplicationInfo.nbsApi.getToken();
			String scale = Integer.toString(ApplicationInfo.nbsApi.getDisplayWidthRange(Home2Activity.this));
			String wapScale = Integer.toString(ApplicationInfo.nbsApi.getMSCDisplayWidth(Home2Activity.this));
			String version = ApplicationInfo.version;
			// Fills the five placeholders in order: encoded token, "ul" or "dl" for account versus
			// device login, width range, wap display width and app version.
			url = String.format(url, URLEncoder.encode(token), ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl", scale, wapScale, version);

			// The boolean carried on the event selects the book-list activity over the store
			// activity.
			if (event2.isTagBoolean()) {
				WebBookListActivity.open(Home2Activity.this, url, null, null, R.string.recent_page_book_store);
			}
			else {
				OnlineBookStoreActivity.open(Home2Activity.this, url, null, null, R.string.recent_page_book_store);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openHtmlWeb(String url) {
		if (!StringUtil.isEmpty(url)) {
			// Same url building as openTokenWebMAIN but without the token, so it has four
			// placeholders.
			url = url.replace("%", "%%");
			int off = url.indexOf('?');
			url = off < 0 ? (url + "?") : (url + "&");
			url += "ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s";
			try {
				String scale = Integer.toString(ApplicationInfo.nbsApi.getDisplayWidthRange(this));
				String wapScale = Integer.toString(ApplicationInfo.nbsApi.getMSCDisplayWidth(this));
				String version = ApplicationInfo.version;
				OnlineBookStoreActivity.open(this, String.format(url, ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl", scale, wapScale, version), null, null, R.string.recent_page_book_store);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts back presses that reached the toast path; the second one falls through to the default
	 * back handling.
	 */
	private int exitCount = 0;
	/**
	 * Last intent whose extras carried both "flag" and "url", set by initData and onNewIntent.
	 */
	Intent intent2= null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		try {
            // Back from a non-shelf page returns to the shelf; on the shelf it shows the quit
            // dialog when settings are loaded, otherwise the first press shows a toast and the
            // second goes to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (viewPager != null) {
					if (viewPager.getCurrentItem() != 0) {
							viewPager.setCurrentItem(0,false);
							return b;
					}
				}

				if (ApplicationInfo.setting != null){
					quitDlg();
					return b;
				}else {
					exitCount++;
					if (exitCount < 2) {
						ToastHelper.show(this, "再按一次退出开卷小说");
						return b;
					}
				}	
            }
			b = super.onKeyDown(keyCode, event);


		}
		catch (Exception e) {
			b = false;
		}
		catch (Error e) {
			b = false;
		}
		return b;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b = true;
		try {
			switch (keyCode) {
			// Menu is consumed on every page: on the shelf it does nothing, elsewhere it opens the
			// page menu if the view supports one. It reaches the default handling only when pages
			// is null.
			case KeyEvent.KEYCODE_MENU:
				if (pages != null) {
					if (viewPager.getCurrentItem() == 0) {
						return true;
					}
					View page = pages[viewPager.getCurrentItem()];
					if (page instanceof IHomeScreenPage) {
						((IHomeScreenPage) page).showMenu();
					}
					return true;
				}
				break;
			}
			b = super.onKeyUp(keyCode, event);
		}
		catch (Exception e) {
			b = false;

		}
		catch (Error e) {
			b = false;
		}
		return b;
	}
	
	@Subscriber(mode = ThreadMode.MAIN, tag = "onActivityResult")
	private void onActivityResultMain(BaseEvent event){
		// Posted by result case 109; opens the returned path in the reader, passing the network
		// book id when history knows the file.
		if(event != null){
			String urlString = event.getTagString();
			if(ApplicationInfo.history == null){
				bookshelfPage.startReader( urlString);
			}else{
				BookUrl bu = ApplicationInfo.history.find(new BookUrl(urlString));
				if (bu != null && bu.netBookId != 0)
					bookshelfPage.startReader( urlString,bu.netBookId);
				else
					bookshelfPage.startReader( urlString);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.TBI_OpenWifi) {
			needRefreshFaceBook = true;
			ApplicationInfo.initActivityEnv(this, 0);
			if (ApplicationInfo.exitToDesktop) {
				ApplicationInfo.exitToDesktop = false;
				finish();
			}
		} else if (requestCode == R.string.recent_page_book_store) {
			onResultNotify(resultCode);
		} else {
			switch (requestCode) {
			case 107:
				// Reloads settings from storage and applies the saved brightness and screen-off
				// timeout to this window.
				if (StorageService.instance() != null && ApplicationInfo.setting != null) {
					StorageService.instance().loadSetting(ApplicationInfo.setting);
					int value = ApplicationInfo.setting.globSetting.screenLight;
					AndroidHardware.setActivityBrightness(this, value);
					int disableTime = ApplicationInfo.setting.globSetting.screenCanSuspend;
					AndroidHardware.setScreenOffTimeOut(this, disableTime);
				}
				break;
			case 109:
				if (data != null) {
					// "OP_REFRESH" marks the sync as needing a refresh. For a non-cancelled result
					// the returned path is replaced by the history's stored url when found, added
					// to the shelf and posted so the reader starts in onActivityResultMain.
					boolean synFlag = data.getBooleanExtra("OP_REFRESH", false);
					if (synFlag) {
						SyncUtil.getInstance().setIsNeedRefresh(true);
					}
					if (resultCode != Activity.RESULT_CANCELED) {
						String urlString = data.getStringExtra("OP_OPEN_FILE_PATH");
						if(ApplicationInfo.history!=null){
							BookUrl bookUrl = ApplicationInfo.history.find(new BookUrl(urlString));
							if(bookUrl!=null){
								urlString=bookUrl.url;	
							}
						}
						UIFactory.addToShelf(this, urlString);
						BaseEvent event2 = new BaseEvent();
						event2.setTagString(urlString);
						EventBus.getDefault().post(event2, "onActivityResult");
					}
				}
				break;
			case EDIT_USER_PAGE:
				checkUserPage();
				break;
			case 169:
				ApplicationInfo.initActivityEnv(this, 0);
				break;
			case 170:
				needRefreshFaceBook = true;
				ApplicationInfo.initActivityEnv(this, 0);
				// Same re-init as the other cases; the window is closed when a child screen has
				// requested exit to desktop, and the flag is cleared first so it fires only once.
				if (ApplicationInfo.exitToDesktop) {
					ApplicationInfo.exitToDesktop = false;
					finish();
				}
				break;
			case 102:
				needRefreshFaceBook = true;
				ApplicationInfo.initActivityEnv(this, 0);
				if (ApplicationInfo.exitToDesktop) {
					ApplicationInfo.exitToDesktop = false;
					finish();
				}
				break;
			case 161:
				needRefreshFaceBook = true;
				ApplicationInfo.initActivityEnv(this, 0);
				if (ApplicationInfo.exitToDesktop) {
					ApplicationInfo.exitToDesktop = false;
					finish();
				}
				break;
			case 132:
				if (resultCode != Activity.RESULT_CANCELED) {
					SyncUtil.getInstance().setIsNeedRefresh(true);
				}
				ApplicationInfo.initActivityEnv(this, 0);
				break;
			case 21147:
				if(bookStorePage!=null){
				    // Result 1000 does a full store refresh, pay_center a light one, and any other
				    // result nothing.
				    if(resultCode==1000){
					   bookStorePage.refresh();
				    }
				    else if(resultCode==R.string.pay_center){
				       bookStorePage.refresh(false);	
			       }
				}
				break;
			case 125:
				break;
			case 10000:
				if (bookStorePage != null) {
					bookStorePage.refresh(false);
				}
				break;
			default:
				// Unlisted request codes also trigger a light store refresh.
				if (bookStorePage != null) {
					bookStorePage.refresh(false);
				}
				break;
			}
		}
	}

	private void onResultNotify(int resultCode) {
		// Codes 1001 to 1004 refresh the store lightly. 2000 refreshes shelf covers once and
		// resets the online-read counter. 2004 jumps to the shelf, and 2005 goes to the store
		// through the listener's network and login checks.
		switch (resultCode) {
		case 1001:
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}
			break;
		case 1002:
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}
			break;
		case 1003:
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}
			break;
		case 1004:
			if (bookStorePage != null) {
				bookStorePage.refresh(false);
			}
			break;
		case 1005:
			if (bookStorePage != null) {
				bookStorePage.getWapPage(0);
			}
			break;
		case 2000:
			if (ChargeCenter.firstReadOnlineBookCount > 0 && bookshelfPage != null) {
				bookshelfPage.bookShelfOperation.refreshFaceBook();
				ChargeCenter.firstReadOnlineBookCount = 0;
			}
			break;
		case 2004:
			viewPager.setCurrentItem(BOOKSHELF_PAGE, false);
			break;
		case 2005:
			if (storeListener != null)
				storeListener.gotoBookStore();
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		boolean b = false;
		if (viewPager != null) {
			// On the shelf page the search key starts the import command instead of the system
			// search.
			if(bookshelfPage!=null  && pages[viewPager.getCurrentItem()] == bookshelfPage){
				bookshelfPage.bookShelfOperation.onMenuCmd(R.string.TBI_Import);
				b = true;
			}else{
				b = super.onSearchRequested();
			}

		} else {
			b = super.onSearchRequested();
		}
		return b;
	}

	private void bookstore(final View view, int index) {
		try {
			// Store pages record and save the time of entry, then select sub-page index minus 1 (1
			// gives 0, 2 gives 1); the shelf page instead gets a focus update.
			if (index >= BOOKSTORE_PAGE && view != null) {
				if (StorageService.instance() != null) {
						ApplicationInfo.setting.updateSetting.lastEnterBookStoreTime = System.currentTimeMillis();
						StorageService.instance().saveOnlyNetSetting(ApplicationInfo.setting);
				}
				bookStorePage.pressOnClick(index - BOOKSTORE_PAGE);
			} else { // 书架
				bookShelfOnFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initalListener() {
		if (bookStorePage != null && viewPager != null) {
			// The shelf uses this listener to switch tabs. Both switches need a network and a
			// logged-in user; the store slides into view, the user center jumps without animation.
			storeListener = new AllBookShelfRefactor.OnBookStoreListener() {
				@Override
				public void gotoBookStore() {
					if (!AndroidHardware.networkIsAvailable(Home2Activity.this)) {
						ApplicationInfo.youNeedToOpenNet(Home2Activity.this);
					}else{				
						if (ApplicationInfo.logined(Home2Activity.this)) {
							bookStorePage.pressOnClick(0);
							viewPager.setCurrentItem(BOOKSTORE_PAGE,true);
						}
					}
				}

				@Override
				public void gotoUserCenter() {
					if (!AndroidHardware.networkIsAvailable(Home2Activity.this)) {
						ApplicationInfo.youNeedToOpenNet(Home2Activity.this);
					} else {
						if (ApplicationInfo.logined(Home2Activity.this)) {
							bookStorePage.pressOnClick(1);
							viewPager.setCurrentItem(USERCENTER_PAGE,false);
						}
					}
				}

				@Override
				public void OnLoadBookStore() {
					// Loading is sent through the event bus so it runs in OnLoadBookStoreMain on
					// the main thread.
					EventBus.getDefault().post(new BaseEvent(), "OnLoadBookStore");
				}
			};
			bookshelfPage.setGotoBookStoreListener(storeListener);
		}
	}
	
	@Subscriber(mode = ThreadMode.MAIN, tag = "OnLoadBookStore")
	private void OnLoadBookStoreMain(BaseEvent event){
		// Skipped while a store load is already in progress, or after onDestroy has cleared the
		// store page.
		if (!ApplicationInfo.loadingBookstore && bookStorePage != null) {
			bookStorePage.loadmianStore();
		}
	}

	private BaseViewPager.OnPageChangeListener onPageChange = new BaseViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Any drag between pages closes an open popup action bar.
			if (PopupSimpleActionBar.isShown()) {
				PopupSimpleActionBar.dismissLatestDialog();
			}
		}

		@Override
		public void onPageSelected(int index) {
				// Order matters: the page handler runs before the current page is recorded, which
				// onResume later reads; the bind-phone check and analytics come last.
				toolbar.setPressed(index);
				bookstore(pages[index], index);
				AppManager.getInstance().setCurrentPage(index);
				setBindPhoneDialog();
				
				if (index==BOOKSTORE_PAGE ) {
					UmengService.Shucheng(Home2Activity.this);
				} else if (index==USERCENTER_PAGE) {
					UmengService.Yonghu(Home2Activity.this);
				}
		}

	};
	
	private void quitDlg(){	
		// With a network and a type-5 advert that has an image url, the advert dialog replaces the
		// quit dialog; otherwise the standard quit dialog is shown.
		if(AndroidHardware.networkIsAvailable(this)){
			AdvertInfo advertInfoByType = AdverInfoManager.getInstance().getAdvertInfoByType(5);
			if(advertInfoByType!=null&&!StringUtil.isEmpty(advertInfoByType.getVcImgUrl())){		
				GDTShowDialog mQuitDialog = new GDTShowDialog(this);
				mQuitDialog.setGdtData(advertInfoByType);	
				mQuitDialog.show();
				
			}else{
				UIFactory.showQuitDlg(this);
			}	
		}
		else{
			UIFactory.showQuitDlg(this);
		}
	}
	
	private void checkSignState(){
		// Only when the recommendation panel is hidden or the shelf is absent. An issn of 1 on a
		// signed user is advanced to 2, so this change happens only once.
		if(null==bookshelfPage || !bookshelfPage.commendIsShow){
			SignInfo mSignInfo = SignManager.getInstance().getSignInfo();
			if(null!=mSignInfo && mSignInfo.getIssn()==1 && SignManager.getInstance().isSigned()){
				mSignInfo.setIssn(2);
				if (bookshelfPage != null) {
					bookshelfPage.closeCommend();
				}
			}	
		}	
	}
	
	/**
	 * 手机绑定用户
	 */
	private void setBindPhoneDialog() {
		try {
			// Only on the user center, for a named user, and once per name, stored under "ispop".
			// Membership time must not be later than now, bindmod not 1 and unValue at least 200:
			// "250" shows the dialog, "abc" throws and is caught, so nothing shows.
			if (viewPager.getCurrentItem()==USERCENTER_PAGE) {
				NBSUserInfo userInfo = AppManager.getInstance().getUserInfo();
				if (userInfo != null && StringUtil.isEmpty(userInfo.name) == false) {
					boolean ispop = SharedPreferenceUtils.getSP(this, userInfo.name, "ispop", false);
					long time = StringUtil.calculateTime(userInfo.memberUnuselessTime);
					long currenttime = StringUtil.calculateTime(StringUtil.getCurrentTime());
					if (ispop == false && time <= currenttime && userInfo.bindmod != 1&&StringUtil.isEmpty(userInfo.unValue)==false && Integer.parseInt(userInfo.unValue)>=200) {			
						BindPhoneDiaolog mBindPhoneDiaolog = new BindPhoneDiaolog(this);
						mBindPhoneDiaolog.show();
						SharedPreferenceUtils.inputSP(this, userInfo.name, "ispop", true);
					}
				}

			}
		} catch (NumberFormatException e) {
			
		}
	}
}
