/*
 * Hosts an embedded web view in a vertical layout with an optional user header, pull-to-refresh, a
 * top progress bar and a progress wheel, and decides where each navigated URL opens. initUI builds
 * the views and web settings once per constructor; the inner WAPClient and WAPChromeClient then
 * react to page events and share state with the outer view, such as the pending JavaScript (js and
 * lastJs), the one-shot tips message and the history-clearing flag. Link clicks and openUrl both
 * route through openStyle, which classifies a URL by substrings and only briefly overrides
 * openMode. The refresh spinner ends when progress reaches 100, when a page finishes or fails, or
 * when a handler timer runs out; destroy tears everything down and must be the last call.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineBookPageManager;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.activity.DirectPayActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CustomWebView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.WAPDNSClient;
import com.torsaza.framework.os.android.ui.view.ProgressWheel;
import com.torsaza.framework.os.android.util.AssetContentProvider;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.umeng.UmengService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class WapView extends LinearLayout implements Handler.Callback , SwipeRefreshLayout.OnRefreshListener , OnToolbarItemClickListener{

	/**
	 * Command indexes for onCmd; onClick derives them from a toolbar item's id offset.
	 */
	public static final int QUIT = 0;
	public static final int BACK = 1;
	public static final int FORWARD = 2;
	public static final int HOME = 3;

	/**
	 * Open modes count up from 0, so SYSTEM is 1 and CUSTOM is 2; the private modes continue at 3
	 * and 4.
	 */
	public static final int OPEN_MODE_SELF = 0;
	public static final int OPEN_MODE_SYSTEM = OPEN_MODE_SELF + 1;
	public static final int OPEN_MODE_CUSTOM = OPEN_MODE_SYSTEM + 1;
	
	public static final int NEW_WINDOW_BOOKSTORE_ACTIVITY = 0;
	public static final int NEW_WINDOW_PAY_ACTIVITY = 1;
	
	private static final int OPEN_MODE_NEW_WINDOW = OPEN_MODE_CUSTOM + 1;
	private static final int OPEN_MODE_RECOMMAND = OPEN_MODE_CUSTOM + 2;

	public String mTitle;
	
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Handler message used as a timeout after a pull-to-refresh; see handleMessage.
	 */
	private static final int SCROLL_REFRESH = 101;
	private Handler mHandler = null;
	/**
	 * Tick counter for the refresh timeout; hideRefreshLayout resets it to 1.
	 */
	private int mRefreshTime = 1;
	private Context mContext;
	private ProgressWheel mProgressWheel;

	/**
	 * Receives page events when openMode is OPEN_MODE_CUSTOM, or whenever a callback has been set
	 * through setOpenMode.
	 */
	public interface UrlLoadingCallback {
		public void shouldOverrideUrlLoading(WebView view, String url);

		public void onPageStarted(WebView view, String url);

		public void onPageFinished(WebView view, String url);

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

	}

	/**
	 * Thin progress strip overlaid at the top of the web frame; it starts hidden and fades in or
	 * out over 500 ms.
	 */
	public static class WAPProgressBar extends FrameLayout {

		ProgressBar progBar;

		public WAPProgressBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.ctrl_webview_progressbar, this, true);
			progBar = (ProgressBar) findViewById(R.id.progress_horizontal);
			setVisibility(View.GONE);

		}

		public void show() {
			fade(View.VISIBLE, 0f, 1f);
		}

		public void hide() {
			fade(View.GONE, 1f, 0f);
		}

		public void setProgress(int v) {
			progBar.setProgress(v);
		}

		public int getProgress() {
			return progBar.getProgress();
		}

		/**
		 * The animation only changes the drawn alpha, so visibility is set straight away; hide
		 * therefore removes the bar at once rather than after the fade.
		 */
		private void fade(int visibility, float startAlpha, float endAlpha) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);
			startAnimation(anim);
			setVisibility(visibility);
			progBar.setVisibility(visibility);
		}
	}

	private boolean hasTitle = false;

	private String err404Page = "file:///android_asset/404.htm";
	private UrlLoadingCallback openCallback;

	/**
	 * JavaScript URL to run once after the next page finishes; lastJs keeps the last one so onCmd
	 * QUIT can pass it on when reopening.
	 */
	private String js;
	private String lastJs;
	/**
	 * Starts true so the first finished page clears any history left from before it.
	 */
	private boolean needClearHistory = true;

	private boolean enableFinishActivity = true;
	private boolean enableJsAlert = true;
	private boolean enableSetTitle = false;
	/**
	 * Set by setHome and never reset here; while true, the back key is not consumed for web
	 * history.
	 */
	private boolean isVipPage = false;

	private int openMode = OPEN_MODE_SELF;
	private int newWindowType = NEW_WINDOW_BOOKSTORE_ACTIVITY;

	private LinearLayout editLayout;
	private RelativeLayout userLayout;
	private View divider;

	private FrameLayout frame;
	private CustomWebView web;
	private WAPProgressBar progressBar;

	private WAPChromeClient wapChromeClient;
	private WAPClient wapClient;

	private String website;
	private String websiteJs;
	private String websiteTips;

	/**
	 * Created lazily by interceptAssetFiles and kept for later requests.
	 */
	AssetContentProvider assetContentProvider;

	public WapView(Context context) {
		super(context);
		initUI(context);
	}

	public WapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	/**
	 * Field initializers run before this body, so hasTitle is already set when initUI reads it to
	 * show or hide the user header.
	 */
	public WapView(Context context, boolean hasTitle) {
		super(context);
		this.hasTitle = hasTitle;
		initUI(context);
	}

	public CustomWebView getWebView() {
		return web;
	}

	private class WAPChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The progress bar can be null here because initUI registers this client before every
			// view field is guaranteed set.
			if (progressBar != null) {
				progressBar.setProgress(progress);
			}

			if (progress == 100) {
				hideRefreshLayout();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// When alerts are disabled, confirming the result and returning true completes the
			// alert without showing a dialog; one specific message is also confirmed silently even
			// when alerts are enabled.
			if (enableJsAlert == false) {
				result.confirm();
				return true;
			} else {
				if (message != null && message.equalsIgnoreCase("请到系统设置里面清空数据")) {
					result.confirm();
					return true;
				}
			}

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// mTitle is recorded even when window-title updates are disabled.
			mTitle = title;
			if (enableSetTitle == false) {
				return;
			}
			if (StringUtil.isEmpty(title))
				((Activity) getContext()).setTitle("");
			else
				((Activity) getContext()).setTitle(title);

		}
	}

	private class WAPClient extends WAPDNSClient {

		@TargetApi(Build.VERSION_CODES.KITKAT)
		List<Byte> inputStream2Buffer(InputStream in) throws IOException {
			List<Byte> buffer = new ArrayList<Byte>();
			for (;;) {
				int rc = in.read();
				if (rc == -1) {
					break;
				}
				buffer.add((byte) rc);
			}
			return buffer;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		WebResourceResponse dealAndGetWebResource(URLConnection urlConnection) throws IOException {
			List<Byte> buffer = inputStream2Buffer(URLHelper.getInputStream(urlConnection));
			if (buffer != null && buffer.size() != 0) {
				WebResourceResponse webResourceResponse = null;
				byte[] result = new byte[buffer.size()];
				for (int i = 0; i < buffer.size(); i++) {
					result[i] = buffer.get(i);
				}
				// Falls back to utf-8 when the connection names no encoding.
				String encode = URLHelper.getEncoding(urlConnection, "utf-8");
				String source = new String(result, encode);

				if (source.indexOf("content://") > -1 && source.indexOf("com.torsaza.framework") > -1) {
					source = source.replaceAll("content://", "http://");
					//MIME
					String contentType = urlConnection.getContentType();
					if (contentType == null) {
						contentType = "";
					}
					// Keeps only the MIME type, e.g. "text/html; charset=gbk" becomes "text/html";
					// a missing header becomes an empty string.
					contentType = contentType.trim();
					if (contentType.contains("; ")) {
						contentType = contentType.split("; ")[0];
					}
					if (contentType.contains(" ")) {
						contentType = contentType.split(" ")[0];
					}
					webResourceResponse = new WebResourceResponse(contentType, encode, new ByteArrayInputStream(source.getBytes()));
				}
				return webResourceResponse;
			} else {
				return null;
			}
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		WebResourceResponse interceptAssetFiles(String url) {
			WebResourceResponse response = null;
			if (url.contains("http://com.torsaza.framework")) {
				if (assetContentProvider == null) {
					assetContentProvider = new AssetContentProvider(getContext());
				}
				Uri uri = Uri.parse(url.replace("http://", "content://"));
				AssetFileDescriptor fd = assetContentProvider.openAssetFile(uri, "r");
				if (fd != null) {
					try {
						response = new WebResourceResponse(assetContentProvider.getType(uri), "utf-8", fd.createInputStream());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return response;
		}
 
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The token is stripped before classification, so openStyle and the target activities
			// never see it.
			url = StringUtil.removeToken(url);
			// openStyle falls back to the current openMode, so that mode is saved here and
			// restored below; routing one link does not change the view's configured mode.
			int last = openMode;
			openMode = openStyle(url);
			// This switch has no OPEN_MODE_RECOMMAND case, so list or rank links fall to default
			// and load in this view, unlike openUrl. Returning true always stops the web view's
			// own navigation.
			switch (openMode) {
				case OPEN_MODE_SYSTEM:
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
					break;

				case OPEN_MODE_CUSTOM:
					if (openCallback != null) {
						openCallback.shouldOverrideUrlLoading(view, url);
					}
					break;
				case OPEN_MODE_NEW_WINDOW:
					if (newWindowType == NEW_WINDOW_PAY_ACTIVITY) {
						DirectPayActivity.open((Activity) getContext(), url, null, null, 10000);
					} else {
						OnlineBookStoreActivity.open((Activity) getContext(), url, null, null, R.string.recent_page_book_store);
					}

					break;

				default: // OPEN_MODE_SELF
					view.loadUrl(url);
			}
			openMode = last;
			return true;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			updateToolbar();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Records the finished URL with the app's analytics service.
			UmengService.ShuchengUrl(mContext, url);
			hideRefreshLayout();
			// initUI blocks network images until load completes; this lets them load now.
			web.getSettings().setBlockNetworkImage(false);
			frame.setVisibility(View.VISIBLE);
			// One-shot clear so Back cannot return to pages from before ClearHistory or HOME was
			// used.
			if (needClearHistory) {
				needClearHistory = false;
				web.clearHistory();
			}
			updateToolbar();
			super.onPageFinished(web, url);
			// Moves the pending script to lastJs and runs it once against the loaded page.
			lastJs = js;
			if (js != null) {
				web.loadUrl(js);
			}
			js = null;
			web.requestFocus();
			// Tips are shown once for 1000 ms and then cleared so later pages do not repeat them.
			if (websiteTips != null) {
				ToastHelper.show((Activity) getContext(), websiteTips, 1000, 0);
				websiteTips = null;
			}

			if (openCallback != null) {
				openCallback.onPageFinished(view, url);
			}


			// After a back navigation the saved scroll position is popped from the shared page
			// manager so its stack stays in step with history.
			if(web.getIsGoBack()){
				int scrollY = OnlineBookPageManager.getInstance().getCurrentScrollY();
				OnlineBookPageManager.getInstance().popScrollY();
				if (scrollY > web.getHeight()) {
				}
				web.setIsGoBack(false);
			}


			web.restoreBackground();
			String title = web.getTitle();
			// Titles that are empty or contain "http" or "weixin" are shown as an empty title.
			if (StringUtil.isEmpty(title)||title.contains("http")||title.contains("weixin")) {
				title = "";
			}

			((Activity) getContext()).setTitle(title);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			hideRefreshLayout();
			frame.setVisibility(View.VISIBLE);

			((Activity) getContext()).setTitle("内容获取失败");
			if (web != null) {
				web.stopLoading();
			}
			lastJs = js;
			js = null;

			if (web != null) {
				// Runs after 100 ms so the layout pass and the reset to the top follow the error
				// page's rendering.
				WapView.this.postDelayed(new Runnable() {
					@Override
					public void run() {
						web.requestLayout();
						web.scrollTo(0, 0);
					}
				}, 100);
			}

			if (openCallback != null) {
				openCallback.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Back navigations keep their current title rather than showing the loading text.
			if(web != null ){
				if(!web.getIsGoBack()) {
					((Activity) getContext()).setTitle("内容获取中...");
				}
			}

			if (openCallback != null) {
				openCallback.onPageStarted(view, url);
			}
		}

	}

	/**
	 * Stores the page used by the HOME command, its script and its tips; a URL containing the
	 * activity operation marker makes this a VIP page, which changes back-key handling.
	 */
	public void setHome(String website, String websiteJs, String websiteTips) {
		this.website = website;
		this.websiteJs = websiteJs;
		this.websiteTips = websiteTips;
		lastJs = js = null;
		if (this.website != null && this.website.indexOf(NBSConstant.OP_ACTIVITY) > -1) {
			isVipPage = true;
		}
	}

	/**
	 * Clears any earlier script so only the one given here runs after this load.
	 */
	public void openWAP(String url, String js, String websiteTips) {
		lastJs = this.js = null;
		this.websiteTips = websiteTips;
		loadUrl(url, js);
	}

	/**
	 * Stores js before loading so onPageFinished finds it; an empty URL or a missing web view
	 * skips the load, but js stays pending.
	 */
	private void loadUrl(String url, String js) {
		this.js = js;
		if (!StringUtil.isEmpty(url)) {
			String cleanUrl = StringUtil.removeToken(url);
			if (!ValueUtil.isEmpty(web)) {
				web.loadUrl(cleanUrl);
			}
		}
	}

	public void setEnableJsAlert(boolean enable) {
		this.enableJsAlert = enable;
	}

	/**
	 * The mode given here is the fallback openStyle returns when a URL matches no substring rule.
	 */
	public void setOpenMode(int mode, UrlLoadingCallback callback) {
		openMode = mode;
		openCallback = callback;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setNewWindowType(int newWindowType) {
		this.newWindowType = newWindowType;
	}

	public void enableTitle(boolean enable) {
		this.enableSetTitle = enable;
	}

	public void set404Page(String page) {
		err404Page = page;
	}

	/**
	 * Loads the configured error page when one is set; setting it to null turns this off.
	 */
	public void load404Page(IHomeScreenPage page) {
		if (err404Page != null) {
			web.loadUrl(err404Page);
		}
	}

	/**
	 * Appends to the existing agent string after a semicolon, e.g. "Mozilla/5.0 ..." becomes
	 * "Mozilla/5.0 ...;App"; each call appends again.
	 */
	public void setUserAgent(String userAgent) {
		String originalAgent = web.getSettings().getUserAgentString();
		web.getSettings().setUserAgentString(originalAgent + ";" + userAgent);
	}

	private int bookStoreTitleHight;

	/**
	 * Builds the view tree and configures the web view; the constructors call it, and every other
	 * method expects its fields to be set.
	 */
	@SuppressLint("NewApi")
	protected void initUI(final Context context) {

		mContext = context;
		mHandler = new Handler(context.getMainLooper(), this);
		// Inflating with this as root adds the layout's children to this LinearLayout, so
		// findViewById on this works below too.
		View toolbar = LayoutInflater.from(context).inflate(R.layout.ctrl_wap_view, this);
		setOrientation(LinearLayout.VERTICAL);

		userLayout = (RelativeLayout) toolbar.findViewById(R.id.rlyt_user);
		editLayout = (LinearLayout) toolbar.findViewById(R.id.userEditLayout);
		divider = toolbar.findViewById(R.id.divider);
		mRefreshLayout = (SwipeRefreshLayout) toolbar.findViewById(R.id.swipeLayout);
		mRefreshLayout.setColorSchemeResources(R.color.kr_swipe_refresh_layout_circle_color, R.color.kr_swipe_refresh_layout_circle_color, R.color.kr_swipe_refresh_layout_circle_color);
		web = (CustomWebView) toolbar.findViewById(R.id.wap_view);
		mProgressWheel = (ProgressWheel) toolbar.findViewById(R.id.progress_wheel);

		findViewById(R.id.tv_edit_user).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ChargeCenter(context).UserLogin();
				UmengService.Yonghu_bianjizhiliao(context);
			}
		});

		divider.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		userLayout.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

		frame = (FrameLayout) findViewById(R.id.wap_panel);
		progressBar = new WAPProgressBar(getContext(), null);
		// The progress strip is added on top of the web view inside the frame, at the top edge.
		frame.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		disableWebViewOverScroll(web);
		mRefreshLayout.setOnRefreshListener(this);

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Database storage goes under the app's private data directory, named from its package.
		settings.setDatabasePath("/data/data/" + context.getPackageName() + "/app_database/");
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setBlockNetworkImage(true);

		// NoSuchMethodError is swallowed so devices without these setters keep the defaults; mixed
		// content is relaxed only above API 21.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			if (Build.VERSION.SDK_INT > 21) {
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}

		} catch (NoSuchMethodError ign) {
			;
		}

		wapClient = new WAPClient();
		wapChromeClient = new WAPChromeClient();
		web.setWebViewClient(wapClient);
		web.setWebChromeClient(wapChromeClient);
		web.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		// Older releases need a CookieSyncManager instance before onCmd QUIT can sync cookies
		// through getInstance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptCookie(true);
		} else {
			CookieSyncManager.createInstance(context);
		}

		web.requestFocus(0);
		web.setFocusable(true);
		web.setFocusableInTouchMode(true);
		web.requestFocusFromTouch();

		web.setHorizontalScrollBarEnabled(false);

		// Exposed to page scripts as "onet": pages can read the network type and report a header
		// height, which getTitleHight returns.
		WapIJavascript phoneObject = new WapIJavascript() {
			@Override
			public String getNet() {
				return AndroidHardware.networkType(getContext());
			}

			@Override
			public void SetBookStoreTitleHight(int Hight) {
				bookStoreTitleHight = Hight;
			}
		};
		web.addJavascriptInterface(phoneObject, "onet");
		// Turns off file-URL universal access and file access from file URLs for the configured
		// web view.
		setOverFieldSetting(web);

		// The wheel shows until the first hideRefreshLayout call.
		mProgressWheel.setVisibility(VISIBLE);
	}

	public int getTitleHight() {
		return bookStoreTitleHight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}


	@Override
	public void onClick(View v) {
		// Assumes toolbar item ids are consecutive from toolbar_item1, so the first item maps to
		// QUIT, the second to BACK and so on.
		onCmd(v.getId() - R.id.toolbar_item1);
	}

	public void ClearHistory() {
		needClearHistory = true;
	}

	/**
	 * Unknown indexes are ignored.
	 */
	public void onCmd(int idx) {
		switch (idx) {
		case QUIT:
			// Cookies are written to storage before leaving; the older sync path relies on the
			// instance created in initUI.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().flush();
				} else {
					CookieSyncManager.getInstance().sync();
				}
			} catch (NoSuchMethodError ignore) {
			}

			// Without finishing, the current original URL is reopened in a new WAP activity
			// together with the last script and tips.
			if (enableFinishActivity) {
				((Activity) getContext()).finish();
			} else {
				if (web.getOriginalUrl() != null) {
					WAPActivity.openWAP(getContext(), web.getOriginalUrl(), lastJs, websiteTips);
				}
			}
			break;
		case BACK:
			if (web.canGoBack()) {
				web.goBack();
			}
			break;
		case FORWARD:
			if (web.canGoForward()) {
				web.goForward();
			}
			break;

		case HOME:
			// HOME reloads the setHome page and then clears history after it finishes.
			if (website != null) {
				openWAP(website, websiteJs, websiteTips);
				needClearHistory = true;
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// On a VIP page, or when there is no history, the key goes to the default handler.
			if (!isVipPage && web.canGoBack()) {
				web.goBack();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void updateToolbar() {
	}

	/**
	 * Unlike link clicks, this first checks the network and asks the user to enable it when
	 * offline, and it also handles the recommendation mode.
	 */
	public void openUrl(String url) {
		url = StringUtil.removeToken(url);
		if (!AndroidHardware.networkIsAvailable(getContext())) {
			ApplicationInfo.youNeedToOpenNet(getContext());
		} else {
			int last = openMode;
			openMode = openStyle(url);
			switch (openMode) {
				case OPEN_MODE_SYSTEM:
					Uri uri = Uri.parse(url);
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					getContext().startActivity(intent);
					break;

				case OPEN_MODE_CUSTOM:
					if (openCallback != null) {
						openCallback.shouldOverrideUrlLoading(web, url);
					}
					break;
				case OPEN_MODE_NEW_WINDOW:
					if (newWindowType == NEW_WINDOW_PAY_ACTIVITY) {
						DirectPayActivity.open((Activity) getContext(), url, null, null, 10000);
					} else {
						OnlineBookStoreActivity.open((Activity) getContext(), url, null, null, R.string.recent_page_book_store);
					}

					break;
				case OPEN_MODE_RECOMMAND:
					WebBookListActivity.open((Activity) getContext(), url, null, null, R.string.recent_page_book_store);

					break;
				default: // OPEN_MODE_SELF
					url = StringUtil.removeToken(url);
					web.loadUrl(url);
					break;
			}
			openMode = last;
		}
	}

	private int openStyle(String url) {
		int last = openMode;
		int mode = last;
		if (!StringUtil.isEmpty(url)) {
			String urlLow = url.toLowerCase();
			if (urlLow.indexOf("bookdetail") > -1) {//书籍详情
				mode = OPEN_MODE_NEW_WINDOW;
			} else if (urlLow.indexOf("list") > -1 || urlLow.indexOf("rank") > -1){
				mode = OPEN_MODE_RECOMMAND;
			}else if (urlLow.indexOf("target=_blank") > -1) {//在新的Activity窗口内打开
				mode = OPEN_MODE_NEW_WINDOW;
			} else if (urlLow.indexOf("target=_system") > -1) {//执行系统打开方式
				mode = OPEN_MODE_SYSTEM;
			} else if (urlLow.indexOf("target=_recommand") > -1) {//排行推荐
				mode = OPEN_MODE_RECOMMAND;
			} else if (urlLow.indexOf("target=_headlink") > -1) {//头部链接打开方式
				mode = OPEN_MODE_SELF;
			} else {
				mode = last;
			}
		}
		return mode;
	}

	@Override
	public void onRefresh() {
		if (AndroidHardware.networkIsAvailable(getContext())) {
			web.reload();
		} else {
			hideRefreshLayout();
		}
		mHandler.sendEmptyMessage(SCROLL_REFRESH);
		if (refreshCallBack != null)
			refreshCallBack.onRefreshChanged();
	}

	/**
	 * Invokes setOverScrollMode through reflection with 2, which keeps the call from binding on
	 * API levels below 9; any failure is only printed.
	 */
	public void disableWebViewOverScroll(WebView webView) {
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			try {// View.OVER_SCROLL_NEVER
				Method method = WebView.class.getMethod("setOverScrollMode", int.class);
				method.invoke(webView, 2);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public void openBookDetailsPage(String url) {
		if (!StringUtil.isEmpty(url)) {
			url = StringUtil.removeToken(url);
			web.loadUrl(url);
		}
	}

	public void setRefreshCallBack(RefreshCallBack callBack) {
		refreshCallBack = callBack;
	}

	public RefreshCallBack refreshCallBack;

	public interface RefreshCallBack {
		void onRefreshChanged();
	}

	/**
	 * Removes this view from its parent and destroys the web view; this view must be attached when
	 * called, and after it web is null, so calls that touch the web view cannot follow.
	 */
	public void destroy() {

		((ViewGroup) WapView.this.getParent()).removeView(WapView.this);
		WapView.this.removeAllViews();

		if (web != null) {
			((ViewGroup) web.getParent()).removeView(web);
			web.removeAllViews();
			web.destroy();
			web = null;
			wapChromeClient = null;
			wapClient = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SCROLL_REFRESH:
			mRefreshTime++;
			if (mRefreshTime <= 4) {
				mHandler.sendEmptyMessageDelayed(SCROLL_REFRESH, 1000);
			} else {
				hideRefreshLayout();
			}
			break;
		}
		// Returning false lets the handler's own handleMessage also see the message.
		return false;
	}

	/**
	 * Callable from page callbacks; the posted runnable stops the spinner, cancels pending timeout
	 * ticks and resets the counter so the next refresh starts from 1.
	 */
	private void hideRefreshLayout() {

		if (mProgressWheel.getVisibility() == View.VISIBLE) {
			mProgressWheel.setVisibility(View.GONE);
		}

		mRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mRefreshLayout.setRefreshing(false);
				mHandler.removeMessages(SCROLL_REFRESH);
				mRefreshTime = 1;
			}
		});

	}

	/**
	 * Turns pull-to-refresh gestures on or off.
	 */
	public void setDragRefresh(boolean isDrag){
		mRefreshLayout.setEnabled(isDrag);
	}

	/**
	 * Below API 16 the setter is looked up by reflection; if it is absent, the exception is
	 * printed and the default stays.
	 */
	private void setOverFieldSetting(WebView webView){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}else{
			try {
				Method m = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if (m != null) {
					m.invoke(webView.getSettings(), false);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
