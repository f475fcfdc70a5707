/*
 * Shows a web page in a WapView wrapped in a back-gesture layout. The static open method checks
 * the URL and the network, then starts this activity with the URL, optional script and tips as
 * extras. initContentView restores those values through parseInputParam, and setWebView builds the
 * WapView. setWebView then exposes a JavaScript bridge named "tkr", whose listener calls back into
 * page functions, and loads the page. Links the page tries to follow are passed to
 * OnlineBookStoreActivity.open, and menu commands are dispatched through onMenuCmd.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BackGestureFrameLayout;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PopMenu;
import com.torsaza.framework.os.android.ui.view.SwitchView;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.sign.SignManager;
import com.umeng.analytics.MobclickAgent;

public class WebBookListActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout switchLayout;
	private SwitchView switchView;
	private int shareNum;

	private String website, tips, js;
	private FrameLayout.LayoutParams params;
	private LinearLayout layout_2;
	private JSCatch jsCatch;
	private WapView wap;
	private Handler handler = new Handler();

	/**
	 * Gates onClick: while this is false, clicks routed to this listener are ignored.
	 */
	boolean isControllerShown = false;

	/**
	 * When non-null, the back key and the title back button go through onBackward and the back
	 * gesture is disabled; onDestroy resets it to null.
	 */
	public static String oneShareSiteTitle; // 社会化分享，在搜索到网址后点进来的网页用。该变量的用途主要是为了判断返回键退出。

	/**
	 * These keys are shared by the extras written in open, onSaveInstanceState and
	 * parseInputParam, so all three must use the same strings.
	 */
	protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
	protected static final String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";
	protected static final String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";

	@Override
	protected void parseInputParam(Bundle savedInstanceState) {
		// A null bundle leaves website, js and tips untouched.
		if (savedInstanceState != null) {
			website = savedInstanceState.getString(INPUT_PARAM_WAP_URL);

			// open and onSaveInstanceState write js and tips only when non-empty, so an absent key
			// means null here.
			if (savedInstanceState.containsKey(INPUT_PARAM_WAP_JS)) {
				js = savedInstanceState.getString(INPUT_PARAM_WAP_JS);
			} else {
				js = null;
			}

			if (savedInstanceState.containsKey(INPUT_PARAM_WAP_TIPS)) {
				tips = savedInstanceState.getString(INPUT_PARAM_WAP_TIPS);
			} else {
				tips = null;
			}
		}
	}

	/**
	 * Returns true only once the activity start has been requested; an empty URL, no network, or
	 * any Exception or Error gives false.
	 */
	public static boolean open(Activity context, String website, String js, String tips, int requestCode) {
		try {
			if (StringUtil.isEmpty(website)) {
				return false;
			}
			// The URL passed on is the result of StringUtil.removeToken, not the raw website
			// argument.
			String url = StringUtil.removeToken(website);
			if (!AndroidHardware.networkIsAvailable(context)) {
				Toast toast = Toast2.makeText(context, R.string.tips_network_unavailable, Toast.LENGTH_SHORT);
				// Centers the toast text; if the toast view has no message TextView, the resulting
				// exception is caught below and open returns false.
				TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
				view.setGravity(Gravity.CENTER);
				toast.show();
				return false;
			}
			Intent intent = new Intent(context, WebBookListActivity.class);
			if (intent != null) {
				intent.putExtra(INPUT_PARAM_WAP_URL, url);// removeToken

				if (!StringUtil.isEmpty(js)) {
					intent.putExtra(INPUT_PARAM_WAP_JS, js);
				}
				if (!StringUtil.isEmpty(tips)) {
					intent.putExtra(INPUT_PARAM_WAP_TIPS, tips);
				}
				Log.d("zhy", "WebBookListActivity.open  is called. == ");
				context.startActivityForResult(intent, requestCode);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// website is saved even when null, while js and tips are only saved when non-empty,
		// matching the containsKey checks in parseInputParam.
		outState.putString(INPUT_PARAM_WAP_URL, website);
		if (!StringUtil.isEmpty(js)) {
			outState.putString(INPUT_PARAM_WAP_JS, js);
		}
		if (!StringUtil.isEmpty(tips)) {
			outState.putString(INPUT_PARAM_WAP_TIPS, tips);
		}
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		ActivityStack.getInstance().pushActivity(this);
		parseInputParam(savedInstanceState);
		// title, panel and right panel are looked up in this layout before setWebView replaces the
		// content view with the gesture layout.
		setContentView(R.layout.activity_web_booklist);
		titleView = (TextView) this.findViewById(R.id.title);
		setTitle(getTitle());
		setBackgroundResource(R.color.activity_bkc);
		panel = (ViewGroup) this.findViewById(R.id.panel);
		rightPanel = (ViewGroup) this.findViewById(R.id.right_panel);
		setWebView();
		(this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In share mode the button steps back through onBackward's URL rules; otherwise it
				// closes the screen at once.
				if (oneShareSiteTitle != null) {
					onBackward();
				} else {
					close();
				}
			}
		});
		img_night_model = (ImageView) this.findViewById(R.id.img_night_model);
		img_night_model.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img_night_model.setVisibility(View.GONE);
				ApplicationInfo.setBrightness();
			}
		});
	}

	/**
	 * The WapView must exist before initWebViewController attaches it, and the bridge is
	 * registered before the first page load, which happens only when website is non-null.
	 */
	public void setWebView() {
		wap = new WapView(this);

		wap.enableTitle(true);

		// Page script can call tkr.OpenUrl(url) to load another URL in this same WapView.
		jsCatch = new JSCatch(this) {
			@Override
			@JavascriptInterface
			public void OpenUrl(String url) {
				Log.d("zhy", "setWebView . OpenUrl() is called ,url is == " + url);
				wap.openUrl(url);
			}
		};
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
			public void closeBind(int result) {
				// Each listener method passes a value into the page by loading a javascript: URL;
				// for example closeBind(3) runs CloseBind(3) in the page.
				wap.getWebView().loadUrl("javascript:CloseBind(" + result + ")");
			}

			@Override
			public void wapInput(String result) {
				// The result string is inserted without quotes, so the page receives it as raw
				// script text inside Direct(...).
				wap.getWebView().loadUrl("javascript:Direct(" + result + ")");
			}

			@Override
			public void onDlg(String name, int id) {
				// name is used as the page function name; for example, name "ShowDlg" and id 7 run
				// ShowDlg(7).
				wap.getWebView().loadUrl("javascript:" + name + "(" + id + ")");
			}

			@Override
			public void setVip(boolean isReload) {
				// Maps the flag to a number: isReload true runs VipInfo(1), and false runs
				// VipInfo(0).
				int result = 0;
				if (isReload)
					result = 1;
				wap.getWebView().loadUrl("javascript:VipInfo(" + result + ")");
			}
		});
		wap.getWebView().addJavascriptInterface(jsCatch, "tkr");

		wap.setUserAgent("com.torsaza.framework");
		initWebViewController();
		wap.setOpenMode(2, new WapView.UrlLoadingCallback() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url) {
				if (oneShareSiteTitle != null) {
				}
			}

			@Override
			public void shouldOverrideUrlLoading(WebView view, String url) {

				Log.d("zhy", "setOpenMode . shouldOverrideUrlLoading.url  is  == " + url);

				// Each intercepted URL is opened in OnlineBookStoreActivity, with
				// R.string.recent_page_book_store as the request code.
				OnlineBookStoreActivity.open(WebBookListActivity.this, url, null, null, R.string.recent_page_book_store);
			}
		});
		if (website != null) {
			// The home entry is set to the same URL, script and tips that are loaded immediately
			// afterwards.
			wap.setHome(website, js, tips);
			wap.openWAP(website, js, tips);
		}
	}

	private void setRightLayout(boolean isCloseOnlyPT) {
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layout_2 = new LinearLayout(this);
		layout_2.setGravity(Gravity.CENTER);
		layout_2.setOrientation(LinearLayout.HORIZONTAL);
		layout_2.removeAllViews();
		setCaptionPanelView(layout_2, params);
	}

	@SuppressWarnings("deprecation")
	private void setSwitchBar() {
		switchLayout = (RelativeLayout) this.findViewById(R.id.switch_layout);
		switchView = (SwitchView) this.findViewById(R.id.switch_view);
		switchLayout.setVisibility(View.VISIBLE);
		switchView.setOnSwitchClick(new SwitchView.SwitchClick() {

			@Override
			public void onClick(boolean isMore) {
				// isMore 判断是否是加法
				String url = ApplicationInfo.nbsApi.getScoreAddInfoUrl(WebBookListActivity.this);
				// isMore picks the score-add URL; otherwise the score-reduce URL is loaded into
				// the current WebView.
				if (!isMore) {
					url = ApplicationInfo.nbsApi.getScoreReduceInfoUrl(WebBookListActivity.this);
				}
				wap.getWebView().loadUrl(url);
			}
		});
	}

	/**
	 * wrap the WebView in a back-gesture layout and use it as content view
	 */
	private void initWebViewController() {
		// The back gesture finishes the activity only outside share mode; in share mode the
		// listener is cleared.
		BackGestureFrameLayout layout = new BackGestureFrameLayout(this);
		if (oneShareSiteTitle == null) {
			layout.setBackGeastureListener(new BackGestureFrameLayout.OnBackGestureListener() {

				@Override
				public void OnBack() {
					finish();
				}
			});
		} else {
			layout.setBackGeastureListener(null);
		}
		// A view can have only one parent, so the WapView is detached first; otherwise addView
		// would throw IllegalStateException.
		if (wap.getParent() != null) {
			ViewGroup parent = (ViewGroup) wap.getParent();
			parent.removeView(wap);
		}
		// -1 is MATCH_PARENT, so the WapView fills the gesture layout in both directions.
		layout.addView(wap, new ViewGroup.LayoutParams(-1, -1));
		this.setContentView(layout);
	}

	/**
	 * initial action-bar view on the title
	 */
	@Override
	public void intialActionBar() {
		ActionBarPopMenuImage actionBarMenu = getActionImageBar(0, R.drawable.icon_menu);
		// The dropdown's which index selects from this array, so item order must match the order
		// shown in the menu.
		final int items[] = { R.string.menu_fast_recharge, R.string.common_web_user_center, R.string.download_manager,
				R.string.common_web_tel };
		actionBarMenu.setDropdownListScaleWidth(3.0f);
		actionBarMenu.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				onMenuCmd(items[which]);
			}
		});
		// Header indices 0, 1 and 2 map to back, forward and refresh in the switch below, so this
		// drawable order must match it.
		int headerviews[] = new int[] { R.drawable.ctrl_menudialog_btn_back_selector, R.drawable.ctrl_menudialog_btn_forward_selector,
				R.drawable.ctrl_menudialog_header_btn_refresh };
		actionBarMenu.setHeaderViewItems(headerviews, new PopMenu.OnHeaderViewItemClickListener() {
			@Override
			public void OnItemClick(DialogInterface dlg, View view, int which) {
				dlg.dismiss();
				switch (which) {
				case 0:
					onMenuCmd(R.string.common_web_backward);
					break;
				case 1:
					onMenuCmd(R.string.common_web_forward);
					break;
				case 2:
					onMenuCmd(R.string.common_web_refresh);
					break;
				default:
					;
				}
			}
		});
	}

	@Override
	public void onClick(final View v) {
		if (!isControllerShown) {
			return;
		}
		// After 300 ms the clicked view's id is used as the command, so onMenuCmd acts only when
		// that id equals one of the resource ids it tests.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onMenuCmd(v.getId());
			}
		}, 300);
	}

	/**
	 * Commands are string resource ids from the menus; an id that matches none of the branches
	 * does nothing.
	 */
	private void onMenuCmd(int cmd) {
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
		} else if (cmd == R.string.menu_fast_recharge) {
			OnlineBookStoreActivity.open(WebBookListActivity.this, ApplicationInfo.nbsApi.getPayWay(this), null, null, R.string.recent_page_book_store);
		} else if (cmd == R.string.common_web_user_center) {
			OnlineBookStoreActivity.open(WebBookListActivity.this, ApplicationInfo.nbsApi.getUserUrl(this), null, null, R.string.recent_page_book_store);

		} else if (cmd == R.string.download_manager) {
			Intent intent = new Intent(WebBookListActivity.this, DownloadActivity.class);
			if (intent != null) {
				startActivity(intent);
			}
		} else if (cmd == R.string.common_web_tel) {
			Dialog dialog = UIFactory.createCustomServiceDlg(this);
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	@Override
	protected void onBackward() {
		// A visible switch bar makes back always close the screen.
		if (switchLayout != null) {
			close();
		} else {

			try {
				// In share mode, any page other than a Home/Detail URL closes the screen, and a
				// User/Task URL always closes it. An exception such as a null current URL is
				// swallowed and falls through to the history check.
				if (oneShareSiteTitle != null && !wap.getWebView().getUrl().contains("Home/Detail")) {
					close();
					return;
				}
				if (wap.getWebView().getUrl().contains("User/Task")) {
					close();
					return;
				}
			} catch (Exception e) {
			}
			// With history, back goes one page back and then rechecks whether the sign page needs
			// reloading; without history the screen closes.
			if (wap.getWebView().canGoBack()) {
				wap.onCmd(1);
				reloadUserSign();
			} else {
				close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The static is cleared so the next instance starts outside share mode.
		oneShareSiteTitle = null;
		if (wap != null) {
			wap.destroy();
		}
		super.onDestroy();
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Outside share mode the back key gets the base class handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && oneShareSiteTitle != null) {
			onBackward();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadUserSign();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void reloadUserSign() {
		// Reloads only when the start URL contains "/User/Task" and SignManager's flag is set. For
		// example, with the flag true, the original website is reloaded and the flag becomes
		// false, so the next resume does not reload again.
		if (!StringUtil.isEmpty(website) && website.contains("/User/Task")) {
			if (SignManager.getInstance().isNeedReloadSignPage) {
				if (wap != null) {
					wap.getWebView().loadUrl(website);
				}
				SignManager.getInstance().isNeedReloadSignPage = false;
			}
		}
	}

	public static final int userSignCodeToShelf = 2004;
	public static final int userSignCodeToCity = 2005;
}
