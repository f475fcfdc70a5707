/*
 * Hosts a payment web page in a WapView inside a back-gesture frame and exposes a JavaScript
 * bridge named "tkr" whose callbacks reload the page, close the activity or call named page
 * functions. When both tpcid and pscid are present, it first asks the server for a list of
 * URL-pattern/script pairs for the logged-in user. Once that list arrives non-empty, it opens the
 * start page, and each finished page load runs the first script whose pattern matches the URL.
 * Without both ids, the page opens at once. Every path ends in hideWaitingDlg, which dismisses the
 * dialog and shows the web view after a short delay.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.recharge.api.Order;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BackGestureFrameLayout;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web page for direct payment. When a tpcid and pscid are given, scripts are
 * fetched from the server and run on pages whose URL matches their pattern.
 */
public final class DirectPayActivity extends BaseActivity implements View.OnClickListener, Animator.AnimatorListener {

	/**
	 * Bundle keys shared by open, parseInputParam and onSaveInstanceState; the two ids are only
	 * written when non-empty, so a missing key means no script lookup.
	 */
	protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
	protected static final String INPUT_PARAM_WAP_TPCID = "IP_WAP_TPCID";
	protected static final String INPUT_PARAM_WAP_PSCID = "IP_WAP_PSCID";

	public static final int PAY_CENTER = 10000;
	/**
	 * Evaluates to 10001, one above PAY_CENTER.
	 */
	public static final int CONFIRM_CODE_YEEPAY = PAY_CENTER + 1;

	/**
	 * Result codes chosen by setResult, which returns 0 when neither applies.
	 */
	public static final int EDIT_USER_INFO = 101;
	public static final int READ_BOOK_RESULT = 100;	
	WapView 		wap;
	private ProgressDialog 	msgDlg;
	Handler			handler	= new Handler();
	/**
	 * While false, clicks on the back, forward and refresh buttons are ignored, and onAnimationEnd
	 * hides those buttons.
	 */
	boolean isControllerShown = false;

	private View 	btnBack;
	private View 	btnForward;
	private View 	btnRefresh;
	private boolean mFirstPageFinished;
	/**
	 * Filled by the pullApiScript callback and read in order by exeJs, so list position sets
	 * priority: the first matching entry wins.
	 */
	public List<PatternScript> slist = new ArrayList<PatternScript>();
	String js;                  
	String website;
	String tips;
	private String	mTpcid;	

	private String	mPscid;

	protected boolean mThreadFinish;

	/**
	 * Pairs a case-insensitive URL regex with a script string that is loaded into the web view.
	 */
	private class PatternScript {
		public String urlPatter;

		public String contentScript;

		private Pattern pt;

		public PatternScript(String urlPatter, String contentScript) {
			this.urlPatter = urlPatter;
			this.contentScript = contentScript;
			// Compiled once per entry so each page load only runs a matcher.
			pt = Pattern.compile(urlPatter, Pattern.CASE_INSENSITIVE);
		}

		public void execJs(WebView wv) {
			// The script goes through loadUrl, so it must be a URL the WebView accepts, such as a
			// javascript: URL; clearing history afterwards means onBackward finds no earlier page
			// and closes.
			wv.loadUrl(contentScript);
			wv.clearHistory();
		}

		public boolean checkUrl(String url) {
			return pt.matcher(url).find();
		}

	}

	@Override
	protected void parseInputParam(Bundle bundle) {
		// A null bundle leaves website null, so initContentView opens no page.
		if (bundle != null) {
			website = bundle.getString(INPUT_PARAM_WAP_URL);
			if (bundle.containsKey(INPUT_PARAM_WAP_TPCID)) {
				mTpcid = bundle.getString(INPUT_PARAM_WAP_TPCID);
			}
			if (bundle.containsKey(INPUT_PARAM_WAP_PSCID)) {
				mPscid = bundle.getString(INPUT_PARAM_WAP_PSCID);
			}
		}
	}

