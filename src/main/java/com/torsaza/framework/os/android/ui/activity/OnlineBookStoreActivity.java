/*
 * Hosts a web view for online book-store and user-account pages, started through open() with a URL
 * plus optional JS and tips. open() passes these as extras, and onSaveInstanceState saves them
 * under the same keys that parseInputParam restores. initContentView builds the WapView unless the
 * intent is judged to come from "my app", and exposes a JavaScript bridge named "tkr" whose
 * callbacks open book pages, start payment, or call back into the page through javascript: URLs.
 * The back key, the back button and a swipe gesture each step back through web history, or else
 * close the activity. Other pieces work around the page's URL: the result code is chosen from URL
 * substrings, and recharge and sign-in pages listen for broadcasts that close them or claim a
 * share gift. A main-looper Handler turns updateView callbacks into rebuilds of the caption panel.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IOnlineViewerCallback;
import com.torsaza.framework.model.file.format.online.OnlineBookPageManager;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.share.ShareGift;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BackGestureFrameLayout;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ImageUtil;
import com.torsaza.framework.os.android.util.PhotoAlbumObserver;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public final class OnlineBookStoreActivity extends BaseActivity implements Handler.Callback, View.OnClickListener,
		IOnlineViewerCallback {
	/**
	 * Keys used both as launch-intent extras by open() and as saved-state entries by
	 * onSaveInstanceState and parseInputParam.
	 */
	protected static final String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";
	protected static final String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";
	protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";

	/**
	 * Returned by getResultCode ahead of any URL check whenever
	 * ChargeCenter.firstReadOnlineBookCount is above zero.
	 */
	public static final int READ_BOOK_RESULT = 2000;
	/**
	 * Page ids from BroadcastReceiverWapId; any of these four makes setWapView register the
	 * broadcast receiver.
	 */
	private static final int RECHARE_WAP_CHANNAL = 201;
	private static final int RECHARGE_WAP_BANK = 203;
	private static final int RECHARGE_WAP_MONEY = 202;
	private static final int USER_SIGN_PAGE = 204;
	/**
	 * Result codes picked by getResultCode from URL substrings; UserAccountInfo also matches
	 * incoming child results against changeUserCode, editeUserInfoCode, buyVipCode and
	 * rechargeCode.
	 */
	public static final int buyVipCode = 1002;
	public static final int changeUserCode = 1000;
	public static final int editeUserInfoCode = 1001;
	/**
	 * Used both as this page's result code for the five-star page and as a child result code
	 * checked in onActivityResult.
	 */
	private static final int fiveStarPraise = 1006;
	public static final int rechargeCode = 1003;

	public static final int userAccountInfoCode = 1004;
	public static final int userStoreSeting = 1005;
	private String bookId;
	String js;
	private JSCatch jsCatch;
	private LinearLayout layout;
	public OnlineResourceItem mOnlinResItem;
	/**
	 * Built once by setRightPanel and reused by every setRightLayout call, so setRightPanel has to
	 * run before the handler delivers any message.
	 */
	private FrameLayout.LayoutParams params;

	String tips;

	WapView wap;

	String website;
	/**
	 * Created in initContentView on the main looper with this activity as callback, so messages
	 * sent by updateView reach handleMessage on the UI thread.
	 */
	Handler handler = null;
	/**
	 * Set when the start URL contains NBSConstant.OP_ACTIVITY; onBackward then closes instead of
	 * stepping back in history.
	 */
	boolean isVipPage = false;

	/**
	 * Non-null only between onReceiverRegister and one of rechargeUnregister, finish or onDestroy,
	 * each of which nulls it so the receiver is never unregistered twice.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	protected void parseInputParam(Bundle savedInstanceState) {

		// Runs only when not launched from "my app" and a bundle is given; an absent JS or tips
		// key resets the field to null instead of keeping an older value.
		if (!isFromMyApp) {
			if (savedInstanceState != null) {
				website = savedInstanceState.getString(INPUT_PARAM_WAP_URL);
				if (savedInstanceState.containsKey(INPUT_PARAM_WAP_JS)) {
					this.js = savedInstanceState.getString(INPUT_PARAM_WAP_JS);
				} else {
					this.js = null;
				}
				if (savedInstanceState.containsKey(INPUT_PARAM_WAP_TIPS)) {
					this.tips = savedInstanceState.getString(INPUT_PARAM_WAP_TIPS);
				} else {
					this.tips = null;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the EventBus registration made at the end of initContentView.
		EventBus.getDefault().unregister(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// Sessions opened from "my app" log the user out when the activity is destroyed.
		if (isFromMyApp) {
			ApplicationInfo.nbsApi.getLoginUserInfo().logout();
		}
	}

	/**
	 * Returns true only once the activity has been started for a result: an empty URL returns
	 * false, and no network shows a centered toast and returns false. A context that is not an
	 * Activity fails the cast, which is caught and also gives false.
	 */
	public static boolean open(Context context, String newWebsite, String newJs, String newTips, int requestCode) {
		try {
			if (StringUtil.isEmpty(newWebsite)) {
				return false;
			}
			// The token is stripped before the URL is logged or passed on.
			String website = StringUtil.removeToken(newWebsite);

			System.out.println("在线书库打开的Url:" + website);
			if (AndroidHardware.networkIsAvailable(context)) {
				Intent intent = new Intent(context, OnlineBookStoreActivity.class);
				if (intent != null) {
					intent.putExtra(INPUT_PARAM_WAP_URL, website);// wap地址
					if (!StringUtil.isEmpty(newJs)) {
						intent.putExtra(INPUT_PARAM_WAP_JS, newJs);// js url
					}
					if (!StringUtil.isEmpty(newTips)) {
						intent.putExtra(INPUT_PARAM_WAP_TIPS, newTips);
					}
					((Activity) context).startActivityForResult(intent, requestCode);
					return true;
				}
			} else {

				Toast toast = Toast2.makeText(context, R.string.tips_network_unavailable, Toast.LENGTH_SHORT);
				// Centers the toast's message text inside its view.
				TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
				tv.setGravity(Gravity.CENTER);
				toast.show();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(INPUT_PARAM_WAP_URL, this.website);
		// Empty JS or tips are not saved, so parseInputParam restores them as null.
		if (!StringUtil.isEmpty(js)) {
			outState.putString(INPUT_PARAM_WAP_JS, js);
		}
		if (!StringUtil.isEmpty(tips)) {
			outState.putString(INPUT_PARAM_WAP_TIPS, tips);
		}

	}

	@TargetApi(3)
	@Override
	protected void initContentView(Bundle savedInstanceState) {
		// Created first so that updateView callbacks triggered by initUrl below already find a
		// handler; updateView drops messages while it is null.
		handler = new Handler(getMainLooper(), this);
		super.initContentView(savedInstanceState);

		// This decides whether a web view is built below and whether onDestroy logs the user out.
		isFromMyApp = OnlineBookPageManager.getInstance().judgeMyApp(this, getIntent());

		OnlineBookPageManager.getInstance().initUrl(this, this.website,this,true,true,0);

		// Any failure while building or posting this notification is swallowed so it cannot stop
		// the page from opening.
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setLargeIcon(null);
			Notification notification = builder.build();
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notification != null && manager != null) {
				manager.notify(0x7a, notification);
			}
		} catch (Exception e) {

		}

		// When launched from "my app", wap is never created and stays null.
		if (!isFromMyApp) {
			setWapView();
		}

		setRightPanel();
		// Steps back through web history together with the page manager while history exists;
		// otherwise the activity closes.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wap != null && wap.getWebView().canGoBack()) {
					popBookPage();
				} else {
					close();
				}
			}
		});
		// Subscribes refreshActivityPage; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	/**
	 * Clears the panel each time; with downloadManager true it adds one "download manager" label
	 * that routes through onMenuCmd, otherwise the panel stays empty.
	 */
	private void setRightLayout(boolean downloadManager) {
		// 更新信息
		layout.removeAllViews();
		if (downloadManager) {// 页面有可下载的书时显示下载管理
			TextView manager = new TextView(this);
			manager.setText(R.string.download_manager);
			manager.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuCmd(R.string.download_manager);
				}
			});
			layout.addView(manager);
		}
		super.setCaptionPanelView(layout, params);
	}

	private void setRightPanel() {
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Steps run in a fixed order: view, bridge, listener, gesture container, then page load. The
	 * "tkr" interface is therefore attached before openWAP loads the first page.
	 */
	private void setWapView() {
		wap = new WapView(this);
		wap.enableTitle(true);
		jsCatch = new JSCatch(this) {
			@JavascriptInterface
			public void OpenUrl(final String url) {
				// Bridge methods are called off the UI thread, so opening the details page is
				// posted to the UI thread, while initUrl runs directly on the bridge thread with
				// the current scroll offset.
				OnlineBookStoreActivity.this.runOnUiThread(new Runnable() {

					public void run() {

						wap.openBookDetailsPage(url);
					}
				});
				OnlineBookPageManager.getInstance().initUrl(OnlineBookStoreActivity.this, url, OnlineBookStoreActivity.this, false, true, wap.getWebView().getScrollY());
			}

			@JavascriptInterface
			public void OnAppPay(String type, String url) {
				Log.d("OnAppPay", "OnAppPay is called. type is == " + type + "__  url === " + url);
				// Type "1" opens the URL in an external browser; type "2" opens WebPayActivity
				// with the type and URL; any other type does nothing.
				if ("1".equals(type)) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing the component leaves the intent to be resolved by its action and
					// category alone.
					it.setComponent(null);
					OnlineBookStoreActivity.this.startActivity(it);
				} else if ("2".equals(type)) {
					Intent it = new Intent(OnlineBookStoreActivity.this, WebPayActivity.class);
					it.putExtra("type", type);
					it.putExtra("url", url);
					OnlineBookStoreActivity.this.startActivity(it);// 到达支付页面
				}
			}

		};
		jsCatch.setTitleChangetCallback(this);
		// Each listener method pushes its result back into the page by loading a javascript: URL;
		// for example setVip(true) loads "javascript:VipInfo(1)".
		jsCatch.setWapListener(new WapListener() {

			public void refreshWap() {
				wap.getWebView().reload();
			}

			public void closeWap() {
				finish();
			}

			public void closeBind(int resulte) {
				wap.getWebView().loadUrl("javascript:CloseBind(" + resulte + ")");
				
			}

			public void wapInput(String jsOn) {// 输入至html页面

				// jsOn is pasted unquoted into the call, so it must already be a valid JavaScript
				// expression such as a JSON literal.
				wap.getWebView().loadUrl("javascript:Direct(" + jsOn + ")");
			}

			public void onDlg(String func, int argv) {
				wap.getWebView().loadUrl("javascript:" + func + "(" + argv + ")");
			}

			public void setVip(boolean isVip) {
				int is = isVip ? 1 : 0;
				wap.getWebView().loadUrl("javascript:VipInfo(" + is + ")");
			}
		});
		wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
		wap.setUserAgent("com.torsaza.framework");
		initWebViewController();
		// Every link the page follows is reopened through openWAP without JS or tips; the error
		// and page-start/finish callbacks do nothing.
		wap.setOpenMode(0, new WapView.UrlLoadingCallback() {

			public void shouldOverrideUrlLoading(WebView view, String url) {

				wap.openWAP(url, null, null);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}

			public void onPageStarted(WebView view, String url) {

			}

			public void onPageFinished(WebView view, String url) {

			}
		});

		// With no URL, nothing is loaded and no receiver is registered.
		if (website != null) {
			// Only its side effect matters: pull-to-refresh is turned off on the edit-info and
			// label pages. The returned value is ignored.
			jugeDragRefreshPage(website);
			wap.setHome(website, this.js, this.tips);

			wap.openWAP(this.website, js, tips);

			if (website != null && website.indexOf(NBSConstant.OP_ACTIVITY) > -1) {
				isVipPage = true;
			}
			// For example a URL containing "/User/PayMoney" maps to RECHARGE_WAP_MONEY and
			// registers the receiver, while a plain store URL maps to 0 and registers none.
			switch (BroadcastReceiverWapId(website)) {
			case RECHARE_WAP_CHANNAL:
			case RECHARGE_WAP_MONEY:
			case RECHARGE_WAP_BANK:
			case USER_SIGN_PAGE:
				onReceiverRegister();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads website, so it works only after the URL is known. Back swipes are disabled on
	 * "/User/Label" pages through jugeDragBlack.
	 */
	private void initWebViewController() {

		BackGestureFrameLayout frameLayout = new BackGestureFrameLayout(this);
		frameLayout.setEnableBackGesture(jugeDragBlack(website));
		frameLayout.setBackGeastureListener(new BackGestureFrameLayout.OnBackGestureListener() {

			// Unlike the back button, a swipe with no history left calls finish rather than close.
			public void OnBack() {
				if (wap.getWebView().canGoBack()) {
					popBookPage();
				} else {
					finish();
				}
			}
		});
		frameLayout.addView(wap,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(frameLayout);
	}

	@Override
	public void onClick(final View v) {

		// Clicks are ignored unless isControllerShown is true; accepted ones run onMenuCmd with
		// the view id after 300 ms.
		if (!isControllerShown) {
			return;
		}
		if (ValueUtil.isEmpty(handler))
			return;
		handler.postDelayed(new Runnable() {

			public void run() {
				onMenuCmd(v.getId());
			}
		}, 300);

	}

	/**
	 * Menu ids are string resource ids. Backward, forward and home map to WapView commands 1, 2
	 * and 3.
	 */
	private void onMenuCmd(int menuId) {

		if (menuId == R.string.common_web_backward) {
			wap.onCmd(1);
		} else if (menuId == R.string.common_web_forward) {
			wap.onCmd(2);
		} else if (menuId == R.string.common_web_refresh) {
			wap.getWebView().reload();
		} else if (menuId == R.string.common_web_home) {
			wap.onCmd(3);
		} else if (menuId == R.string.common_back) {
			finish();
		} else if (menuId == R.string.menu_fast_recharge) {// 快速充值按钮
			// Recharge and user center open another instance of this activity for a result; its
			// result code later lands in the default branch of onActivityResult.
			open(this, ApplicationInfo.nbsApi.getPayWay(this), null, null, R.string.recent_page_book_store);
		} else if (menuId == R.string.common_web_user_center) {
			open(this, ApplicationInfo.nbsApi.getUserUrl(this), null, null, R.string.recent_page_book_store);
		} else if (menuId == R.string.download_manager) {
			Intent i = new Intent(this, DownloadActivity.class);
			if (i != null) {
				startActivity(i);
			}

		} else if (menuId == R.string.common_web_tel) {
			Dialog dlg = UIFactory.createCustomServiceDlg(this);
			if (dlg != null) {
				dlg.show();
			}
		}

	}

	@Override
	protected void onBackward() {
		// Steps back through onCmd(1) without popping the page manager, unlike the back key and
		// back button.
		if (isVipPage || !wap.getWebView().canGoBack()) {
			close();
		} else {
			wap.onCmd(1);
		}
	}

	@Override
	protected int setResult(Bundle outState) {
		return getResultCode();
	}

	private int getResultCode() {
		int result = 0;
		// This check comes first and also clears isFirstReadOnlineBook, so a pending online-book
		// read overrides every URL-based code.
		if (ChargeCenter.firstReadOnlineBookCount > 0) {// 判断是否是从充值页面返回到阅读页面
			ChargeCenter.isFirstReadOnlineBook = false;
			return READ_BOOK_RESULT;
		}
		if (StringUtil.isEmpty(this.website)) {
			return result;
		}
		// First matching substring wins; for example ".../User/VIP/..." yields 1002. The account
		// page yields 1004 only after UserAccountInfo set isNeedNotify, and the five-star page
		// yields 1006 only after an upload finished.
		if (website.indexOf("/User/EditUserInfo") > -1) {
			result = editeUserInfoCode;
		} else if (website.indexOf("/User/VIP") > -1) {
			result = buyVipCode;
		} else if (website.indexOf("/User/Payway") > -1) {
			result = rechargeCode;
		} else if (website.indexOf("/User/UserAccountInfo") > -1) {
			if (isNeedNotify) {
				result = userAccountInfoCode;
			}
		} else if (website.indexOf("/User/Label") > -1) {// 书架设置
			result = userStoreSeting;
		} else if (praiseIsOk && website.indexOf("static/fivestar.html") > -1) {// 完美评论照片已上传
			result = fiveStarPraise;
		}
		return result;
	}

	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// The account page reloads once when AppManager asks for it, and the flag is then cleared
		// so later resumes do not reload again.
		if (!StringUtil.isEmpty(website) && website.contains("/User/UserAccountInfo")) {
			if (AppManager.getInstance().isNeedReloadUserAcount) {
				if (wap != null) {
					wap.getWebView().reload();
				}
				AppManager.getInstance().isNeedReloadUserAcount = false;
			}
		}

		// Night mode uses brightness 15. Otherwise a manual system brightness is scaled by 100
		// (0.6 gives 60), and automatic brightness passes -1.
		if (ApplicationInfo.getDayOrNeightMode()) {
			AndroidHardware.setActivityBrightness(this, 15);
		} else {
			// 应用亮度回复阅读页
			if (!AndroidHardware.isAutoBrightness(this)) {
				float cur = AndroidHardware.getSystemBrightness(this);
				int brightness = (int) (cur * 100);
				AndroidHardware.setActivityBrightness(this, brightness);
			} else {
				// 采用自动亮度
				AndroidHardware.setActivityBrightness(this, -1);
			}
		}
	}

	public void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);

	}

	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request 8601 waits 3.5 s behind a wait dialog before reading the newest album photo.
		// select_image (8602) is the image picker. Other requests come from child pages and are
		// dispatched by this page's URL.
		switch (requestCode) {
		case 102:
			AndroidHardware.setActivityOrientation(this, 2);
			break;
		case 111:// 书页的目录(ChargeCenter.openBookVolume)选中的章节
			if (resultCode == RESULT_OK) {
				new ChargeCenter(this).VolumeRead(data.getStringExtra(ChapterAcitvity.INPUT_PARAM_BOOK));
			}
			break;
		case 8601:
			final WaitDialog dialog = new WaitDialog(this, true);
			dialog.show();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.hide();
					fiveStarPraise();
				}
			}, 3500);
			break;
		case select_image:
			changeSnapImage(resultCode, data);
			break;
		default:
			// This check carries a trailing slash, unlike the "/User/UserAccountInfo" checks in
			// getResultCode and onResume.
			if (website != null && website.indexOf("/User/UserAccountInfo/") > -1) {
				UserAccountInfo(resultCode);
			} else if (website != null && website.indexOf("/User/Lottery") > -1) {
				wap.getWebView().reload();
			} else if (resultCode == fiveStarPraise && website != null && website.indexOf("User/Signin") > -1) {// 首次上传完完美评论的照片
				wap.getWebView().reload();
			}
			break;
		}

	}

	/**
	 * Takes the newest album photo; a non-empty path goes to the confirm dialog, otherwise the "no
	 * image" dialog is shown.
	 */
	private void fiveStarPraise() {
		String path;
		try {
			path = new PhotoAlbumObserver(this).getLastPhotoPath();
			if (!StringUtil.isEmpty(path)) {
				cofirmUploadImage(path);
			} else {
				noSnapImage();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes two queries. The first reads display name, size and MIME type for the picked Uri; the
	 * second looks up external images matching all three to get the file path from the DATA
	 * column. Cancellation, a null Uri, no match or any thrown exception or error leads to
	 * noSnapImage.
	 */
	@SuppressLint("NewApi")
	private void changeSnapImage(final int resultCode, Intent data) {
		String path = null;
		if (resultCode != Activity.RESULT_CANCELED) {
			try {
				Uri orignalUri = data.getData();
				if (orignalUri != null) {
					ContentResolver resolver = getContentResolver();
					Cursor cursor = resolver.query(orignalUri, null, null, null, null);
					if (cursor != null) {
						String document_name;
						String document_size;
						String document_type;
						try {
							int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
							int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
							int typeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
							cursor.moveToFirst();

							document_name = cursor.getString(nameIndex);
							document_size = cursor.getString(sizeIndex);
							document_type = cursor.getString(typeIndex);
						} finally {
							// The first cursor is closed before the variable is reused for the
							// second query.
							cursor.close();
						}
						String sql = MediaStore.Images.Media.DISPLAY_NAME + "=?" + " and "
								+ MediaStore.Images.Media.MIME_TYPE + "=?" + " and "
								+ MediaStore.Images.Media.SIZE + "=?";
						// String.valueOf turns a null column value into the text "null" rather
						// than a null argument.
						String[] selectionArgs = { String.valueOf(document_name), String.valueOf(document_type),
								String.valueOf(document_size) };
						String[] pojection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
						cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pojection, sql, selectionArgs, null);
						if (cursor != null) {
							if (cursor.moveToNext()) {
								path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							}
							cursor.close();
						}
					}

					if (!StringUtil.isEmpty(path)) {
						cofirmUploadImage(path);
					} else {
						noSnapImage();
					}
				} else {
					noSnapImage();
				}
			} catch (Error error) {
				noSnapImage();
			} catch (Exception e) {
				noSnapImage();
			}
		} else {
			noSnapImage();
		}
	}

	/**
	 * Shows the decoded photo in a dialog. "Reselect" reopens the picker with select_image, so its
	 * result returns to changeSnapImage; "confirm" uploads the photo.
	 */
	private void cofirmUploadImage(final String path) {
		Bitmap bitmap = ImageUtil.decodeNormalBitmapFromFile(this, path);

		// 重新选择
		DialogInterface.OnClickListener clickSelect = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FileList.showImageSelector(OnlineBookStoreActivity.this, select_image);
			}
		};

		// 确定
		DialogInterface.OnClickListener clickUpload = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				NBSApiCallback callback = new NBSApiCallback() {
					@Override
					public void onFinished(Object result) {
						// Set on every finished upload so getResultCode can report fiveStarPraise.
						// A null result just finishes; otherwise the "r" field of the first array
						// element is toasted, or an empty string if it is missing or parsing
						// fails.
						praiseIsOk = true;
						if (result == null) {
							finish();
						} else {
							String r = "";
							try {
								JSONArray arr = (JSONArray) result;
								if (arr != null && arr.length() > 0) {
									JSONObject obj = arr.getJSONObject(0);
									if (obj != null && obj.has("r")) {
										r = obj.getString("r");
									}
								}
							} catch (Exception e) {

							}
							ToastHelper.show(OnlineBookStoreActivity.this, r);
							finish();
						}
					}

					@Override
					public void onFailed(NBSError err) {
						ToastHelper.show(OnlineBookStoreActivity.this, err.errMsg);
					}
				};

				try {
					// The comment id is loaded from the "user_data" preferences when empty, before
					// the submit URL is built.
					if (StringUtil.isEmpty(ChargeCenter.perfect_comment_id)) {
						ChargeCenter.perfect_comment_id = StorageService.readPreferences(
								OnlineBookStoreActivity.this, "user_data", "perfect_comment_id", "");
					}
					String url = ApplicationInfo.nbsApi.submitFiveStarPraise(OnlineBookStoreActivity.this);
					// Decoded again within 480x800 for the upload, separately from the preview
					// bitmap.
					Bitmap bitmap = ImageUtil.decodeBitmapFromFile(path, 480, 800);
					// 上传图片
					ImageUtil.uploadImage(OnlineBookStoreActivity.this, bitmap, url, callback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		UIFactory.perfectCommentDlg(this, 0, bitmap, R.string.perfect_comment_ok,
				R.string.perfect_comment_cancel, clickUpload, clickSelect);
	}

	/**
	 * Same dialog with no image, offering cancel or reselect.
	 */
	private void noSnapImage() {
		// 重新选择
		DialogInterface.OnClickListener clickSelect = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FileList.showImageSelector(OnlineBookStoreActivity.this, select_image);
			}
		};
		// 取消
		DialogInterface.OnClickListener No = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		// 重选,取消
		UIFactory.perfectCommentDlg(OnlineBookStoreActivity.this, R.string.perfect_comment_txt2, null,
				R.string.cancel, R.string.perfect_comment_cancel2, No, clickSelect);
	}

	/**
	 * Every handled code sets isNeedNotify so getResultCode later returns userAccountInfoCode. A
	 * user change clears history, marks BookStorePage entries 0 to 3 as empty with no error shown,
	 * and finishes. The other three codes reload the page. Unlisted codes are ignored.
	 */
	private void UserAccountInfo(int resultCode) {
		switch (resultCode) {
		case changeUserCode:
			isNeedNotify = true;
			wap.ClearHistory();
			Arrays.fill(BookStorePage.wapViewIsEmpty, 0, 4, true);
			Arrays.fill(BookStorePage.wapErrorIsShow, 0, 4, false);
			finish();

			break;
		case editeUserInfoCode:
			isNeedNotify = true;
			wap.getWebView().reload();

			break;
		case buyVipCode:
			isNeedNotify = true;
			wap.getWebView().reload();

			break;
		case rechargeCode:
			isNeedNotify = true;
			wap.getWebView().reload();

			break;
		}
	}

	private boolean jugeDragRefreshPage(String site) {// 下拉刷新界面设置

		if (wap != null && !StringUtil.isEmpty(site)) {

			if (site.indexOf("/User/EditUserInfo") > -1 || site.indexOf("/User/Label") > -1) {

				wap.setDragRefresh(false);
			}

		}
		// Always returns false.
		return false;
	}

	private boolean jugeDragBlack(String site) {
		// True for an empty URL or any URL without "/User/Label".
		return StringUtil.isEmpty(site) || site.indexOf("/User/Label") <= -1;
	}

	@Override
	public void finish() {
		// Drops the receiver, pending delayed runnables (the 8601 wait and the click delays) and
		// the page listener; failures are swallowed so super.finish still runs.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}

			handler.removeCallbacksAndMessages(null);
			jsCatch.setWapListener(null);
		} catch (Exception e) {

		} catch (Error error) {

		}
		super.finish();
	}

	/**
	 * Request code for the image picker, matched by a case label in onActivityResult.
	 */
	private final int select_image = 8602;
	boolean isControllerShown = false;
	private boolean isNeedNotify = false;
	private boolean praiseIsOk = false;

	/**
	 * Checks in a fixed order: Payway, PayMoney, Bank, Signin. The first match wins, and 0 means
	 * none of them.
	 */
	private int BroadcastReceiverWapId(String weiSite) {
		if (!StringUtil.isEmpty(weiSite)) {
			if (weiSite.indexOf("/User/Payway") > -1) {
				return RECHARE_WAP_CHANNAL;
			}
			if (weiSite.indexOf("/User/PayMoney") > -1) {
				return RECHARGE_WAP_MONEY;
			}
			if (weiSite.indexOf("/User/Bank") > -1) {// 银行卡充值页面
				return RECHARGE_WAP_BANK;
			}
			if (weiSite.indexOf("/User/Signin") > -1) {
				return USER_SIGN_PAGE;
			}
		}

		return 0;
	}

	/**
	 * Registers the receiver at most once. "com.torsaza.recharge" unregisters it and finishes the
	 * activity, while "com.torsaza.sign.share" claims the share gift for ShareGift.bid.
	 */
	private void onReceiverRegister() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent received) {
					if (received != null && received.getAction().equals("com.torsaza.recharge")) {
						rechargeUnregister();
					} else if (received != null && received.getAction().equals("com.torsaza.sign.share")) {
						NBSApiCallback callback = new NBSApiCallback() {
							@Override
							public void onFinished(Object result) {
								// The result is cast to a String. The shared gift state is
								// cleared, then the page and toast are updated through the main
								// handler.
								final String msg = (String) result;
								ShareGift.bid = null;
								ShareGift.canGetGift = false;
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The message is placed inside single quotes in the
										// JavaScript call.
										wap.getWebView().loadUrl("javascript:refreshShare('" + msg + "')");
										ToastHelper.show(OnlineBookStoreActivity.this, msg);
									}
								});
							}

							@Override
							public void onFailed(final NBSError err) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToastHelper.show(OnlineBookStoreActivity.this, err.errMsg);
									}
								});
							}
						};

						WaitDialog dialog = new WaitDialog(OnlineBookStoreActivity.this, true);
						ApplicationInfo.nbsApi.onShareGift(OnlineBookStoreActivity.this, ShareGift.bid, callback, dialog);
					}
				}
			};

			IntentFilter intent = new IntentFilter();
			intent.addAction("com.torsaza.recharge");
			intent.addAction("com.torsaza.sign.share");
			intent.addAction("com.torsaza.activity.share");
			registerReceiver(receiver, intent);
		}
	}

	/**
	 * Only acts while registered, so a repeated recharge broadcast does not call finish twice.
	 */
	private void rechargeUnregister() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
			finish();
		}
	}

	/**
	 * Makes a registered recharge or sign-in page close itself through rechargeUnregister.
	 */
	public static void sendCloseRechargeWap(Context _context) {
		if (_context != null) {
			Intent intent = new Intent("com.torsaza.recharge");
			_context.sendBroadcast(intent);
		}
	}

	/**
	 * Triggers the share-gift claim on a registered sign-in page.
	 */
	public static void onShareNotifySignPage(Context _context) {
		if (_context != null) {
			Intent intent = new Intent("com.torsaza.sign.share");
			_context.sendBroadcast(intent);
		}
	}

	/**
	 * Read by parseInputParam before initContentView assigns it from the intent.
	 */
	private boolean isFromMyApp = false;

	private Stack<String> bookStack = new Stack<String>();

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With history and no end-page flag, steps back and sets the current book's view
			// status to 3; otherwise empties the page manager and closes. The back key is always
			// consumed.
			if (wap != null && wap.getWebView().canGoBack() && !ApplicationInfo.EndPageFlag) {
				popBookPage();
				BookInfoManager.getInstance().setViewStatus(BookInfoManager.getInstance().getCurrentBookInfo(), 3);
			} else {
				OnlineBookPageManager.getInstance().popAll();
				close();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Pops the web history and the page manager together so both stay in step.
	 */
	private void popBookPage() {
		wap.getWebView().goBack();
		OnlineBookPageManager.getInstance().popBookPage(this, this);
	};

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj is the Boolean set by updateView; msg.what is ignored.
		setRightLayout((Boolean) msg.obj);
		return false;
	}

	@Override
	public void updateView(int update, boolean hasDownLoadTask) {
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = update;
			msg.obj = hasDownLoadTask;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Runs on the main thread for events tagged "refreshActivityPage"; only tagInt 1 reloads the
	 * page.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "refreshActivityPage")
	public void refreshActivityPage(BaseEventNew event) {

		if (event != null && event.tagInt == 1) {

			wap.getWebView().reload();
		}

	}
}
