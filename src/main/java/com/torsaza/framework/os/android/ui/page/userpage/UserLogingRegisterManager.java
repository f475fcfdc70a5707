/*
 * Drives account login, automatic login, registration, password recovery, SMS code requests,
 * mobile binding and password change through the shared ApplicationInfo.nbsApi client, with one
 * reused wait dialog shown while a request runs. Successful manual login and automatic login end
 * in afterLogin. Registration and password reset also end there, but the find-password flow opens
 * the reset screen instead. afterLogin posts refresh events, fetches sign, reward and
 * newcomer-task state, clears the store web cache when its version changes, then hides the dialog
 * and returns to Home2Activity. Instance methods rely on mContext, so use the Context constructor;
 * the static helpers take a context directly.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.CloudBookUpdateManager;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SignInInfo;
import com.torsaza.framework.os.android.service.ApkSearchService;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisWoReader;
import com.torsaza.framework.os.android.ui.activity.UserResetPwdActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MD5Utils;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.sign.SignManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 用户注册和登录管理
 */
public class UserLogingRegisterManager {

	private int authorizeType=-1;//授权类型
	/**
	 * These type values select the package name and toast text in checkAppInstalled.
	 */
	public static final int REGISTER_WITH_QQ = 1;//使用QQ授权注册类型
	public static final int REGISTER_WITH_WECHAT = 2;//使用微信授权注册类型
	public static final int REGISTER_WITH_SINA = 3;//使用新浪微博授权注册类型
	/**
	 * doRegister forwards a where value to exeRegisterNew and uses it to pick its success path.
	 */
	public static final int WHERE_FIND_PASSWORD=1;//找回密码来源
	public static final int WHERE_RESET_PASSWORD=2;//修改密码来源
	public static final int WHERE_REGISTER_PAGE=3;//注册页面来源
	private Handler mHandler;
	public static final int MSG_AUTH_COMPLETE=1;//成功
	public static final int MSG_AUTH_ERROR=2;//错误
	public static final int MSG_AUTH_CANCEL=3;//取消
	/**
	 * showWaitDialog creates this on first use and then reuses it; the callbacks null-check it
	 * because some paths never show it.
	 */
	private WaitDialog dialog = null;

    private Context mContext;
	/**
	 * mContext stays null here, so only the static methods should be used with this instance.
	 */
	public UserLogingRegisterManager(){}