	/**
	 * Returns false for an empty website, for no network, or when any Exception or Error is
	 * thrown; it returns true once the activity is started, with the token stripped from the URL.
	 */
	public static boolean open(Activity activity, String website, String tpcid, String pscid, int requestCode) {
		try {
			if (StringUtil.isEmpty(website))
				return false;

			final String url = StringUtil.removeToken(website);
			if (!AndroidHardware.networkIsAvailable(activity)) {
				Toast toast = Toast2.makeText(activity, R.string.tips_network_unavailable, Toast.LENGTH_SHORT);
				// Looks up the toast's standard message view to centre its text.
				TextView msgView = (TextView) toast.getView().findViewById(android.R.id.message);
				msgView.setGravity(Gravity.CENTER);
				toast.show();
				return false;
			}
			Intent intent = new Intent(activity, DirectPayActivity.class);
			if (intent != null) {
				intent.putExtra(INPUT_PARAM_WAP_URL, url);
				if (!StringUtil.isEmpty(tpcid)) {
					intent.putExtra(INPUT_PARAM_WAP_TPCID, tpcid);
				}
				if (!StringUtil.isEmpty(pscid)) {
					intent.putExtra(INPUT_PARAM_WAP_PSCID, pscid);
				}
				activity.startActivityForResult(intent, requestCode);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the same keys lets a recreated activity repeat the same script lookup.
		outState.putString(INPUT_PARAM_WAP_URL, website);
		if (!StringUtil.isEmpty(mTpcid)) {
			outState.putString(INPUT_PARAM_WAP_TPCID, mTpcid);
		}
		if (!StringUtil.isEmpty(mPscid)) {
			outState.putString(INPUT_PARAM_WAP_PSCID, mPscid);
		}
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		super.initContentView(savedInstanceState);
		wap = new WapView(this);
		wap.setNewWindowType(1);
		wap.enableTitle(true);
		// Bridge object: OpenUrl opens the link in this same WapView, and successRun only logs the
		// code.
		jsCatch = new JSCatch(this) {
			@Override
			@JavascriptInterface
			public void OpenUrl(final String url) {
				wap.openUrl(url);
			}

			@Override
			public void successRun(int code) {
				Log.e("successRun", "" + code);
			}
		};
		// Maps bridge events to page calls: closeBind(2) runs javascript:CloseBind(2),
		// setVip(true) runs VipInfo(1), and onDlg("ShowDlg", 1) runs javascript:ShowDlg(1), so
		// title is used as the function name.
		jsCatch.setWapListener(new WapListener() {

			@Override
			public void refreshWap() {
				wap.getWebView().reload();
			}

			@Override
			public void closeWap() {
				finish();
			}

			@Override
			public void closeBind(int iResult) {
				wap.getWebView().loadUrl("javascript:CloseBind(" + iResult + ")");
			}

			@Override
			public void wapInput(String data) {
				wap.getWebView().loadUrl("javascript:Direct(" + data + ")");
			}

			@Override
			public void setVip(boolean result) {
				int iResult = result ? 1 : 0;
				wap.getWebView().loadUrl("javascript:VipInfo(" + iResult + ")");
			}

			@Override
			public void onDlg(String title, int isDownload) {
				wap.getWebView().loadUrl("javascript:" + title + "(" + isDownload + ")");
			}
		});
		// Page scripts reach the bridge as window.tkr; it is added here, before any page is
		// opened.
		wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
		wap.setUserAgent("com.torsaza.framework");		
		initWebViewController();
		wap.setOpenMode(2, new WapView.UrlLoadingCallback() {
			@Override
			public void shouldOverrideUrlLoading(WebView view, String url) {
				// Link clicks are routed back through openWAP instead of default WebView loading.
				wap.openWAP(url, null, null);
			}

			@Override
			public void onPageStarted(final WebView web, final String url) {		
			}

			@Override
			public void onPageFinished(final WebView web, final String url) {
				// Guarded because the navigation buttons may be null.
				if (btnBack != null && btnForward != null) {
					btnBack.setEnabled(web.canGoBack());
					btnForward.setEnabled(web.canGoForward());
				}

				// In script mode, pages only load after pullApiScript found scripts, and exeJs
				// then dismisses the dialog; in plain mode, the dialog is dismissed directly.
				if ((!StringUtil.isEmpty(mTpcid) && !StringUtil.isEmpty(mPscid))){
					if (slist.size() > 0 ) {
						exeJs(web, url);
					}
				} else {
					hideWaitingDlg();
				}
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode,
					final String description, final String failingUrl) {
				hideWaitingDlg();
			}
		});
		// Script mode defers opening the page until the server list arrives; if the user is not
		// logged in, pullApiScript does nothing and no page is opened.
		if (!StringUtil.isEmpty(mTpcid) && !StringUtil.isEmpty(mPscid)) {
			pullApiScript(mTpcid, mPscid);
		} else {
			if (website != null) {
				wap.setHome(website, js, tips);
				wap.openWAP(website, js, tips);
			}
		}
	}
	protected void exeJs(final WebView web, final String url) {
		// Lowercased before matching, although the patterns are already case-insensitive.
		String curUrl = url.toLowerCase();
		for (int index = 0; index < slist.size(); index++) {
			PatternScript p = slist.get(index);
			if (p.checkUrl(curUrl)) {
				p.execJs(web);
				break;
			}
		}
		// The dialog is hidden whether or not any pattern matched.
		hideWaitingDlg();
	}

	private JSCatch	jsCatch;

	void hideWaitingDlg() {
		// View.postDelayed runs this on the UI thread after 80 ms, even when it is called from a
		// network callback.
		wap.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (msgDlg != null) {
					msgDlg.dismiss();
				}
				// In script mode, history is cleared so that going back leaves the activity
				// instead of returning into scripted pages.
				if (!StringUtil.isEmpty(mPscid) && !StringUtil.isEmpty(mTpcid)) {
					wap.getWebView().clearHistory();
				}
				wap.setVisibility(View.VISIBLE);
				wap.getWebView().setVisibility(View.VISIBLE);
				wap.getWebView().requestFocus(View.FOCUS_DOWN);
			}
		}, 80);
	}

	private void pullApiScript(String tpcid, String pscid) {
		if (ApplicationInfo.nbsApi.isLogin()) {
			new Order(this).pullScripts(ApplicationInfo.nbsApi.getToken(), tpcid, pscid, 
					new NBSApiCallback() {
				@Override
				public void onFinished(Object s) {
					try {
						// Expects a JSONArray whose elements each carry "pu" (the pattern) and
						// "sc" (the script); any earlier list is replaced.
						JSONArray list = (JSONArray) s;
						if (list != null) {
							synchronized (slist) {
								slist.clear();
								for (int i = 0; i < list.length(); i++) {
									final String pu = ((JSONObject) list.get(i)).getString("pu");
									final String sc = ((JSONObject) list.get(i)).getString("sc");
									slist.add(new PatternScript(pu, sc));	
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Set after parsing, whether or not parsing succeeded.
					mThreadFinish = true;
					// With no scripts, nothing is opened and only the dialog is hidden.
					if (slist.size() == 0) {
						hideWaitingDlg();
					} else {
						if (website != null) {
							wap.setHome(website, js, tips);
							wap.openWAP(website, js, tips);
						}
					}
				}

				@Override
				public void onFailed(final NBSError error) {
					// Wakes any thread waiting on slist, then hides the dialog without opening the
					// page.
					synchronized (slist) {
						slist.notify();
					}
					hideWaitingDlg();
				}

				@Override
				public void onCancel(final int arg0) {
					synchronized (slist) {
						slist.notify();
					}
					hideWaitingDlg();
				}

				@Override
				public void onBinaryStream(Object arg0) {

				}
			});
		}
	}

	private void initWebViewController() {
		// The back gesture closes the activity outright rather than stepping back in web history.
		final BackGestureFrameLayout mMainFrame = new BackGestureFrameLayout(this);
		mMainFrame.setBackGeastureListener(new BackGestureFrameLayout.OnBackGestureListener() {

			@Override
			public void OnBack() {//就是要后退
				finish();//后退直接退出
			}
		});

		mMainFrame.addView(wap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mMainFrame);
	}

	@Override
	public void intialActionBar() {
		super.intialActionBar();
	}

	@Override
	protected int setResult(Bundle bundle) {
		int resultCode = 0;
		// The book-reading case wins: a count of 1 with a website containing "User/EditUserInfo/"
		// still gives 100, and it also clears isFirstReadOnlineBook.
		if (ChargeCenter.firstReadOnlineBookCount > 0) {
			ChargeCenter.isFirstReadOnlineBook = false; 
			resultCode = READ_BOOK_RESULT;
		} else if (website != null && website.indexOf("User/EditUserInfo/") > -1) {
			resultCode = EDIT_USER_INFO;
		}
		return resultCode;
	}

	@Override
	public void onClick(final View v) {
		if (v == btnBack || v == btnRefresh || v == btnForward) {
			if (!isControllerShown) {
				return;
			}
		}
		// After a 300 ms delay, the view id is passed to onMenuCmd, which compares it with string
		// resource ids, so each button's id must equal one of those.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onMenuCmd(v.getId());
			}
		}, 300);
	}

	private void onMenuCmd(final int cmd) {
		if (cmd == R.string.common_web_backward) {
			wap.onCmd(1);
		} else if (cmd == R.string.common_web_forward) {
			wap.onCmd(2);
		} else if (cmd == R.string.common_web_refresh) {
			wap.getWebView().reload();
		} else if (cmd == R.string.common_web_home) {
			wap.onCmd(3);
		} else if (cmd == R.string.common_back) {
			finish();
		} else if (cmd == R.string.common_web_discount) {
			// Opens a new instance of this activity without ids, so no script lookup runs; a
			// string resource id is used as the request code.
			open(this, ApplicationInfo.nbsApi.getActivityUrl(this), null, null, R.string.recent_page_book_store);
		} else if (cmd == R.string.common_web_user_center) {
			open(this, ApplicationInfo.nbsApi.getUserUrl(this), null, null, R.string.recent_page_book_store);
		} else if (cmd == R.string.download_manager) {
			Intent intent = new Intent(this, DownloadActivity.class);
			if (intent != null)
			{
				startActivity(intent);
			}
		} else if (cmd == R.string.common_web_tel) {
			Dialog dialog = UIFactory.createCustomServiceDlg(this);
			if (dialog != null)
				dialog.show();
		}
	}

	@Override
	protected void onBackward() {
		// Steps back in web history when possible and otherwise closes; after clearHistory in
		// script mode, this closes.
		if (wap.getWebView().canGoBack()) {
			wap.onCmd(1);
		} else {
			close();
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Runs after the hide animation; onAnimationStart makes the buttons visible again before
		// any animation.
		if (!isControllerShown) {
			if (btnBack != null)
				btnBack.setVisibility(View.GONE);
			if (btnForward != null)
				btnForward.setVisibility(View.GONE);
			if (btnRefresh != null)
				btnRefresh.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (btnBack != null && !btnBack.isShown())
			btnBack.setVisibility(View.VISIBLE);
		if (btnForward != null && !btnForward.isShown())
			btnForward.setVisibility(View.VISIBLE);
		if (btnRefresh != null && !btnRefresh.isShown())
			btnRefresh.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