	public UserLogingRegisterManager(Context context){
		this.mContext=context;
	}
	/******
	 * 获取新手任务状态，首次获取时把推荐书籍加入书架
	 */
	private static void getNewComerTask(final Context context){
		SignManager.getInstance().getNewComerTaskState(context, new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				super.onFinished(result);
				// The result is unboxed as an Integer, and a value of 1 marks the first fetch of
				// the newcomer task.
				Boolean isFirstGet= (Integer)result==1;
				// The "newComer" flag defaults to true and is cleared before the books load, so
				// the recommended books are added at most once while that preference is kept.
				if(isFirstGet&&SharedPreferenceUtils.getSP(context,
						"recommendBookHasLoad", "newComer",true)){
					SharedPreferenceUtils.inputSP(context,"recommendBookHasLoad","newComer",false);
					//把推荐书籍添加到书架
					String bookIds=SharedPreferenceUtils.getSP(context,"recommendBook","bookIds","");
					// The ids are stored comma-separated, so "12,34" triggers two detail lookups.
					// An empty string still yields one empty element, which is passed on.
					String[] bookIdsStr=bookIds.split(",");
					for(int i=0;i<bookIdsStr.length;i++){
						CloudBookUpdateManager.getInstance().getSimpleBookListDetails(context,bookIdsStr[i]);
					}
				}
			}
		});
	}
	
	public static void getSignState(Context context) {
		SignManager.getInstance().getUserSignState(context);
	}
	
	public static void getDailyShareReward(final Context context) {
		ApplicationInfo.nbsApi.obtainSignIn(context, new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				super.onFinished(result);
				// Only the first object of the returned JSONArray is read.
				JSONArray array = (JSONArray) result;
				try {
					JSONObject jo = array.getJSONObject(0);
					if (jo != null) {
						SignInInfo user = new SignInInfo();
						if (jo.has("issn")) {
							user.issn = jo.getInt("issn");
							// Fields are copied and stored only when issn is nonzero; a zero issn
							// leaves the sign info held by AppManager unchanged.
							if (user.issn != 0) {
								if (jo.has("rgdt")) {
									user.registerTime = jo.getString("rgdt");
								}
								if (jo.has("famt")) {
									user.famt = jo.getString("famt");
								}
								if (jo.has("ibk")) {
									user.ibk = jo.getString("ibk");
								}
								if (jo.has("ibkm")) {
									user.ibkm = jo.getString("ibkm");
								}
								if(jo.has("wxscore")){
									user.wxscore=jo.getString("wxscore");
								}
								AppManager.getInstance().setSignInfo(user);
							}
						}
					}
				} catch (JSONException e) {
					// Parse errors are only printed, and the stored sign info stays as it was.
					e.printStackTrace();
				}
			}
		}, null);
	}
	
	/***进入手动注册接口方法
	 * @param user_account
	 * @param user_password
	 * @param smsCode
	 */
	public void doRegister(String user_account,String user_password,String smsCode,final int where){
		// When offline, the user is prompted and no callback runs.
		if (!AndroidHardware.networkIsAvailable(mContext)) {
			ApplicationInfo.youNeedToOpenNet(mContext);
			return;
		}
		// The find-password flow shows no wait dialog, since on success it moves straight to the
		// reset screen.
		if (where!=WHERE_FIND_PASSWORD) {
			showWaitDialog();
		}
		ApplicationInfo.nbsApi.exeRegisterNew(mContext, user_account, user_password, smsCode,where,new NBSApiCallback(){

			@Override
			public void onFailed(NBSError nbsError) {
				super.onFailed(nbsError);
				if (dialog != null) {
					dialog.hide();
				}
				showErr(mContext, nbsError);
			}
			@Override
			public void onFinished(Object resultObj) {
				// Find-password success opens UserResetPwdActivity with the mobile number and SMS
				// code as the "mob" and "code" extras. Reset and register run afterLogin, and any
				// other where value does nothing.
				if (where==WHERE_FIND_PASSWORD) {
					Intent intent=new Intent();
					intent.setClass(mContext, UserResetPwdActivity.class);
					intent.putExtra("mob", user_account);
					intent.putExtra("code", smsCode);
					mContext.startActivity(intent);
				}else if(where==WHERE_RESET_PASSWORD||where==WHERE_REGISTER_PAGE){
					afterLogin();
				}
			}
		});
	}

	/*****
	 * 获取验证码
	 * @param phone 手机号
	 * @param typeMark
	 * @param user_password 密码
	 * @param nbsapicallback 回调方法
	 */
	public void doGetSmsCode(String phone, String typeMark, String user_password, NBSApiCallback nbsapicallback) {
		// The password is MD5-hashed and lowercased before it is sent with the SMS request.
		ApplicationInfo.nbsApi.getSMSCode(mContext, typeMark, phone, MD5Utils.getMD5(user_password.getBytes()).toLowerCase(), nbsapicallback);
	}

	/**
	 * 显示登录或注册的等待提示框
	 */
	private void showWaitDialog() {
		if (dialog == null) {
			dialog = new WaitDialog(mContext, true);
		}
		dialog.setMessage(R.string.user_center_txt8);
		dialog.show();
	}

	/**
	 * 自动登录
	 */
	public void doAutoLogin(String need_back_home) {
		// Unlike the manual paths, auto-login does no network check before it starts.
		showWaitDialog();
		ApplicationInfo.nbsApi.autoLogin(mContext, need_back_home,new NBSApiCallback() {
			@Override
			public void onFailed(NBSError nbsError) {
				super.onFailed(nbsError);
				if (dialog != null) {
					dialog.hide();
				}
				showErr(mContext, nbsError);
				// On failure the error is shown and the activity stack is unwound back to
				// Home2Activity.
				ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
			}

			@Override
			public void onFinished(Object resultObj) {
				super.onFinished(resultObj);
				afterLogin();
			}
		});
	}

	public void doBindMobile(String txt_phone, String txt_pswd, String txt_smsCode, NBSApiCallback nbsapicallback) {
		// When offline, nbsapicallback is never invoked, so the caller receives no result.
		if (!AndroidHardware.networkIsAvailable(mContext)) {
			ApplicationInfo.youNeedToOpenNet(mContext);
			return;
		}
		ApplicationInfo.nbsApi.bindMobile(mContext, txt_phone, txt_pswd, txt_smsCode, nbsapicallback);
	}
	/**
	 * 进入手动登录
	 */
	public void doManualLogin(String user_account, String password, final INBSApiCallback inCallback) {
		if (!AndroidHardware.networkIsAvailable(mContext)) {
			ApplicationInfo.youNeedToOpenNet(mContext);
			return;
		}
		showWaitDialog();
		 NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object resultObj) {
				// The caller hears "OK" before afterLogin runs; on failure only the error is shown
				// and inCallback is not told.
				if (inCallback != null) {
					inCallback.onFinished("OK");
				}
				afterLogin();
			}

			@Override
			public void onFailed(NBSError nbsError) {
				if (dialog != null) {
					dialog.hide();
				}
				showErr(mContext, nbsError);
			}
		};
		// 已有账号登录时切换用户登录，否则直接登录
		if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin()) {
			ApplicationInfo.nbsApi.changeUserLogin(mContext, user_account, password, callback, null);
		} else {
			ApplicationInfo.nbsApi.userLogin(mContext, user_account, password, callback, null);
		}
	}

	/**
	 * 登录/注册后方法
	 */
	public void afterLogin() {
		RuqestUtlisWoReader.getChannelid(mContext);
		// 通知书架刷新
		updateShelfBooks();
		// 更新Usr对象，查询用户信息
		updateUser();
		// 获得用户签到状态
		getSignState(mContext);
		// 获得用户日常分享奖励
		getDailyShareReward(mContext);
		//获取新手任务状态
		getNewComerTask(mContext);
		//清除书城缓存并启动应用搜索服务
		updateOthers();

		// The dialog is hidden only after all follow-up calls have been started.
		if (dialog != null) {
			dialog.hide();
		}
		// Popping back to Home2Activity is skipped when the context is the TorsaZaApp instance.
		if (!(mContext instanceof TorsaZaApp)) {
			ActivityStack.getInstance().popAllActivityUntilCls(Home2Activity.class);
		}
	}

	/**
	 * 更新用户中心信息
	 * 
	 */
	private void updateUser() {
		/***
		 * 将网页加载的标志设置为1,这样下次进入用户中心做改变
		 */
		EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "setLoadWap");
		// A profile refresh is requested only when a current profile already exists.
		if (UserProfileManageService.currentUserProfile() != null) {
			UserProfileManageService.updateProfile(mContext,true);
		}
	}

	/**
	 * 通知书架刷新
	 */
	public void updateShelfBooks() {
		// Subscribers registered for the "refreshBookshelf" tag receive an event carrying the int
		// 1.
		EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "refreshBookshelf");
	}
	//清除书城缓存，未完成应用搜索时启动搜索服务
	private void updateOthers(){
		clearStoreCache(mContext);
		// The search service is started only while finishSearchApk reports the search as not
		// finished.
		if(!ApkSearchService.finishSearchApk(mContext)){
			mContext.startService(new Intent(mContext, ApkSearchService.class));
		}
	}

	/**
	 * 书城版本变化时清除网页缓存，以免更改数据时无法及时更新界面
	 */
	public static void clearStoreCache(Context ctx) {
		String version = ApplicationInfo.nbsApi.getBookStoreVersion();
		// An empty store version means there is nothing to compare, so the cache is kept.
		if (StringUtil.isEmpty(version)) {
			return;
		}
		float v = 1.0F;
		try {
			// An unparsable version falls back to 1.0F, which matches the default stored value, so
			// with no stored version it clears nothing.
			v = Float.parseFloat(version);
		} catch (Exception e) {
		}
		float lastVersion = StorageService.readBookStoreSetting(ctx, "store_version", 1.0F);
		// For example, a version of "2.1" against a stored 1.0 clears the cache and then stores
		// 2.1.
		if (lastVersion == v) {
			return;
		}
		boolean sucess = false;
		// Creating a WebView can throw both Exception and Error, and both are caught.
		try {
			WebView w = new WebView(ctx);
			if (w != null) {
				w.clearCache(true);
				w.destroy();
			}
			sucess = true;
		} catch (Exception e) {
		} catch (Error e2) {
		}
		// The version is saved only when clearing succeeded, so a failed attempt is retried on the
		// next call.
		if (sucess) {
			StorageService.writeBookStoreSetting(ctx, "store_version", v);
		}
	}

	public void doModifyPassword(String oldPsw, String newPsw, NBSApiCallback callback) {
		// The passwords are passed to changePassword unchanged, with no network check.
		ApplicationInfo.nbsApi.changePassword(mContext, oldPsw, newPsw, callback, null);
	}
	/**
	 * QQ、微信、微博的包名
	 */
	private static final String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
	private static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
	private static final String PACKAGE_NAME_SINA = "com.sina.weibo";

	private void checkAppInstalled(int type) {
		String packageName = null;
		String toastMessage = null;
		switch (type) {
			case REGISTER_WITH_QQ:
				packageName = PACKAGE_NAME_QQ;
				toastMessage = "未安装QQ";
				break;
			case REGISTER_WITH_WECHAT:
				packageName = PACKAGE_NAME_WECHAT;
				toastMessage = "未安装微信";
				break;
			case REGISTER_WITH_SINA:
				packageName = PACKAGE_NAME_SINA;
				toastMessage = "未安装微博";
				break;
		}
		// A null launch intent is treated as the app not being installed, which produces the toast
		// naming that app.
		Intent intent = AndroidUtil.getlaunchIntent(mContext, packageName);
		if (intent == null) { // 未安装时提示
			ToastHelper.show(mContext, toastMessage);
		}
	}

}
