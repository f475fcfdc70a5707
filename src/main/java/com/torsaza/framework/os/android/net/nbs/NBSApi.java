/*
 * Talks to the NBS book server for one app session: account and device login, user profile,
 * catalogue, cloud bookshelf, payment and promotion requests, plus builders for book-store page
 * URLs. autoLogin reads the NBSLoginInfo saved by StorageService and picks deviceReg, deviceLogin,
 * userLogin or userLoginWithoutToken. Their callbacks copy tk, lw, un, bsrv and ufut from the
 * first answer object into loginInfo, create the user's cloud-shelf folder and save the session
 * again. Later requests take their tk from that shared loginInfo through createQueryParams, and
 * loginAgainByCode clears the token when an error code is -1. Cloud-shelf calls turn the server's
 * 1-based bookmark and order numbers into 0-based local values and back, and the page builders
 * size their sc and msc parameters from the display height.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.data.MemberConfigModel;
import com.torsaza.framework.os.android.model.data.NewComerTask;
import com.torsaza.framework.os.android.model.data.OneShareInfo;
import com.torsaza.framework.os.android.model.data.OneShareUtil;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.data.ThreeReaderId;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookComment;
import com.torsaza.framework.os.android.model.nbs.NBSBookCommentSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSPaymentConfigSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecharge;
import com.torsaza.framework.os.android.model.nbs.NBSRechargeSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;
import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.RechargeInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.PhoneUtility;
import com.torsaza.framework.os.android.util.ReferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读对接／电子书接口: the client of the NBS book server.
 *
 * Holds the login state and the cached category and rank lists. Each request method fills query
 * parameters for one server op (createQueryParams, createConnParams) and sends them through a new
 * NBSApiExecuter, either to a service name or to a full URL. Most wrap the caller's callback in an
 * NBSApiCallbackProxy, which turns the JSON array result into model objects and passes error codes
 * to loginAgainByCode. Many methods read loginInfo without a null check, so it must be set before
 * use. When a precondition fails, most methods return without invoking the callback; userLogout
 * and logout report error code 0 instead.
 *
 * The login and registration requests clear loginIsCalling in both onFinished and onFailed. All of
 * them except exeRegisterNew also set it before the request is sent.
 *
 * It also builds book-store page URLs. Most of them carry the same tail: the encoded token as tk,
 * lw set to "ul" for an account login and "dl" otherwise, sc and msc widths taken from the display
 * height, vsn set to ApplicationInfo.version, and usually apptype "5".
 */
public final class NBSApi {
	/**
	 * Cache for getBookCategories. While it is null or empty the next call asks the server again.
	 * A parse error or an empty answer sets it back to null, so a failed fetch is not kept and the
	 * following call retries.
	 */
	private NBSCategoryInfoSet categories;
	/**
	 * Profile copy that updateUserInfo, changeUserName and changePassword patch after a successful
	 * answer. Each of them checks it for null first, so those requests still work when it is not
	 * set.
	 */
	private NBSUserInfo userInfo;
	/**
	 * Shared, mutable session. Login callbacks write token, userName, password and
	 * isDeviceLoginMode into it when the answer arrives, and most request methods gate on isLogin,
	 * isDeviceLogin or isAccountLogin read from it.
	 */
	private NBSLoginInfo loginInfo;

	/**
	 * This is true only while a login or registration request is pending. userLogout and logout
	 * never change it. It is also cleared by the SMS and registration callbacks when their requests
	 * end.
	 */
	private boolean loginIsCalling;

	/**
	 * Set by the getSMSTorsazaTid overload that takes pcsid. It is sent as pcsid only when type is
	 * 19, and it stays on the instance after the call.
	 */
	private String pcsid;
	/**
	 * Set by the getSMSTorsazaTid overload that takes pmid. It stays on the instance, so every
	 * later getSMSTorsazaTid call sends it as pmid while it is not null.
	 */
	private String pmid;
	/**
	 * Cache for getBookRank, kept under the same rules as categories: null or empty triggers a
	 * fetch, and a failed or empty fetch resets it to null.
	 */
	private NBSCategoryInfoSet rank;

	/**
	 * Starts from an empty NBSLoginInfo, so the methods that read loginInfo without a null check
	 * have an object to work on before any login.
	 */
	public NBSApi() {
		this(new NBSLoginInfo());
	}

	/**
	 * Keeps the caller's object itself rather than a copy, so later login callbacks change that
	 * same instance.
	 */
	public NBSApi(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * Login callbacks go through this field when the answer arrives, so a request sent before this
	 * call writes its result into the new object.
	 */
	public void setLoginInfo(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * Gives "" only when loginInfo itself is null. Otherwise it returns the stored token, which is
	 * null after loginAgainByCode has cleared it. The URL builders pass this value to
	 * URLEncoder.encode, which throws on null.
	 */
	public String getToken() {
		return loginInfo == null ? "" : loginInfo.token;
	}

	/**
	 * Null until getUserInfo reads uid from an answer or autoLogin copies the userID of a saved
	 * session.
	 */
	public String getUserID() {
		return loginInfo.userID;
	}

	public String getUserName() {
		return loginInfo.userName != null ? loginInfo.userName : null;
	}

	public boolean loginIsCalling() {
		return loginIsCalling;
	}

	/**
	 * Main gate of the request methods. The rules of NBSLoginInfo decide it, and loginAgainByCode
	 * changes its input by clearing the token.
	 */
	public boolean isLogin() {
		return loginInfo.isLogin();
	}

	public boolean isDeviceLogin() {
		return loginInfo.isDeviceLogin();
	}

	public boolean isAccountLogin() {
		return loginInfo.isAccountLogin();
	}

	/**
	 * Holds bsrv from the last device or user login answer that carried one. It stays null until
	 * such an answer arrives.
	 */
	public String getBookStoreVersion() {
		return loginInfo.bookStoreVersion;
	}

	// 是否需要更新云书架。用户信息有更新的情况下，云书架也需要更新
	public boolean isUserInfoNeedToUpdate(NBSUserInfo userInfo) {
		// A missing profile counts as outdated. With no StorageService instance nothing is
		// compared and the answer is false.
		if (userInfo == null)
			return true;
		else if (StorageService.instance() == null) {
			return false;
		}

		// As a side effect, the passed object takes the login's current user name before any
		// comparison is made.
		userInfo.name = loginInfo.userName;
		// 如果此用户更新日期为null，则需要更新
		if (StringUtil.isEmpty(userInfo.userInfoModifiedTime)) {
			return true;
		}
		// 如果不能更新到最新信息，则云书架也无法更新
		if (StringUtil.isEmpty(loginInfo.getUserInfoMotdifiedTime())) {
			// When the login has no modification time, a stale shelf cannot be detected, so the
			// answer is false. Otherwise a time that differs from the profile's, e.g. "t1" against
			// "t2", gives true.
			return false;
		}
		// 以此为标准判断是否需要更新，如果此字段有更改则表示需要更新云书架
		return !userInfo.userInfoModifiedTime.equals(loginInfo
				.getUserInfoMotdifiedTime());
	}

	public NBSLoginInfo getLoginUserInfo() {
		return loginInfo;
	}

	// nbs的下载链接都是以这个域名开头
	public boolean isNBSDownloadTask(String url) {
		// A plain prefix test on the exact string: the case must match as well, and a null url
		// gives false.
		return url != null && url.startsWith(NBSConstant.URL_WEBSITE);
	}

	public void onCreatUserCloudBookShelfDir(String onlineCacheDir,
			String loginUserName) {
		// An empty name leaves StorageService.USER_BOOKSHELF_DIR as it was. Otherwise the static
		// path becomes onlineCacheDir + "/" + name, e.g. "/cache" and "reader1" give
		// "/cache/reader1", and the folder is created when it is missing.
		if (!StringUtil.isEmpty(loginUserName)) {
			StorageService.USER_BOOKSHELF_DIR = onlineCacheDir + "/"
					+ loginUserName;
			if (!FileSystem.dirIsExist(StorageService.USER_BOOKSHELF_DIR)) {// 创建该云书架的放置目录
				FileSystem.createDir(StorageService.USER_BOOKSHELF_DIR);
			}
		}
	}

	public String getDownloadUrl(String callType, NBSBookVolume volumeInfo) {
		String downloadUrl = null;
		// Returns null unless the session is logged in and the volume, its id and callType are all
		// present.
		if (loginInfo.isLogin() && volumeInfo != null && volumeInfo.id != null
				&& callType != null) {
			// A volume with downloadType 1 needs an account login. A device-only session gets null
			// and no URL.
			if (volumeInfo.downloadType == 1 && !isAccountLogin()) {
				return null;
			}
			// With true, tk is added from loginInfo, so the URL carries the current session token.
			HashMap<String, String> params = createQueryParams(true);
			params.put("op", "downloadbookcdn");
			params.put("vid", volumeInfo.id);
			params.put("ak", "tkr_android");
			// Only a callType that contains the substring pst=completed adds pst=completed; e.g.
			// "a&pst=completed&b" does, and "a&pst=done" does not.
			if (callType.contains("pst=completed")) {
				params.put("pst", "completed");
			}
			// Only builds the URL from URL_WEBSITE + "book/" and the params; no request is sent
			// here.
			downloadUrl = URLHelper.createUrl(NBSConstant.URL_WEBSITE
					+ "book/", params);
		}
		return downloadUrl;
	}

	/**
	 * 终端注册
	 * 
	 * @param imsuffix
	 *            设备标识后缀，可为空
	 */
	public void deviceReg(Context context, String imsuffix,
			INBSApiCallback lis) {
		// When a session is already logged in, the call returns without calling lis and without
		// setting loginIsCalling.
		if (loginInfo.isLogin()) {
			return;
		}
		// 设置登录进行中标记位
		loginIsCalling = true;
		// Read before the request is sent, so the callback uses the cache folder that was current
		// when the call started.
		String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		// With false no tk is added, because a device registration has no token yet.
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		params.put("os", "Android");
		params.put("osv", Build.VERSION.RELEASE);
		params.put("dp", "mob");
		params.put("br", Build.BRAND);
		params.put("mod", Build.DEVICE);
		params.put("res", PhoneUtility.getDisplayRes(context));
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));
		params.put("apptype", "5");
		// IMEI and phone number may come back null; both are checked below before they go into
		// params.
		String imei = PhoneUtility.getIMEI(context);
		String mobile = PhoneUtility.getPhoneNumber(context);
		// 无后缀时以imei为key值，老用户以imei加后缀为key值，否则以固定前缀加后缀为key值
		if (StringUtil.isEmpty(imsuffix)) {
			// With no suffix and a null IMEI, the imei parameter is left out entirely.
			if (imei != null) {
				params.put("imei", imei);
			}
		} else if (AppManager.getInstance().isOldUser) {
			if (imei != null) {
				// An old user sends "<imei>_<suffix>", e.g. IMEI "123" and suffix "42" give
				// "123_42". autoLogin passes sdkUserId as this suffix.
				params.put("imei", imei + "_" + imsuffix);
			}
		} else {
			// A new user with a suffix sends a fixed prefix plus the suffix, so this key does not
			// depend on the IMEI.
			params.put("imei", "yTxSAnd276_" + imsuffix);
		}
		if (mobile != null && mobile.length() > 0) {
			params.put("mob", mobile);
		}

		params.put("mac", PhoneUtility.getMacAddress(context));

		// Sends op=login to the "system" service. The anonymous proxy below turns the answer into
		// session state before the caller hears of it.
		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							// Only the first object of the answer array is read. An empty array
							// leaves loginInfo as it was, but the caller is still called below.
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);

								// Clears any account name and password first, so the new device
								// session does not keep the previous account's credentials.
								loginInfo.password = null;
								loginInfo.userName = null;
								// getString throws when tk or lw is missing. The empty catch then
								// skips the rest, saveLoginInfo included, while loginIsCalling is
								// still reset below.
								loginInfo.token = obj.getString("tk");
								String lw = obj.getString("lw");
								if (obj.has("bsrv")) {
									loginInfo.bookStoreVersion = obj
											.getString("bsrv");
								}
								// An empty lw means device mode. Any other value means device mode
								// only when it equals "dl" ignoring case, so "UL" gives account
								// mode.
								if (StringUtil.isEmpty(lw)) {
									// 为空时默认是设备登陆模式
									loginInfo.isDeviceLoginMode = true;
								} else {
									loginInfo.isDeviceLoginMode = lw
											.equalsIgnoreCase("dl");
								}

								// A device answer may also carry a user name; then the per-user
								// cloud-shelf folder is created for it.
								if (obj.has("un")) {
									loginInfo.userName = obj.getString("un");
									onCreatUserCloudBookShelfDir(
											onlineCacheDir, loginInfo.userName);
								}
								if (obj.has("ufut")) {// 云书架更新关联参数
									loginInfo.setUserInfoMotdifiedTime(obj
											.getString("ufut"));
								}
								// Saves the session together with AppManager's sdkUserId, which
								// autoLogin later compares with the id it is given.
								saveLoginInfo();
							}
						} catch (Exception e) {
						}

						// Reset after parsing, even after a parse error, and before the wrapped
						// callback runs, so the caller already sees the flag cleared.
						loginIsCalling = false;
						super.onFinished(data);
					}

					@Override
					public void onFailed(NBSError err) {
						// The flag must be cleared on failure as well, or autoLogin would skip
						// every later attempt.
						loginIsCalling = false;
						super.onFailed(err);
					}
				});
	}

	public void deviceLogin(Context context, String token, INBSApiCallback lis) {
		// When a session is already logged in, the call returns without calling lis and without
		// setting the flag.
		if (loginInfo.isLogin()) {
			return;
		}
		// 设置登录进行中标记位
		loginIsCalling = true;
		String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		// With false and an explicit tk, the saved token is sent as given rather than read from
		// loginInfo.
		HashMap<String, String> params = createQueryParams(false);
		params.put("op", "login");
		// lw=dl asks the server for a device login with that token.
		params.put("lw", "dl");
		params.put("tk", token);
		params.put("ak", "tkr_android");
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							// Name and password are cleared before the array is checked, so they
							// are cleared even when the answer is empty.
							loginInfo.password = null;
							loginInfo.userName = null;
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								loginInfo.token = obj.getString("tk");
								// getString throws when lw is missing. The catch then also skips
								// the un, bsrv and ufut handling and the save.
								String lw = obj.getString("lw");
								if (StringUtil.isEmpty(lw)) {
									// 为空时默认是设备登陆模式
									loginInfo.isDeviceLoginMode = true;
								} else {
									loginInfo.isDeviceLoginMode = lw
											.equalsIgnoreCase("dl");
								}

								if (obj.has("un")) {
									loginInfo.userName = obj.getString("un");
									onCreatUserCloudBookShelfDir(
											onlineCacheDir, loginInfo.userName);
								}

								if (obj.has("bsrv")) {
									loginInfo.bookStoreVersion = obj
											.getString("bsrv");
								}
								if (obj.has("ufut")) {// 云书架更新关联参数
									loginInfo.setUserInfoMotdifiedTime(obj
											.getString("ufut"));
								}

								// Saved only when the answer had at least one object and every
								// required field parsed.
								saveLoginInfo();
							}
						} catch (Exception e) {
						}

						// Cleared before the wrapped callback runs, whatever the parse did.
						loginIsCalling = false;
						super.onFinished(data);

					}

					@Override
					public void onFailed(NBSError err) {
						loginIsCalling = false;
						super.onFailed(err);
					}
				});
	}

	public void userReg(Context context, String token, NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// A null token returns without any callback. Otherwise it replaces the stored token before
		// the registration request uses it.
		if (token == null) {
			return;
		}
		loginInfo.token = token;
		userReg(context, userInfo, lis, feedbackUI);
	}

	public void userReg(Context context, NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// Registration turns a device session into an account. An account session or no session
		// returns silently.
		if (!loginInfo.isDeviceLogin()) {
			return;
		}

		exUserReg(context, userInfo, lis, feedbackUI);
	}

	public void changeUserReg(Context context, NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// The same register request as userReg, but allowed only while an account is logged in.
		if (!isAccountLogin()) {
			return;
		}

		exUserReg(context, userInfo, lis, feedbackUI);
	}

	private void exUserReg(final Context context, final NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// Name and password are required; a missing one returns without a callback and without
		// setting loginIsCalling.
		if (userInfo == null || userInfo.name == null
				|| userInfo.password == null) {
			return;
		}
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		// Set only after the argument checks, so a rejected call leaves the flag untouched.
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "register");
		// The current token goes along, so the server can tie the new account to this session.
		params.put("tk", loginInfo.token);
		params.put("un", userInfo.name);
		params.put("pw", userInfo.password);
		// Email is optional and sent only when it is not empty.
		if (!StringUtil.isEmpty(userInfo.email)) {
			params.put("eml", userInfo.email);
		}
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));

		// Sent to the "user" service, not "system" as the login requests are; feedbackUI is passed
		// to the executer as well.
		new NBSApiExecuter(context).execute("user", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// Stores the submitted name and password. Only tk is taken from
								// the answer, and the session switches to account mode.
								loginInfo.userName = userInfo.name;
								loginInfo.password = userInfo.password;
								loginInfo.token = obj.getString("tk");
								loginInfo.isDeviceLoginMode = false;
								onCreatUserCloudBookShelfDir(onlineCacheDir,
										loginInfo.userName);
								saveLoginInfo();
							}
						} catch (Exception e) {
						}

						// Reset after parsing, whatever the outcome, before the wrapped callback
						// runs.
						loginIsCalling = false;
						super.onFinished(data);
					}

					@Override
					public void onFailed(NBSError err) {
						loginIsCalling = false;
						super.onFailed(err);
					}
				}, feedbackUI);
	}

	public void userLogin(Context context, String token, INBSApiCallback lis) {
		// A null token returns without a callback and leaves the flag unchanged.
		if (token == null) {
			return;
		}
		loginIsCalling = true;
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		// lw=ul with only a token resumes an account session without sending the password.
		params.put("lw", "ul");
		params.put("tk", token);
		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// Replaces the token with the one returned, so later requests use
								// the server's current one.
								loginInfo.token = obj.getString("tk");
								loginInfo.isDeviceLoginMode = false;
								// un is optional. Without it the user name already in loginInfo
								// stays, and no folder is created.
								if (obj.has("un")) {
									loginInfo.userName = obj.getString("un");
									onCreatUserCloudBookShelfDir(
											onlineCacheDir, loginInfo.userName);
								}
								if (obj.has("bsrv")) {
									loginInfo.bookStoreVersion = obj
											.getString("bsrv");
								}
								if (obj.has("ufut")) {// 云书架更新关联参数
									loginInfo.setUserInfoMotdifiedTime(obj
											.getString("ufut"));
								}

								// Saved only after tk parsed. A missing tk lands in the catch,
								// which prints the stack trace and skips the save.
								saveLoginInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Cleared after parsing, whether it worked or not.
						loginIsCalling = false;
						super.onFinished(data);
					}

					@Override
					public void onFailed(NBSError err) {
						loginIsCalling = false;
						super.onFailed(err);
					}
				});
	}

	public void userLogin(Context context, String userName, String password,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// No session checks here, unlike changeUserLogin, so this overload can log in while
		// another account is logged in.
		exUserLogin(context, userName, password, lis, feedbackUI);
	}

	public void changeUserLogin(Context context, String userName,
			String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// Switching accounts needs an account session and both credentials; otherwise the call
		// returns silently.
		if (!isAccountLogin() || userName == null || password == null) {
			return;
		}

		exUserLogin(context, userName, password, lis, feedbackUI);
	}

	private void exUserLogin(Context context, final String userName,
			final String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// The flag is set without checking whether another login is still pending.
		loginIsCalling = true;
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		params.put("lw", "ul");
		params.put("un", userName);
		params.put("pw", password);
		// The current token is sent together with the name and password.
		params.put("tk", loginInfo.token);
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// Keeps the submitted credentials. Only tk is read from the
								// answer, which is stored as an account session.
								loginInfo.userName = userName;
								loginInfo.password = password;
								loginInfo.token = obj.getString("tk");
								loginInfo.isDeviceLoginMode = false;
								onCreatUserCloudBookShelfDir(onlineCacheDir,
										loginInfo.userName);
								saveLoginInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Cleared after parsing, before the wrapped callback runs.
						loginIsCalling = false;
						super.onFinished(data);
					}

					@Override
					public void onFailed(NBSError err) {
						loginIsCalling = false;
						super.onFailed(err);
					}
				}, feedbackUI);
	}

	public void userLoginWithoutToken(Context context, String userName,
			String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// Meant for a device with no session yet; a logged-in session returns at once.
		if (loginInfo.isLogin()) {
			return;
		}
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		// Sends the device fields deviceReg sends, with the bare IMEI and no suffix, plus name,
		// password and lw=ul, so a device with no token can log in to an account directly.
		String imei = PhoneUtility.getIMEI(context);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		if (imei != null) {
			params.put("imei", imei);
		}
		params.put("os", "Android");
		params.put("osv", Build.VERSION.RELEASE);
		params.put("dp", "mob");
		params.put("br", Build.BRAND);
		params.put("mod", Build.DEVICE);
		params.put("res", PhoneUtility.getDisplayRes(context));
		params.put("mac", PhoneUtility.getMacAddress(context));
		params.put("un", userName);
		params.put("pw", password);
		params.put("lw", "ul");
		// 获取手机号并上传
		String mobile = PhoneUtility.getPhoneNumber(context);
		if (mobile != null && mobile.length() > 0) {
			params.put("mob", mobile);
		}

		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// Keeps the submitted name and password. tk from the answer
								// becomes the account token.
								loginInfo.userName = userName;
								loginInfo.password = password;
								loginInfo.token = obj.getString("tk");
								loginInfo.isDeviceLoginMode = false;
								if (obj.has("bsrv")) {
									loginInfo.bookStoreVersion = obj
											.getString("bsrv");
								}
								if (obj.has("ufut")) {// 云书架更新关联参数
									loginInfo.setUserInfoMotdifiedTime(obj
											.getString("ufut"));
								}
								// The shelf folder is created from the submitted name, since this
								// answer's un is not read.
								onCreatUserCloudBookShelfDir(onlineCacheDir,
										loginInfo.userName);
								saveLoginInfo();
							}
						} catch (Exception e) {
						}
						// Reset after parsing on the success path; onFailed below resets it on
						// failure.
						loginIsCalling = false;
						super.onFinished(data);
					}

					@Override
					public void onFailed(NBSError err) {
						loginIsCalling = false;
						super.onFailed(err);
					}
				});
	}

	public void userLogout(Context context, INBSApiCallback lis,
			IFeedbackUI feedbackUI) {
		// Only an account session can log out here. Otherwise lis, when given, gets
		// NBSError.fromErrCode(0) at once and nothing is sent.
		if (!loginInfo.isAccountLogin()) {
			if (lis != null) {
				NBSError err = NBSError.fromErrCode(0);
				lis.onFailed(err);
			}
			return;
		}
		HashMap<String, String> connParams = createConnParams(context);
		// With true, the current token is sent, so the server knows which session ends.
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "userloginout");
		params.put("ak", "tkr_android");

		new NBSApiExecuter(context).execute("user", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// An empty object leaves loginInfo unchanged. A tk in it turns the
								// session back into a device session with that token, saved at
								// once.
								if (obj.length() > 0) {
									loginInfo.token = obj.getString("tk");
									loginInfo.isDeviceLoginMode = true;
									saveLoginInfo();
								}
							}
							// The caller gets the loginInfo object rather than the raw array.
							super.onFinished(loginInfo);
						} catch (Exception e) {
							e.printStackTrace();
							// After a parse error the caller still gets onFinished, but with the
							// raw answer.
							super.onFinished(data);
						}
					}
				}, feedbackUI);
	}

	public void logout(Context context, INBSApiCallback lis) {
		// With no session there is nothing to log out; lis gets error code 0 at once.
		if (!loginInfo.isLogin()) {
			if (lis != null) {
				NBSError err = NBSError.fromErrCode(0);
				lis.onFailed(err);
			}
			return;
		}
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "loginout");
		params.put("ak", "tkr_android");

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						// The local session is cleared only in onFinished, after the server has
						// answered.
						loginInfo.logout();
						super.onFinished(data);
					}
				});
	}

	public void getDefUserName(final Context ctx, INBSApiCallback lis,
			IFeedbackUI feedbackUI) {
		// No session returns silently, without calling lis.
		if (!loginInfo.isLogin()) {
			return;
		}
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> params = createQueryParams(true);
		params.put("op", "getdefaultusername");
		params.put("ak", "tkr_android");

		new NBSApiExecuter(ctx).execute("user", params, connParams,
				new NBSApiCallbackProxy(lis) {
					@Override
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								if (obj.length() > 0) {
									// Passes the un string on. An empty array or object, or a
									// parse error, falls through to error code 0 below.
									super.onFinished(obj.getString("un"));
									return;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// super.onFailed uses the proxy's own failure handling, not the override
						// below.
						super.onFailed(NBSError.fromErrCode(0));
					}

					@Override
					public void onFailed(NBSError err) {
						// Server errors go to loginAgainByCode only; lis is not told about them.
						if (!ValueUtil.isEmpty(err)) {
							loginAgainByCode(ctx, err.errCode);
						}
					}
				}, feedbackUI);
	}

    public void getUserInfo(Context ctx, final INBSApiCallback f, IFeedbackUI ui) {
        // No session returns silently, without calling f.
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Read before sending, for the folder created in the callback.
        final String path = StorageService.getOnlineCacheDir();
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "getuserinfo");
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    NBSUserInfo info = new NBSUserInfo();
                    JSONArray arr = (JSONArray) object;
                    if (arr.length() > 0) {
                        JSONObject jbo = arr.getJSONObject(0);
                        // When the first object is null or has no un, an empty NBSUserInfo is
                        // still passed to onFinished.
                        if (!(jbo == null || !jbo.has("un"))) {
                            info.name = jbo.getString("un");
                            // ic, ulv, issn, ufut, on, eml and sex are required: a missing one
                            // throws, and the catch reports error code 0.
                            info.avatar = jbo.getString("ic");
                            info.vip = jbo.getString("ulv");
                            info.isSign = jbo.getInt("issn");
                            info.userInfoModifiedTime = jbo.getString("ufut");
                            info.nickName = jbo.getString("on");
                            info.email = jbo.getString("eml");
                            info.sex = jbo.getString("sex");
                            // mob is optional and goes into the returned object; it is also saved
                            // to storage below.
                            if (jbo.has("mob")) {
                                info.mobile = jbo.getString("mob");
                            }
                            if (jbo.has("bindmob")) {
                                info.bindmod = jbo.getInt("bindmob");
                            }
                            if (jbo.has("uva")) {
                                info.unValue = jbo.getString("uva");
                            }
                            if (jbo.has("ulvr")) {
                                info.vipday = jbo.getInt("ulvr");
                            }
                            if (jbo.has("ctm")) {
                                info.userRegesterTime = jbo.getString("ctm");
                                // ctm is also copied into the shared session as its registration
                                // time.
                                NBSApi.this.loginInfo.userRegestTime = info.userRegesterTime;
                            }
                            if (jbo.has("mob")) {
                                StorageService.writeUserPhone(context, jbo.getString("mob"));
                            }
                            if (jbo.has("ulve")) {
                                info.memberUnuselessTime = jbo.getString("ulve");
                            }
                            // uid, when present, becomes the session's userID, which getUserID
                            // returns.
                            if (jbo.has("uid")) {
                                NBSApi.this.loginInfo.userID = jbo.getString("uid");
                            }
                            // The raw object is kept as text next to the parsed fields.
                            info.jsonData = jbo.toString();
                            // The session takes the server's name and modification time, so
                            // isUserInfoNeedToUpdate compares against fresh data, and the result
                            // is saved.
                            NBSApi.this.loginInfo.userName = info.name;
                            NBSApi.this.loginInfo.setUserInfoMotdifiedTime(info.userInfoModifiedTime);
                            NBSApi.this.onCreatUserCloudBookShelfDir(path, NBSApi.this.loginInfo.userName);
                            NBSApi.this.saveLoginInfo();
                        }
                    }
                    super.onFinished(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse error is reported to the caller as error code 0.
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    // Server errors reach loginAgainByCode only; f is not told.
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        }, ui);
    }

    public void updateUserInfo(Context ctx, final NBSUserInfo newInfo, INBSApiCallback f) {
        // Needs an account session and a non-null newInfo; otherwise the call returns silently.
        if (!this.loginInfo.isAccountLogin() || newInfo == null) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "updateuserinfo");
        // Each field is sent only when it is not empty, so the request can carry none of them.
        if (!(newInfo.email == null || newInfo.email.length() <= 0)) {
            paraHttp.put("eml", newInfo.email);
        }
        if (!StringUtil.isEmpty(newInfo.nickName)) {
            paraHttp.put("on", newInfo.nickName);
        }
        if (!StringUtil.isEmpty(newInfo.avatar)) {
            paraHttp.put("ic", newInfo.avatar);
        }
        if (!StringUtil.isEmpty(newInfo.sex)) {
            paraHttp.put("sex", newInfo.sex);
        }
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    // The caller is told before the cached userInfo is patched.
                    super.onFinished(object);
                    if (NBSApi.this.userInfo != null) {
                        // Copies email, nickName and avatar as given, whether or not each was
                        // sent; sex is not copied.
                        NBSApi.this.userInfo.email = newInfo.email;
                        NBSApi.this.userInfo.nickName = newInfo.nickName;
                        NBSApi.this.userInfo.avatar = newInfo.avatar;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached if the callback or the patch throws; it also reports error code 0.
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        });
    }

    public void changeUserName(Context ctx, final String newName, INBSApiCallback f) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        // A null or empty name returns without any callback.
        if (newName != null && newName.length() > 0) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "changeusername");
            // The current name and the stored password go with the new one as nun.
            paraHttp.put("un", this.loginInfo.userName);
            paraHttp.put("nun", newName);
            paraHttp.put("pw", this.loginInfo.password);
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        // The caller gets newName rather than the server's data; the cached
                        // profile and the session then take the new name.
                        super.onFinished(newName);
                        if (NBSApi.this.userInfo != null) {
                            NBSApi.this.userInfo.name = newName;
                        }
                        NBSApi.this.loginInfo.userName = newName;
                    } catch (Exception e) {
                        e.printStackTrace();
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        // Errors reach loginAgainByCode only; f is not told.
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void changePassword(Context ctx, String oldPassword, final String newPassword, INBSApiCallback f, IFeedbackUI ui) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        // The request is sent only when StringUtil.greaterThan(newPassword, 5) holds; otherwise
        // the call returns silently.
        if (StringUtil.greaterThan(newPassword, 5)) {
            HashMap<String, String> conn = createConnParams(ctx);
            // This passes false and adds the token as "tk" itself.
            HashMap<String, String> paraHttp = createQueryParams(false);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "changepassword");
            paraHttp.put("tk", this.loginInfo.token);
            paraHttp.put("un", this.loginInfo.userName);
            paraHttp.put("opw", oldPassword);
            paraHttp.put("npw", newPassword);
            new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    // The caller gets the string "1" on success, not the answer.
                    super.onFinished("1");
                    if (NBSApi.this.userInfo != null) {
                        NBSApi.this.userInfo.password = newPassword;
                    }
                    // The session keeps the new password and is saved, so autoLogin can later log
                    // in with it.
                    NBSApi.this.loginInfo.password = newPassword;
                    NBSApi.this.saveLoginInfo();
                }

                // Errors here go to f instead of loginAgainByCode, and only when non-empty.
                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        super.onFailed(data);
                    }
                }
            }, ui);
        }
    }

    public void getUserAccountInfo(Context ctx, INBSApiCallback f, IFeedbackUI ui) {
        if (!this.loginInfo.isAccountLogin()) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        // This request puts no "ak" entry itself; createQueryParams supplies it.
        paraHttp.put("op", "getuseraccountinfo");
        new NBSApiExecuter(ctx).execute("user", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                try {
                    NBSUserInfo info = new NBSUserInfo();
                    JSONArray arr = (JSONArray) object;
                    if (arr.length() > 0) {
                        JSONObject jbo = arr.getJSONObject(0);
                        if (jbo != null) {
                            // ramt and rpot are optional; missing ones keep the defaults of
                            // NBSUserInfo.
                            if (jbo.has("ramt")) {
                                info.cashBalance = jbo.getInt("ramt");
                            }
                            if (jbo.has("rpot")) {
                                info.couponBalance = jbo.getInt("rpot");
                            }
                        }
                    }
                    // An empty answer still reaches the caller, as an NBSUserInfo with defaults.
                    super.onFinished(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            // Empty on purpose or not, errors stop here: neither the caller nor loginAgainByCode
            // sees them.
            public void onFailed(NBSError data) {
            }
        }, ui);
    }

    public void getBookCategories(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Only an empty cache triggers a request; otherwise the else branch below answers from
        // memory.
        if (this.categories == null || this.categories.isEmpty()) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbooktypelist");
            paraHttp.put("pi", "1");
            paraHttp.put("ps", "20");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        // A fresh set replaces the field before parsing, so a parse error below
                        // must reset it to null.
                        NBSApi.this.categories = new NBSCategoryInfoSet();
                        JSONArray arr = (JSONArray) object;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jbo = arr.getJSONObject(i);
                            if (jbo.length() > 0) {
                                // getInteger gives 0 for a missing or empty bc. A non-numeric
                                // value throws NumberFormatException, and the catch clears the
                                // cache.
                                int bc = NBSApi.this.getInteger(jbo, "bc", 0);
                                // cn, fbn, cv and ic are required; one missing clears the cache
                                // through the catch.
                                NBSApi.this.categories.add(new NBSCategoryInfo(jbo.getString("cn"), jbo.getString("fbn"), jbo.getString("cv"), jbo.getString("ic"), bc));
                            }
                        }
                        // An answer with no usable object counts as failure code 0 and is not
                        // cached.
                        if (NBSApi.this.categories.isEmpty()) {
                            NBSApi.this.categories = null;
                            super.onFailed(NBSError.fromErrCode(0));
                            return;
                        }
                        super.onFinished(NBSApi.this.categories);
                    } catch (Exception e) {
                        NBSApi.this.categories = null;
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        // Server errors reach loginAgainByCode only; f is not told.
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        } else if (f != null) {
            // A cached answer calls f synchronously, on the calling thread.
            f.onFinished(this.categories);
        }
    }

    public void getBookRank(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Only an empty cache triggers a request; otherwise the stored list is returned through f.
        if (this.rank == null || this.rank.isEmpty()) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbtoplist");
            paraHttp.put("pi", "1");
            paraHttp.put("ps", "20");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    try {
                        NBSApi.this.rank = new NBSCategoryInfoSet();
                        JSONArray arr = (JSONArray) object;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jbo = arr.getJSONObject(i);
                            if (jbo.length() > 0) {
                                int bc = NBSApi.this.getInteger(jbo, "bc", 0);
                                // The second field is built from bc rather than read from the
                                // answer, e.g. bc 12 gives "12本书籍".
                                NBSApi.this.rank.add(new NBSCategoryInfo(jbo.getString("cn"), bc + "本书籍", jbo.getString("cv"), jbo.getString("ic"), bc));
                            }
                        }
                        // An empty parse counts as failure code 0 and is not cached.
                        if (NBSApi.this.rank.isEmpty()) {
                            NBSApi.this.rank = null;
                            super.onFailed(NBSError.fromErrCode(0));
                            return;
                        }
                        super.onFinished(NBSApi.this.rank);
                    } catch (Exception e) {
                        NBSApi.this.rank = null;
                        super.onFailed(NBSError.fromErrCode(0));
                    }
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        } else if (f != null) {
            f.onFinished(this.rank);
        }
    }

    public void getBookSpecSub(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // pageIndex is 1-based; 0 or below returns silently.
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getbcrmlist");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "6");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    NBSRecommendInfoSet infos = new NBSRecommendInfoSet();
                    JSONArray arr = (JSONArray) object;
                    // Each entry parses inside its own try, so a bad object is skipped and the
                    // others still arrive.
                    while (i < arr.length()) {
                        try {
                            JSONObject jbo = arr.getJSONObject(i);
                            if (jbo.length() > 0) {
                                // oid and sg go through getFloat and a cast to int, so "2.7"
                                // becomes 2. Missing or empty values default to 1 and 0.
                                infos.add(new NBSRecommendInfo(jbo.getString("cv"), jbo.getString("cn"), jbo.getString("sm"), jbo.getString("ptm"), jbo.getString("src"), jbo.getString("ic"), (int) NBSApi.this.getFloat(jbo, "oid", Float.valueOf(1.0f)), (int) NBSApi.this.getFloat(jbo, "sg", Float.valueOf(0.0f))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    super.onFinished(infos);
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getBookSpecSub(Context ctx, final String specSub, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // A null or empty specSub returns silently.
        if (specSub != null && specSub.length() >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getcategoryrecord");
            paraHttp.put("cv", specSub);
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    JSONArray arr = (JSONArray) object;
                    if (arr.length() > 0) {
                        try {
                            JSONObject jbo = arr.getJSONObject(0);
                            if (jbo.length() > 0) {
                                // specSub itself becomes the cv of the result rather than being
                                // read from the answer.
                                super.onFinished(new NBSRecommendInfo(specSub, jbo.getString("cn"), jbo.getString("sm"), jbo.getString("ptm"), jbo.getString("src"), jbo.getString("ic"), (int) NBSApi.this.getFloat(jbo, "oid", Float.valueOf(1.0f)), (int) NBSApi.this.getFloat(jbo, "sg", Float.valueOf(0.0f))));
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached on an empty array, an empty object or a parse error, all reported as
                    // error code 0.
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getAdBanner(Context ctx, String psId, INBSApiCallback f) {
        // No login check here, unlike the other category calls; only a null or empty psId stops
        // the request.
        if (psId != null) {
            if (psId.length() != 0) {
                HashMap<String, String> conn = createConnParams(ctx);
                HashMap<String, String> paraHttp = createQueryParams(true);
                paraHttp.put("ak", "tkr_android");
                paraHttp.put("op", "getcustomcontent");
                paraHttp.put("psid", psId);
                final Context context = ctx;
                new NBSApiExecuter(ctx).execute("category", paraHttp, conn, new NBSApiCallbackProxy(f) {
                    public void onFinished(Object object) {
                        int i = 0;
                        NBSAdInfoSet infos = new NBSAdInfoSet();
                        JSONArray arr = (JSONArray) object;
                        while (i < arr.length()) {
                            try {
                                JSONObject jbo = arr.getJSONObject(i);
                                if (jbo.length() > 0) {
                                    // id is read as a long, the rest as strings. Any missing field
                                    // skips that entry only.
                                    infos.add(new NBSAdInfo(jbo.getString("ctx"), jbo.getString("pt"), jbo.getString("ccu"), jbo.getString("ce"), jbo.getString("cn"), jbo.getLong("id"), jbo.getString("sdtm"), jbo.getString("edtm"), jbo.getString("uptm")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                        // An empty set is a success here, not a failure.
                        super.onFinished(infos);
                    }

                    public void onFailed(NBSError data) {
                        if (!ValueUtil.isEmpty(data)) {
                            NBSApi.this.loginAgainByCode(context, data.errCode);
                        }
                    }
                });
            }
        }
    }

    public void searchBook(Context ctx, String keyword, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // An empty keyword or a page below 1 returns silently.
        if (keyword == null || keyword.length() < 1 || pageIndex < 1) {
            return;
        }
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "searchbooklist");
        paraHttp.put("pi", Integer.toString(pageIndex));
        paraHttp.put("ps", "6");
        paraHttp.put("sck", keyword);
        // opvn=2 is sent with the search.
        paraHttp.put("opvn", "2");
        final Context context = ctx;
        new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
            public void onFinished(Object object) {
                int i = 0;
                try {
                    NBSBookInfoSet data = new NBSBookInfoSet(1);
                    JSONArray arr = (JSONArray) object;
                    while (i < arr.length()) {
                        JSONObject jbo = arr.getJSONObject(i);
                        if (jbo.length() > 0) {
                            // Unlike getAdBanner, there is no per-entry try: one bad entry fails
                            // the whole page with code 0.
                            NBSBookInfo info = new NBSBookInfo(jbo.getString("bn"), jbo.getString("au"), jbo.getString("bt"), 0, null, null, 0, jbo.getString("fm"), jbo.getString("bdu"));
                            info.id = jbo.getString("bid");
                            data.add(info);
                        }
                        i++;
                    }
                    super.onFinished(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    super.onFailed(NBSError.fromErrCode(0));
                }
            }

            public void onFailed(NBSError data) {
                if (!ValueUtil.isEmpty(data)) {
                    NBSApi.this.loginAgainByCode(context, data.errCode);
                }
            }
        });
    }

    public void getHotWordList(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Pages below 1 return silently.
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            paraHttp.put("op", "getremkeyword");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "10");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    try {
                        JSONArray arr = (JSONArray) object;
                        if (arr.length() > 0) {
                            // The array is sized to the answer. An object without kw throws, and
                            // the whole call ends as failure code 0.
                            CharSequence[] data = new CharSequence[arr.length()];
                            while (i < arr.length()) {
                                data[i] = arr.getJSONObject(i).getString("kw");
                                i++;
                            }
                            super.onFinished(data);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty answer is reported as failure code 0, not as an empty array.
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void getUserHotWordList(Context ctx, int pageIndex, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // Pages below 1 return silently.
        if (pageIndex >= 1) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> paraHttp = createQueryParams(true);
            paraHttp.put("ak", "tkr_android");
            // Same parsing as getHotWordList, but op=getsearchkeyword.
            paraHttp.put("op", "getsearchkeyword");
            paraHttp.put("pi", Integer.toString(pageIndex));
            paraHttp.put("ps", "10");
            final Context context = ctx;
            new NBSApiExecuter(ctx).execute("book", paraHttp, conn, new NBSApiCallbackProxy(f) {
                public void onFinished(Object object) {
                    int i = 0;
                    try {
                        JSONArray arr = (JSONArray) object;
                        if (arr.length() > 0) {
                            CharSequence[] data = new CharSequence[arr.length()];
                            while (i < arr.length()) {
                                data[i] = arr.getJSONObject(i).getString("kw");
                                i++;
                            }
                            super.onFinished(data);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty answer or a parse error gives failure code 0.
                    super.onFailed(NBSError.fromErrCode(0));
                }

                public void onFailed(NBSError data) {
                    if (!ValueUtil.isEmpty(data)) {
                        NBSApi.this.loginAgainByCode(context, data.errCode);
                    }
                }
            });
        }
    }

    public void clearUserHotWord(Context ctx, INBSApiCallback f) {
        if (!this.loginInfo.isLogin()) {
            return;
        }
        // The caller's callback goes straight to the executer, with no parsing proxy.
        HashMap<String, String> conn = createConnParams(ctx);
        HashMap<String, String> paraHttp = createQueryParams(true);
        paraHttp.put("ak", "tkr_android");
        paraHttp.put("op", "clearsearchkeyword");
        new NBSApiExecuter(ctx).execute("book", paraHttp, conn, f);
    }

	public void getBookList(Context ctx, String clientVersion, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		
		// An empty clientVersion or a page below 1 returns silently.
		if(clientVersion == null || clientVersion.length() < 1 || pageIndex < 1) return;
		
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("ak", "tkr_android");
		queryParams.put("op", "getbooklist");
		queryParams.put("pi", Integer.toString(pageIndex));
		queryParams.put("ps", "6");
		queryParams.put("cv", clientVersion);
		
		new NBSApiExecuter(ctx).execute("book", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSBookInfoSet infoSet = new NBSBookInfoSet(1);
					JSONArray jsArr = (JSONArray)result;
					for(int i = 0; i < jsArr.length(); i++) {
						JSONObject jso = jsArr.getJSONObject(i);
						if(jso.length() <= 0) continue;
						// isc of 1, missing or empty gives 1 and any other number 0. A non-numeric
						// isc throws and fails the whole page.
						NBSBookInfo bookInfo = new NBSBookInfo(jso.getString("bn"),
								jso.getString("au"), jso.getString("bt"),
								0, null, null,
								getInteger(jso, "isc", 1) == 1 ? 1 : 0,
								jso.getString("fm"), jso.getString("bdu"));
						bookInfo.id = jso.getString("bid");
						infoSet.add(bookInfo);
					}
					super.onFinished(infoSet);
					
				} catch(Exception e) {
					e.printStackTrace();
					// Any parse error fails the whole page with code 0.
					super.onFailed(NBSError.fromErrCode(0));
				}
			}
			
			@Override
			public void onFailed(NBSError error) {
				if (!ValueUtil.isEmpty(error)) {
					loginAgainByCode(ctx, error.errCode);
				}
			}
		});
	}
	
	public boolean downloadBookVol(Context context, NBSBookInfo bookInfo, NBSBookVolume vol) {
		// Each guard returns false without any toast or task.
		if(!loginInfo.isLogin()) return false;
		if(bookInfo == null || bookInfo.id == null) return false;
		if(vol == null || vol.id == null) return false;
		
		try {
			// The query map gets tk from createQueryParams with true.
			HashMap<String, String> queryParams = createQueryParams(true);
			queryParams.put("op", "downloadbookcdn");
			queryParams.put("vid", vol.id);
			queryParams.put("ak", "tkr_android");
			
			// Built with ApplicationInfo.appContext and true rather than the given context.
			NBSApiExecuter executer = new NBSApiExecuter(ApplicationInfo.appContext, true);
			// The string returned by executeSync goes through URLHelper.getBookDownloadCdnUrl and
			// then the executer's encodeUrl before it is used as the download URL.
			String downUrl = executer.executeSync("book", queryParams, null);
			downUrl = URLHelper.getBookDownloadCdnUrl(downUrl);
			downUrl = executer.encodeUrl(downUrl);
			
			// The target file lies in the bookshelf folder and is named after the volume.
			String savefile = makeSaveFilePath(context, vol.name, vol.extName);
			DownloadTask downTask = new DownloadTask(downUrl, savefile, vol.name);
			DownloadService srv = DownloadService.instance();
			// owner and tag let whoever handles the finished task find the book and volume again.
			vol.owner = bookInfo;
			downTask.tag = vol;
			// The download reuses the same headers as the API calls.
			downTask.connParams = createConnParams(context);
			
			// Called on a worker thread (ChargeCenter.downBook): ToastHelper shows it on the main one.
			if(srv.addTask(downTask)) {
				srv.scheduleTask();
				ToastHelper.show(context, R.string.search_page_add_download_task, 1000);
			} else {
				ToastHelper.show(context, R.string.search_page_download_task_exist, 1000);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Every path returns false, whether or not a task was queued.
		return false;
	}
	
	public boolean downloadBookImage(Context context, String imgUrl, String bookId) {
		// A null URL or book id, or no external storage, returns false with no toast.
		if(imgUrl == null || bookId == null) return false;
		if(AndroidHardware.getExternalStoragePath() == null) return false;
		
		try {
			String savefile = null;
			int index = imgUrl.lastIndexOf('.');
			
			if(index >= "http://".length()) {
				String suffix = imgUrl.substring(index);
				// The cover is saved as <cover dir>/<bookId><suffix>. An existing file returns
				// false and starts no download.
				savefile = StorageService.getCoverfDir() + "/" + bookId + suffix;
				if(new File(savefile).exists()) return false;
			} else {
				return false;
			}
			
			DownloadTask downTask = new DownloadTask(imgUrl, savefile, bookId);
			DownloadService srv = DownloadService.instance();
			// The same headers as the API calls are used for the image request.
			downTask.connParams = createConnParams(context);
			
			if(srv.addTask(downTask)) {
				srv.scheduleTask();
				Toast2.makeText(context, context.getString(R.string.search_page_add_download_task), 1000).show();
			} else {
				Toast2.makeText(context, context.getString(R.string.search_page_download_task_exist), 1000).show();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Every path returns false, whether or not the task was queued.
		return false;
	}
	
	public boolean getVipVolInfo(Context ctx, final NBSBookInfo bookInfo, final NBSBookVolume vol, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return false;
		if(bookInfo == null || bookInfo.id == null) return false;
		if(vol == null || vol.id == null) return false;
		// A free volume (downloadType 0) returns before any request.
		if(vol.downloadType == 0) return false;
		
		try {
			HashMap<String, String> queryParams = createQueryParams(true);
			HashMap<String, String> connParams = createConnParams(ctx);
			
			queryParams.put("op", "downloadbookcdn");
			queryParams.put("vid", vol.id);
			queryParams.put("ak", "tkr_android");
			
			new NBSApiExecuter(ctx).execute("book", queryParams, connParams, new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray payInfoArr = (JSONArray)result;
						if(payInfoArr.length() > 0) {
							// Only the first object is parsed. A null result of fromJSON, an empty
							// array or a parse error becomes failure code 0.
							NBSBookPaymentInfo payInfo = NBSBookPaymentInfo.fromJSON(payInfoArr.getJSONObject(0));
							if(payInfo != null) {
								// The pay info is completed with the book and volume that were
								// asked for, which the answer is not read for.
								payInfo.book = bookInfo;
								payInfo.volume = vol;
								super.onFinished(payInfo);
								return;
							}
						}
					} catch(Exception e) {}
					
					super.onFailed(NBSError.fromErrCode(0));
				}
				@Override
				public void onFailed(NBSError error) {
					if (!ValueUtil.isEmpty(error)) {
						// Server errors reach loginAgainByCode only; the callback is not told.
						loginAgainByCode(ctx, error.errCode);
					}
				}
				@Override
				public void onBinaryStream(Object binaryStream) {
					NBSBookPaymentInfo payInfo = new NBSBookPaymentInfo();
					payInfo.book = bookInfo;
					payInfo.volume = vol;
					super.onBinaryStream(payInfo);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean payment(Context ctx, final NBSBookPaymentInfo payInfo, String payMethod, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return false;
		// Each guard returns false without a callback; payInfo.book is read without a null check.
		if(payInfo == null || payInfo.book.id == null) return false;
		if(payInfo.volume == null || payInfo.volume.id == null) return false;
		if(payInfo.volume.downloadType == 0) return false;
		
		try {
			HashMap<String, String> queryParams = createQueryParams(true);
			HashMap<String, String> connParams = createConnParams(ctx);
			
			queryParams.put("op", "downloadbookcdn");
			queryParams.put("vid", payInfo.volume.id);
			// pmd carries payMethod, and pst=confirmed goes with it.
			queryParams.put("pmd", payMethod);
			queryParams.put("pst", "confirmed");
			queryParams.put("ak", "tkr_android");
			
			new NBSApiExecuter(ctx).execute("book", queryParams, connParams, new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray jsArr = (JSONArray)result;
						if(jsArr.length() > 0) {
							// Any non-empty answer counts as success, and the same payInfo object
							// is handed back.
							super.onFinished(payInfo);
							return;
						}
					} catch(Exception e) {}
	
					// An empty array or a parse error is reported as failure code 0.
					super.onFailed(NBSError.fromErrCode(0));
				}
				@Override
				public void onFailed(NBSError error) {
					if (!ValueUtil.isEmpty(error)) {
						loginAgainByCode(ctx, error.errCode);
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private String makeSaveFilePath(Context context, String bookName, String ext) {
		StorageService.instance();
		// The bookshelf folder is read after StorageService.instance() has been called.
		String bookShelfDir = StorageService.getBookShelfDir();
		File file = new File(bookShelfDir);
		// mkdir makes only the last folder level; a missing parent makes it fail quietly, since
		// its result is ignored.
		if(!file.exists()) 
			file.mkdir();
		// A given extension is lower-cased and prefixed with a dot, e.g. "TXT" gives ".txt"; null
		// or empty also gives ".txt".
		if(ext != null && ext.length() != 0)
			ext = "." + ext.toLowerCase();
		else
			ext = ".txt";

		// A name such as "A: B.v1" with extension "epub" gives <bookshelf dir>/ABv1.epub.
		return bookShelfDir + "/" + formatFileNameStr(bookName) + ext;
	}
	
	private final String formatFileNameStr(String bookName) {
		// Removes quote, dot, backslash, slash, colon, star, question mark, double quote, angle
		// brackets, pipe and whitespace; e.g. "A: B.v1" becomes "ABv1".
		String nameStr = bookName.replaceAll("('|\\.|\\\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");
		// The name is cut to 255 characters before the extension is added.
		if(nameStr.length() > 255) nameStr = nameStr.substring(0, 255);
		return nameStr;
	}
	
	public void getBookCommentList(Context ctx, NBSBookInfo bookInfo, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		if(bookInfo == null || bookInfo.id == null) return;
		// Pages below 1 return silently, as do a missing book or id.
		if(pageIndex < 1) return;
		
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "getbookcomment");
		queryParams.put("pi", Integer.toString(pageIndex));
		queryParams.put("ps", "6");
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(ctx).execute("comment", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				NBSBookCommentSet infoSet = new NBSBookCommentSet();
				JSONArray jsArr = (JSONArray)result;
				// Each comment parses inside its own try, so a bad entry is skipped and the rest
				// still arrive.
				for(int i = 0; i < jsArr.length(); i++) {
					try {
						JSONObject jso = jsArr.getJSONObject(i);
						if(jso.length() <= 0) continue;
						NBSBookComment commentInfo = new NBSBookComment(jso.getString("uid"),
								jso.getString("un"), jso.getString("dtm"),
								jso.getString("cmc"), getFloat(jso, "sc", 0.0f));
						infoSet.add(commentInfo);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				super.onFinished(infoSet);
			}
			@Override
			public void onFailed(NBSError error) {
				if (!ValueUtil.isEmpty(error)) {
					loginAgainByCode(ctx, error.errCode);
				}
			}
		});
	}
	
	public void sumbitBookComment(Context context, NBSBookInfo bookInfo, float score, String content, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		// A null content returns silently; an empty string is still sent.
		if(content == null) return;
		
		// The score is clamped to 0..5 before sending, e.g. 7.5 is sent as "5.0" and -1 as "0.0".
		if(score < 0f) score = 0f;
		if(score > 5f) score = 5f;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submitcomment");
		queryParams.put("sc", Float.toString(score));
		queryParams.put("cmc", content);
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		// The caller's callback goes straight to the executer, with no parsing proxy.
		new NBSApiExecuter(context).execute("comment", queryParams, connParams, callback);
	}
	
	public void getBookCollectionList(Context ctx, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		// Pages below 1 return silently.
		if(pageIndex < 1) return;
		
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "getclientcollection");
		queryParams.put("pi", Integer.toString(pageIndex));
		queryParams.put("ps", "6");
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(ctx).execute("collection", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSBookInfoSet infoSet = new NBSBookInfoSet(1);
					JSONArray jsArr = (JSONArray)result;
					for(int i = 0; i < jsArr.length(); i++) {
						JSONObject jso = jsArr.getJSONObject(i);
						if(jso.length() <= 0) continue;
						// Entries are built as in getBookList: an isc of 1 or missing gives 1,
						// other numbers 0.
						NBSBookInfo bookInfo = new NBSBookInfo(jso.getString("bn"),
								jso.getString("au"), jso.getString("bt"),
								0, null, null,
								getInteger(jso, "isc", 1) == 1 ? 1 : 0,
								jso.getString("fm"), jso.getString("bdu"));
						bookInfo.id = jso.getString("bid");
						infoSet.add(bookInfo);
					}
					super.onFinished(infoSet);
					
				} catch(Exception e) {
					e.printStackTrace();
					// One bad entry fails the whole page with code 0.
					super.onFailed(NBSError.fromErrCode(0));
				}
			}
			
			@Override
			public void onFailed(NBSError error) {
				if (!ValueUtil.isEmpty(error)) {
					loginAgainByCode(ctx, error.errCode);
				}
			}
		});
	}
	
	public void collectBook(Context context, NBSBookInfo bookInfo, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		// A missing book or id returns silently.
		if(bookInfo == null || bookInfo.id == null) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submitcollection");
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		// The raw callback gets the answer as the executer delivers it.
		new NBSApiExecuter(context).execute("collection", queryParams, connParams, callback);
	}
	
	public void delCollection(Context context, NBSBookInfo bookInfo, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		// A missing book or id returns silently.
		if(bookInfo == null || bookInfo.id == null) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "delclientcollection");
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("collection", queryParams, connParams, callback);
	}
	
	public void clearCollection(Context context, INBSApiCallback callback) {
		// No session returns silently, without calling the callback.
		if(!loginInfo.isLogin()) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		NBSApiExecuter executer = new NBSApiExecuter(context);
		queryParams.put("op", "clearclientcollection");
		queryParams.put("ak", "tkr_android");
		
		executer.execute("collection", queryParams, connParams, callback);
	}
	
	public String getCurDateString() {
		// 24-hour clock, in the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	
	private float getFloat(JSONObject obj, String name, Float defVal) {
		// defVal is unboxed first, so a null default would throw right here.
		float val = defVal;
		try {
			String jsVal = obj.getString(name);
			// A missing key, caught as JSONException, or an empty string keeps the default. A
			// non-numeric string throws NumberFormatException out to the caller, since only
			// JSONException is caught.
			if(jsVal != null && jsVal.length() != 0)
				val = Float.parseFloat(jsVal);
		} catch(JSONException e) {}
		
		return val;
	}
	
	private int getInteger(JSONObject obj, String name, Integer defVal) {
		// Same rules as getFloat: a missing key or empty string keeps the default, and a bad
		// number throws NumberFormatException to the caller.
		int val = defVal;
		try {
			String jsVal = obj.getString(name);
			if(jsVal != null && jsVal.length() != 0)
				val = Integer.parseInt(jsVal);
		} catch(JSONException e) {}
		
		return val;
	}
	
	private HashMap<String, String> createQueryParams(boolean needAuth) {
		// Every request starts with vw=nml, vsn and ak. Methods that put ak again store the same
		// value, so the map is unchanged.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("vw", "nml");
		params.put("vsn", ApplicationInfo.version);
		params.put("ak", "tkr_android");
		// needAuth adds tk only when a token exists, so after loginAgainByCode clears it no tk is
		// sent at all.
		if(needAuth && loginInfo.token != null)
			params.put("tk", loginInfo.token);
		return params;
	}
	
	private HashMap<String, String> createConnParams(Context ctx) {
		HashMap<String, String> params = new HashMap<String, String>();
		// HTTP headers: a fixed User-Agent and a 60 second Cache-Control.
		params.put("User-Agent", "com.torsaza.framework");
		params.put("Cache-Control", "max-age=60");
		// Connection: Close is added only on Wi-Fi.
		if(AndroidHardware.networkIsWifi(ctx))
			params.put("Connection", "Close");
		return params;
	}
	
	private boolean saveLoginInfo() {
		boolean result = false;
		// Returns false without saving when loginInfo or the StorageService instance is missing.
		// Otherwise the storage result is returned.
		if(loginInfo != null && StorageService.instance() != null) {
			String sdkUserId = AppManager.getInstance().sdkUserId;
			// AppManager's sdkUserId is saved with the session, so autoLogin can tell whose
			// session it was.
			result = StorageService.instance().saveNBSLoginInfo(loginInfo, sdkUserId);
		}
		return result;
	}
	
	public boolean autoLogin(final Context ctx, final String sdkUserId, final INBSApiCallback callback) {
		boolean result = false;
		// Skips when a login is pending, a session exists or storage is missing, and then returns
		// false. Otherwise one path below starts and the result is true.
		if(!loginIsCalling() && !loginInfo.isLogin() && StorageService.instance() != null) {
			// The saved session is a separate object; its fields are copied into loginInfo below
			// instead of replacing it.
			final NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();

			// The saved id has the form "<prefix>_<userId>"; it must match the current user
			String[] strings = new String[0];
			if(info != null && info.sdkUserId != null ) {
				strings = info.sdkUserId.split("_");
			}

			// Register the device when any of these holds: there is no saved info, the saved info
			// is in device mode without a login, the saved id has no "_" part, or the part after
			// the first "_" differs from sdkUserId as saved (null as "null"). For example, "abc_42"
			// splits to ["abc","42"] and matches "42" in any letter case.
			if( info == null || (!info.isLogin() && info.isDeviceLoginMode) || strings.length <= 1
					|| (strings.length > 1 && !strings[1].equalsIgnoreCase(String.valueOf(sdkUserId)))) {
				// sdkUserId doubles as the imei suffix of the device registration.
				deviceReg(ctx, sdkUserId, callback);
				
			} else {
				// Name, password and id are copied before any request. Token and mode are set
				// later by the login callback.
				loginInfo.userName = info.userName;
				loginInfo.password = info.password;
				loginInfo.userID = info.userID;

				// The shelf folder is ready before the login request is sent.
				if (!StringUtil.isEmpty(info.userName))
					onCreatUserCloudBookShelfDir(StorageService.getOnlineCacheDir(), loginInfo.userName);

				// Account mode: resume with the saved token when the saved info still counts as
				// logged in, else log in with the saved password, else register the device.
				if(!info.isDeviceLoginMode) {
					NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {
						
						@Override
						public void onFailed(NBSError e) {
							// Error code -1 is treated as an invalid token, as the log message
							// says.
							if (e.errCode == -1) {
                            	Log.e("onFailed", "令牌失效,清除令牌");
                            	
                            	// With saved credentials, the token is dropped from the saved copy
                            	// and the password is tried. Without them, the saved info is
                            	// deleted and the device registered again.
                            	if(!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password)) {
									info.token = null;
                    		  
                            		// The copy with the null token is saved before the password
                            		// login starts.
                            		StorageService.instance().saveNBSLoginInfo(info, sdkUserId);
                            		// Uses the caller's callback, not cb, so a second -1 from this
                            		// login is not caught here.
                            		userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
	                        	  	
                            	} else {
                            		info.logout();
                            		StorageService.instance().deleteNBSLoginInfo();
					
                            		deviceReg(ctx, sdkUserId, callback);
                            	}
							} else {
								// Other codes reach the caller through the proxy.
								super.onFailed(e);
							}
						}
					};
					if(info.isLogin()) {
						// The token login gets cb, so a -1 answer triggers the recovery above.
						userLogin(ctx, info.token, cb);
					} else {
						// These fallbacks use the caller's callback directly, without the -1
						// recovery.
						if(!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password))
							userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
						else
							deviceReg(ctx, sdkUserId, callback);
					}
					
				} else {
					// Device mode: a -1 answer deletes the saved info and does not tell the
					// caller; other errors go on to it.
					NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {
						
						@Override
						public void onFailed(NBSError e) {
							if(e.errCode == -1) {
								StorageService.instance().deleteNBSLoginInfo();
							} else {
								super.onFailed(e);
							}
						}
					};
					// Resumes the device session with the saved token.
					deviceLogin(ctx, info.token, cb);
				}
			}
			
			// True means a login path was started, not that the login succeeded.
			result = true;
		}
		return result;
	}
	
	public void getPaymentConfig(Context context, INBSApiCallback callback) {
		// This call, submitRecharge and getRechargeHistory require isAccountLogin, whereas the book
		// and collection calls accept any isLogin.
		if(!loginInfo.isAccountLogin()) return;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "getpayconfig");
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("trade", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				// Parsing is left to NBSPaymentConfigSet.fromJSON, with no try around it here.
				super.onFinished(NBSPaymentConfigSet.fromJSON((JSONArray)result));
			}
		});
	}
	
	public void submitRecharge(Context context, final NBSRecharge recharge, INBSApiCallback callback) {
		if(!loginInfo.isAccountLogin()) return;
		// amount, yuan and corp must all be set and positive; e.g. amount 100 with yuan 0 returns
		// silently.
		if(recharge == null || recharge.amount <= 0 || recharge.yuan <= 0d || StringUtil.isEmpty(recharge.corp))
			return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submittrade");
		// amount goes as amt, yuan as my, corp as pwy.
		queryParams.put("amt", Integer.toString(recharge.amount));
		queryParams.put("my", Double.toString(recharge.yuan));
		queryParams.put("pwy", recharge.corp);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("trade", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					// rechargeId is reset first, so an answer without tid leaves it null while the
					// caller still gets onFinished.
					recharge.rechargeId = null;
					
					JSONArray resultArr = (JSONArray)result;
					if(resultArr.length() > 0) {
						JSONObject jso = resultArr.getJSONObject(0);
						recharge.rechargeId = jso.getString("tid");
					}
				} catch(Exception e) {}
				
				// The caller gets its own NBSRecharge object back, with rechargeId filled in.
				super.onFinished(recharge);
			}
		});
	}
	
	public void getRechargeHistory(Context context, int pageIndex, int pageSize, INBSApiCallback callback) {
		// pageIndex and pageSize are sent without range checks, unlike getBookList,
		// getBookCommentList and getBookCollectionList.
		if(!loginInfo.isAccountLogin()) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "getuseramountaddtrade");
		queryParams.put("pi", Integer.toString(pageIndex));
		queryParams.put("ps", Integer.toString(pageSize));
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("trade", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					NBSRechargeSet resultSet = new NBSRechargeSet();
					
					JSONArray resultArr = (JSONArray)result;
					for(int i = 0; i < resultArr.length(); i++) {
						JSONObject jso = resultArr.getJSONObject(i);
						if(jso.length() <= 0) continue;
						NBSRecharge recharge = new NBSRecharge();
						// Every field is required; one missing fails the whole page with code 0.
						recharge.amount = jso.getInt("amt");
						recharge.yuan = jso.getDouble("my");
						recharge.corp = jso.getString("src");
						recharge.rechargeId = jso.getString("tid");
						recharge.submitDate = jso.getString("dtm");
						recharge.status = jso.getString("st");
						resultSet.add(recharge);
					}
				
					// An empty answer gives an empty set, not a failure.
					super.onFinished(resultSet);
				} catch(Exception e) {
					super.onFailed(NBSError.fromErrCode(0));
				}
			}
		});
	}
	
	public void infBookPrice(Context ctx, String volId, String payMode, INBSApiCallback callback, IFeedbackUI ui) {
		// No session or argument checks; a null volId goes into the map as is.
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadbookcdn");
		queryParams.put("vid", volId);
		queryParams.put("ak", "tkr_android");
		// payMode is sent under pmid, and only when it is not null.
		if (payMode != null) {
			queryParams.put("pmid", payMode);
		}
		// The caller's callback is used directly, with feedback through ui.
		new NBSApiExecuter(ctx).execute("book", queryParams, connParams, callback, ui);
	}

    private <T> void setValue(T param, T value) {
    }

    public void confirmedBuyBook(final Context ctx, String volumeId, String paymentId, String paymentMode, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookcdn");
        queryParams.put("vid", volumeId);
        // paymentId is optional as pmid; paymentMode goes as pmd even when null.
        if (paymentId != null) {
            queryParams.put("pmid", paymentId);
        }
        queryParams.put("pmd", paymentMode);
        // The same "ak" value as createQueryParams puts.
        queryParams.put("ak", "tkr_android");
        queryParams.put("pst", "confirmed");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                // Server errors reach loginAgainByCode only; the callback is not told.
                if (ValueUtil.isNotEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        // Only the first object is parsed. A null result of fromJSON, an empty
                        // array or a parse error becomes failure code 0.
                        NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(resultArray.getJSONObject(0));
                        if (info != null) {
                            super.onFinished(info);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                super.onFailed(NBSError.fromErrCode(0));
            }
        };
        new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
    }

    public void cancelBuyBook(Context context, String volumeId, String paymentId, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(context);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookcdn");
        queryParams.put("vid", volumeId);
        // paymentId is optional; pst=canceled is sent with the volume id.
        if (paymentId != null) {
            queryParams.put("pmid", paymentId);
        }
        queryParams.put("pst", "canceled");
        queryParams.put("ak", "tkr_android");
        // The caller's callback gets the raw answer.
        new NBSApiExecuter(context).execute("book", queryParams, connParams, callback, ui);
    }

    public void doPromotion(final Context ctx, String activityId, String paymentId, String status, String paymentMode, String payWay, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitpromotionuserpay");
        queryParams.put("atid", activityId);
        // pmid goes into the map even when paymentId is null; payWay, status and paymentMode are
        // added only when set.
        queryParams.put("pmid", paymentId);
        if (!StringUtil.isEmpty(payWay)) {
            queryParams.put("pwy", payWay);
        }

        if (status != null) {
            queryParams.put("pst", status);
        }

        if (paymentMode != null) {
            queryParams.put("pmd", paymentMode);
        }

        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {

            @Override
            public void onFailed(NBSError error) {
                // The error reaches the caller first and then loginAgainByCode.
                if (!ValueUtil.isEmpty(error)) {
                    super.onFailed(error);
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        JSONObject json = resultArray.getJSONObject(0);
                        // An ms message wins over pay info. When neither yields a value, or
                        // parsing throws, the callback is not called.
                        if (json != null && json.has("ms")) {
                            super.onFinished(json.getString("ms"));
                        } else if (json != null) {
                            NBSBookPaymentInfo info = NBSBookPaymentInfo.fromJSON(json);
                            if (info != null) {
                                super.onFinished(info);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Sent to the "promotion" service.
        new NBSApiExecuter(ctx).execute("promotion", queryParams, connParams, proxy, ui);
    }

    public void getBookDetails(final Context context, String bookId, INBSApiCallback callback, IFeedbackUI ui) {
        // No session or a null bookId does nothing, without a callback.
        if (this.loginInfo.isLogin() && bookId != null) {
            HashMap<String, String> connParams = createConnParams(context);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookdetail");
            queryParams.put("bid", bookId);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    // NBSBookInfo.fromJSON takes the whole answer array; its null result becomes
                    // failure code 0.
                    NBSBookInfo info = NBSBookInfo.fromJSON((JSONArray) result);
                    if (info != null) {
                        // The cloud-shelf copy of this book is updated before the caller is told.
                        NBSApi.this.updateBookInfo(info);
                        super.onFinished(info);
                        return;
                    }

                    super.onFailed(NBSError.fromErrCode(0));
                }

            };
            // This goes to a full URL built from NBSConstant.URL_WEBSITE_V3 plus "book/" instead
            // of a service name.
            new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "book/", queryParams, connParams, proxy, ui);
        }

    }

    public void getBookVolumeList(final Context ctx, String bookId, String orderId, String pageIndex, String pageSize, String orderWay, String volumeType, String iscp, INBSApiCallback callback, IFeedbackUI ui) {
        if (this.loginInfo.isLogin() && bookId != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumelist");
            queryParams.put("bid", bookId);
            // Every optional filter is sent only when it is not null, as the string given.
            if (orderId != null) {
                queryParams.put("oid", orderId);
            }

            if (pageIndex != null) {
                queryParams.put("pi", pageIndex);
            }

            if (pageSize != null) {
                queryParams.put("ps", pageSize);
            }

            if (orderWay != null) {
                queryParams.put("orw", orderWay);
            }

            if (volumeType != null) {
                queryParams.put("bvt", volumeType);
            }

            if (iscp != null) {
                queryParams.put("iscp", iscp);
            }

            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFailed(NBSError error) {
                    // The caller is told first, and then non-empty errors reach loginAgainByCode.
                    super.onFailed(error);
                    if (!ValueUtil.isEmpty(error)) {
                        NBSApi.this.loginAgainByCode(ctx, error.errCode);
                    }
                }

                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        // An empty answer calls neither onFinished nor onFailed.
                        if (resultArray.length() > 0) {
                            NBSBookVolumeSet volumeSet = new NBSBookVolumeSet();
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                if (jsonObject.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = jsonObject.getString("vn");
                                    volume.extName = jsonObject.getString("ext");
                                    volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                    volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                    // downloadType is 1 for an isc of 1, missing or empty, else 0.
                                    // purchaseType below is isc + 1, e.g. isc 0 gives downloadType
                                    // 0 and purchaseType 1.
                                    volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                    volume.id = jsonObject.getString("vid");
                                    // the server's order ids start at 1
                                    volume.index = jsonObject.getInt("oid") - 1;
                                    // getInt throws when isc is absent, and the catch below then
                                    // passes null to the caller.
                                    volume.purchaseType = jsonObject.getInt("isc") + 1;
                                    volume.bookVolumeType = jsonObject.getString("bvt");
                                    // isuc is optional and becomes iscp when present.
                                    if (jsonObject.has("isuc")) {
                                        volume.iscp = jsonObject.getInt("isuc");
                                    }

                                    volumeSet.add(volume);
                                }
                            }
                            super.onFinished(volumeSet);
                        }
                    } catch (Exception e) {
                        // Parse errors reach the caller as onFinished(null), not onFailed.
                        super.onFinished(null);
                    }
                }

            };
            new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    public void getBookVolumeRecord(final Context ctx, String volumeId, INBSApiCallback callback, IFeedbackUI ui) {
        // No session or a null volumeId does nothing, without a callback.
        if (this.loginInfo.isLogin() && volumeId != null) {
            HashMap<String, String> connParams = createConnParams(ctx);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "getbookvolumerecord");
            queryParams.put("vid", volumeId);
            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFailed(NBSError error) {
                    if (!ValueUtil.isEmpty(error)) {
                        // Server errors reach loginAgainByCode only; the callback is not told.
                        NBSApi.this.loginAgainByCode(ctx, error.errCode);
                    }
                }

                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        // An empty answer calls neither onFinished nor onFailed.
                        if (resultArray.length() > 0) {
                            NBSBookVolumeSet volumeSet = new NBSBookVolumeSet();
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                if (jsonObject.length() > 0) {
                                    NBSBookVolume volume = new NBSBookVolume();
                                    volume.name = jsonObject.getString("vn");
                                    volume.extName = jsonObject.getString("ext");
                                    volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                    volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                    volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                    volume.id = jsonObject.getString("vid");
                                    // oid is 1-based on the server, so 1 becomes index 0, as in
                                    // getBookVolumeList.
                                    volume.index = jsonObject.getInt("oid") - 1;
                                    volume.purchaseType = jsonObject.getInt("isc") + 1;
                                    volume.bookVolumeType = jsonObject.getString("bvt");
                                    if (jsonObject.has("isuc")) {
                                        volume.iscp = jsonObject.getInt("isuc");
                                    }

                                    volumeSet.add(volume);
                                }
                            }
                            super.onFinished(volumeSet);
                        }
                    } catch (Exception e) {
                        // Parse errors reach the caller as onFinished(null).
                        super.onFinished(null);
                    }
                }
            };
            new NBSApiExecuter(ctx).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    public boolean getUserFeedbackDetails(final Context ctx, String token, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getusersuggest");
        // The token argument replaces the tk that createQueryParams put.
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    // FeedbackBean.fromJson reads the whole array. An empty array calls nothing.
                    if (resultArray.length() > 0) {
                        super.onFinished(FeedbackBean.fromJson(resultArray));
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        // Returns whatever the executer's execute returns for this request.
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    public void checkIsLatestBookInfo(final Context context, String checkTime, String bookId, String orderId, INBSApiCallback callback, IFeedbackUI ui) {
        // Needs a session, a check time and a book id; otherwise nothing is sent.
        if (this.loginInfo.isLogin() && checkTime != null && bookId != null) {
            HashMap<String, String> connParams = createConnParams(context);
            HashMap<String, String> queryParams = createQueryParams(true);
            queryParams.put("op", "checkislatestbookinfo");
            queryParams.put("bid", bookId);
            queryParams.put("cktm", checkTime);
            if (orderId != null) {
                // orderId is optional as oid.
                queryParams.put("oid", orderId);
            }

            queryParams.put("ak", "tkr_android");
            NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object result) {
                    try {
                        JSONArray resultArray = (JSONArray) result;
                        if (resultArray.length() > 0) {
                            JSONObject jsonObject = resultArray.getJSONObject(0);
                            NBSBookVolume volume;
                            // With vid present, a volume is built from the same fields as in
                            // getBookVolumeList, without bvt and isuc.
                            if (jsonObject.has("vid")) {
                                new NBSBookVolume();
                                volume = new NBSBookVolume();
                                volume.name = jsonObject.getString("vn");
                                volume.extName = jsonObject.getString("ext");
                                volume.word = NBSApi.this.getInteger(jsonObject, "ws", 0);
                                volume.size = NBSApi.this.getInteger(jsonObject, "bs", 0);
                                volume.downloadType = NBSApi.this.getInteger(jsonObject, "isc", Integer.valueOf(1)) == 1 ? 1 : 0;
                                volume.id = jsonObject.getString("vid");
                                volume.index = jsonObject.getInt("oid") - 1;
                                volume.purchaseType = jsonObject.getInt("isc") + 1;
                            } else {
                                volume = null;
                            }

                            // islb is required. uptm and vct are optional, and -1 marks a missing
                            // vct, so a real vct of -1 is left out too.
                            int isLatest = jsonObject.getInt("islb");
                            String updateTime = !jsonObject.has("uptm") ? null : jsonObject.getString("uptm");
                            int volumeCount = !jsonObject.has("vct") ? -1 : jsonObject.getInt("vct");
                            // The caller gets a map with the key islb, plus uptm, vct and vol when
                            // they are present.
                            HashMap<String, Object> info = new HashMap<>();
                            info.put("islb", Integer.valueOf(isLatest));
                            if (updateTime != null) {
                                info.put("uptm", updateTime);
                            }

                            if (volumeCount != -1) {
                                info.put("vct", Integer.valueOf(volumeCount));
                            }

                            if (volume != null) {
                                info.put("vol", volume);
                            }

                            super.onFinished(info);
                        }
                    } catch (Exception e) {
                        // Parse errors reach the caller as onFinished(null).
                        super.onFinished(null);
                    }
                }
            };
            new NBSApiExecuter(context).execute("book", queryParams, connParams, proxy, ui);
        }
    }

    public boolean checkTradeStatus(final Context ctx, String tradeId, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "checktradestatus");
        // tradeId is sent as tid without a null check.
        queryParams.put("tid", tradeId);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        JSONObject jsonObject = resultArray.getJSONObject(0);
                        // Passes the st string on, or null when st is absent. An empty array calls
                        // nothing.
                        if (jsonObject.has("st")) {
                            super.onFinished(jsonObject.getString("st"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        // Returns whatever execute returns for this request.
        return new NBSApiExecuter(ctx).execute("trade", queryParams, connParams, proxy, ui);
    }

    public boolean submitUserSign(final Context ctx, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "submitusersign");
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray resultArray = (JSONArray) result;
                    if (resultArray.length() > 0) {
                        JSONObject jsonObject = resultArray.getJSONObject(0);
                        // The caller gets the ms message, or null when there is none.
                        if (jsonObject.has("ms")) {
                            super.onFinished(jsonObject.getString("ms"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    // Parse errors reach the caller as onFinished(null).
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    public boolean submitUserFeedback(final Context ctx, String suggestion, String qq, String mobile, String token, INBSApiCallback callback, IFeedbackUI ui) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "summitusersuggest");
        queryParams.put("usgt", suggestion);
        queryParams.put("mob", mobile);
        queryParams.put("qq", qq);
        // The token argument replaces the tk that createQueryParams put.
        queryParams.put("tk", token);
        queryParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                try {
                    // The raw answer is passed on unparsed.
                    super.onFinished(result);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    public boolean SyscCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI ui, int pageIndex, int pageSize) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getuseronlinebookshelfs");
        queryParams.put("ak", "tkr_android");
        // A random number in the query makes each request URL differ from the one before.
        queryParams.put("random", Integer.toString(new Random().nextInt()));
        // pi and ps are sent only when both are positive; otherwise neither goes out.
        if (pageIndex > 0 && pageSize > 0) {
            queryParams.put("pi", Integer.toString(pageIndex));
            queryParams.put("ps", Integer.toString(pageSize));
        }

        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFailed(NBSError error) {
                // The wrapped callback gets null rather than the error, and loginAgainByCode then
                // sees the real code.
                super.onFailed(null);
                if (!ValueUtil.isEmpty(error)) {
                    NBSApi.this.loginAgainByCode(ctx, error.errCode);
                }
            }

            @Override
            public void onFinished(Object result) {
                // The list is created outside the try and passed to onFinished below once
                // every entry has been parsed.
                List<BookNetMark> marks = new ArrayList<>();

                try {
                    JSONArray resultArray = (JSONArray) result;
                    int length = resultArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = resultArray.getJSONObject(i);
                        BookNetMark mark = new BookNetMark();
                        if (jsonObject.has("bsid")) {
                            // The shelf record id, which updateCloudBookShelf later sends back as
                            // bsid.
                            mark.recodId = jsonObject.getLong("bsid");
                        }

                        if (jsonObject.has("bkid")) {	// book identity on the service
                            mark.book_identity = jsonObject.getLong("bkid");
                        }

                        if (jsonObject.has("obt")) {	// online book type
                            mark.online_book_type = jsonObject.getString("obt");
                        }

                        if (jsonObject.has("fm")) {	// front image url
                            mark.front_image_url = jsonObject.getString("fm");
                        }

                        if (jsonObject.has("lrbk")) {	// last read book mark on the service
                            // Server bookmarks are 1-based: 1 becomes "0" here, and
                            // addCloudBookShelf adds the 1 back.
                            mark.last_read_bookmark = Integer.toString(jsonObject.getInt("lrbk") - 1);
                        }

                        if (jsonObject.has("bn")) {	// book name
                            mark.book_name = jsonObject.getString("bn");
                        }

                        if (jsonObject.has("lrt")) {	// last read time on the service
                            mark.last_read_time = jsonObject.getString("lrt");
                        }

                        if (jsonObject.has("lrpt")) {	// last read percent on the service
                            // lrpt comes as text and is parsed as a float; a non-numeric value
                            // fails the whole list.
                            mark.last_read_percent = Float.parseFloat(jsonObject.getString("lrpt"));
                        }

                        if (jsonObject.has("lrp")) {	// last read position
                            mark.last_read_position = jsonObject.getLong("lrp");
                        }

                        if (jsonObject.has("lrc")) {	// last read content
                            mark.last_read_content = jsonObject.getString("lrc");
                        }

                        if (jsonObject.has("gpn")) {	// group name
                            mark.group_name = jsonObject.getString("gpn");
                        }

                        if (jsonObject.has("islk")) {	// is lock
                            mark.is_lock = jsonObject.getInt("islk");
                        }

                        if (jsonObject.has("vlut")) {	// volume update time
                            mark.volume_update_time = jsonObject.getString("vlut");
                        }

                        if (jsonObject.has("islb")) {	// book is updated
                            // Any non-zero islb marks the book as updated.
                            mark.Url.isUpdated = jsonObject.getInt("islb") != 0;
                        }

                        if (jsonObject.has("now")) {	// time stamp
                            mark.timeStamp = jsonObject.getString("now");
                        }

                        if (jsonObject.has("cprs")) {
                            // cprs and moid go through getInteger, so an empty value gives 0.
                            mark.cprs = NBSApi.this.getInteger(jsonObject, "cprs", 0);
                        }

                        if (jsonObject.has("moid")) {
                            mark.moid = NBSApi.this.getInteger(jsonObject, "moid", 0);
                        }

                        if (jsonObject.has("woid")) {
                            mark.woid = jsonObject.getString("woid");
                        }

                        if (jsonObject.has("heid")) {
                            mark.heid = jsonObject.getString("heid");
                        }

                        if (jsonObject.has("cheid")) {
                            mark.cheid = jsonObject.getString("cheid");
                        }

                        if (jsonObject.has("cwoid")) {
                            mark.cwoid = jsonObject.getString("cwoid");
                        }

                        if (jsonObject.has("cwochid")) {
                            mark.cwochid = jsonObject.getString("cwochid");
                        }

                        if (jsonObject.has("iswr")) {
                            // iswr is read as an int and stored as its text, e.g. 1 becomes "1".
                            mark.iswr = "" + jsonObject.getInt("iswr");
                        }

                        if (jsonObject.has("wrvd")) {
                            mark.wrvd = jsonObject.getString("wrvd");
                        }

                        if (jsonObject.has("vct")) {	// volume count
                            mark.vct = jsonObject.getString("vct");
                        }

                        if (jsonObject.has("uat")) {
                            mark.uat = jsonObject.getString("uat");
                        }

                        if (jsonObject.has("vn")) {
                            mark.vn = jsonObject.getString("vn");
                        }

                        if (jsonObject.has("vid")) {
                            mark.vid = jsonObject.getString("vid");
                        }
                        if (jsonObject.has("es")) {
                            mark.es = jsonObject.getString("es");
                        }
                        if (jsonObject.has("lvn")) {
                            mark.lvn = jsonObject.getString("lvn");
                        }
                        if (jsonObject.has("oid")) {
                            // oid becomes a 0-based string and isc is raised by one, as in the
                            // volume lists; e.g. oid 3 gives "2" and isc 0 gives "1".
                            mark.oid = Integer.toString(jsonObject.getInt("oid") - 1);
                        }
                        if (jsonObject.has("isc")) {
                            mark.isc = Integer.toString(jsonObject.getInt("isc") + 1);
                        }
                        if (jsonObject.has("es")) {
                            mark.es = jsonObject.getString("es");
                        }
                        if (jsonObject.has("lvn")) {
                            mark.lvn = jsonObject.getString("lvn");
                        }

                        if (jsonObject.has("dput")) {
                            // dput is converted by StringUtil.calculateTime before it is stored.
                            mark.dput = StringUtil
                                    .calculateTime(jsonObject.getString("dput"));	//book volume update time
                        }

                        // creatBookUrl runs after every field above is set.
                        mark.creatBookUrl();
                        marks.add(mark);
                    }
                } catch (Exception e) {
                    // Any parse error drops the whole list and reports failure with null.
                    super.onFailed(null);
                    return;
                }

                super.onFinished(marks);
            }
        };
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, proxy, ui);
    }

    /**
     * 系同他人云书架
     *
     * @return true=执行成功
     */
    public boolean SyscOtherUserCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            String un) {
        // An empty user name returns false with no callback.
        if (StringUtil.isEmpty(un))
            return false;
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "loaduseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        queryParams.put("random", Integer.toString(new Random().nextInt()));
        // un names the other user whose shelf is loaded.
        queryParams.put("un", un);
        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                List<BookNetMark> rst = new ArrayList<BookNetMark>();
                try {
                    JSONArray vs = (JSONArray) result;
                    int len = vs.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject v = vs.getJSONObject(i);
                        BookNetMark bm = new BookNetMark();
                        if (v.has("bsid"))
                            bm.recodId = v.getLong("bsid");
                        if (v.has("bkid"))
                            bm.book_identity = v.getLong("bkid");
                        if (v.has("obt"))
                            bm.online_book_type = v.getString("obt");
                        if (v.has("fm"))
                            bm.front_image_url = v.getString("fm");
                        // As on the own shelf, lrbk and oid drop by one and isc rises by one.
                        if (v.has("lrbk"))
                            bm.last_read_bookmark = Integer.toString(v.getInt("lrbk") - 1);
                        if (v.has("bn"))
                            bm.book_name = v.getString("bn");
                        if (v.has("lrt"))
                            bm.last_read_time = v.getString("lrt");
                        if (v.has("lrpt"))
                            bm.last_read_percent = Float.parseFloat(v.getString("lrpt"));
                        if (v.has("lrp"))
                            bm.last_read_position = v.getLong("lrp");
                        if (v.has("lrc"))
                            bm.last_read_content = v.getString("lrc");
                        if (v.has("gpn"))
                            bm.group_name = v.getString("gpn");
                        if (v.has("islk"))
                            bm.is_lock = v.getInt("islk");
                        if (v.has("vlut"))
                            bm.volume_update_time = v.getString("vlut");
                        if (v.has("islb"))
                            bm.Url.isUpdated = v.getInt("islb") != 0;
                        if (v.has("now"))
                            bm.timeStamp = v.getString("now");
                        // iswr is read as a string here, not as an int as in SyscCloudBookShelf.
                        if (v.has("iswr"))
                            bm.iswr = v.getString("iswr");
                        if (v.has("wrvd"))
                            bm.wrvd = v.getString("wrvd");
                        if (v.has("vct"))
                            bm.vct = v.getString("vct");
                        if (v.has("uat"))
                            bm.uat = v.getString("uat");
                        if (v.has("vn"))
                            bm.vn = v.getString("vn");
                        if (v.has("vid"))
                            bm.vid = v.getString("vid");
                        if (v.has("oid"))
                            bm.oid = Integer.toString(v.getInt("oid") - 1);
                        if (v.has("isc"))
                            bm.isc = Integer.toString(v.getInt("isc") + 1);
                        bm.creatBookUrl();
                        rst.add(bm);
                    }
                } catch (Exception e) {
                }
                // Parse errors are swallowed: the caller gets the marks parsed before the error.
                super.onFinished(rst);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    // Server errors reach loginAgainByCode only; the callback is not told.
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, cloudBookShelfCallback, feedbackUI);
    }

    /**
     * 推荐的书籍列表
     */
    public boolean recommendBook(Context ctx, int nPage, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        // No session check; nPage is sent as pi without a range check.
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getbooklist");
        queryParams.put("ak", "tkr_android");
        queryParams.put("pi", Integer.toString(nPage));
        queryParams.put("ps", "6");
        // Page size 6 and a fixed cv select the recommended list.
        queryParams.put("cv", "xrtjj");
        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, callback, feedbackUI);
    }

    /**
     * 获取批量购买剩余数量
     */
    public boolean obtainBookBatchDownloadNum(final Context ctx, String book_id, INBSApiCallback callback,
            IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "getbookrembatchdowncount");
        queryParams.put("ak", "tkr_android");
        queryParams.put("bid", book_id);

        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                ChargeRemember downInfo = new ChargeRemember();
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // Both rgc and isrm must be present; otherwise a default ChargeRemember
                        // goes back.
                        if (v.has("rgc") && v.has("isrm")) {
                            downInfo.num = v.getInt("rgc");
                            downInfo.remember = v.getInt("isrm");
                        }
                        // An empty array calls nothing, while a parse error still passes the
                        // default object.
                        super.onFinished(downInfo);
                    }
                } catch (Exception e) {
                    super.onFinished(downInfo);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    // Server errors reach loginAgainByCode only; the callback is not told.
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, cloudBookShelfCallback,
                feedbackUI);
    }

    /**
     * 加入云书架
     */
    public boolean addCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            BookNetMark book, String channelCode, String cv, String coid, String rwy) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "adduseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // channelCode, cv, coid and rwy are sent only when not empty.
        if (!StringUtil.isEmpty(channelCode)) {
            queryParams.put("cp", channelCode);
        }
        if (!StringUtil.isEmpty(cv)) {
            queryParams.put("cv", cv);
        }
        if (!StringUtil.isEmpty(coid)) {
            queryParams.put("coid", coid);
        }
        if (!StringUtil.isEmpty(rwy)) {
            queryParams.put("rwy", rwy);
        }
        // book_identity is sent as decimal text, and obt is fixed to "line".
        queryParams.put("bkid", book.book_identity + "");
        queryParams.put("bn", book.book_name);
        queryParams.put("obt", "line");
        queryParams.put("lrt", book.Url.lastReadDate);
        // 以1为基准
        int localLastReadIdx = 1;
        try {
            // Local bookmarks are 0-based, so "4" is sent as lrbk 5. A null or non-numeric value
            // falls back to 1.
            localLastReadIdx = Integer.parseInt(book.last_read_bookmark) + 1;
        } catch (Exception e) {
        }
        queryParams.put("lrbk", Integer.toString(localLastReadIdx));
        // Percent and text position come from the book's last reading bookmark.
        queryParams.put("lrpt", book.Url.lastReadBmc.percent + "");
        queryParams.put("lrp", book.Url.lastReadBmc.txtPos + "");
        queryParams.put("lvut", book.volume_update_time);
        // toString is called on the bookmark content, so it must not be null.
        queryParams.put("lrc", book.Url.lastReadBmc.content.toString());

        // The cover URL and the group name go out only when they are set.
        if (!StringUtil.isEmpty(book.front_image_url)) {
            queryParams.put("fm", book.front_image_url);
        }
        if (!StringUtil.isEmpty(book.group_name)) {
            queryParams.put("gpn", book.group_name);
        }

        // islk is sent only for a positive lock value.
        if (book.is_lock > 0) {
            queryParams.put("islk", book.is_lock + "");
        }

        INBSApiCallback cloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        if (v.has("bsid")) {
                            // The caller gets the new record id as a string, or null when bsid is
                            // absent.
                            super.onFinished(v.getString("bsid"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    // Parse errors reach the caller as onFinished(null).
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, cloudBookShelfCallback,
                feedbackUI);
    }

    /**
     * 更新阅读进度
     *
     * @return true=成功
     */
    public boolean updateCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            BookNetMark book) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "updateuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // bsid is sent only once a record id above 0 is known.
        if (book.recodId > 0) {
            queryParams.put("bsid", book.recodId + "");
        }
        queryParams.put("lrt", book.Url.lastReadDate);
        // 以1为基准
        int localLastReadIdx = 1;
        try {
            // The same 0-based to 1-based shift as in addCloudBookShelf, with 1 when parsing
            // fails.
            localLastReadIdx = Integer.parseInt(book.last_read_bookmark) + 1;
        } catch (Exception e) {
        }
        queryParams.put("lrbk", Integer.toString(localLastReadIdx));
        queryParams.put("lrpt", book.Url.lastReadBmc.percent + "");
        queryParams.put("lrp", book.Url.lastReadBmc.txtPos + "");
        queryParams.put("lvut", book.volume_update_time);
        // toString is called on the content, so it must not be null.
        queryParams.put("lrc", book.Url.lastReadBmc.content.toString());

        if (!StringUtil.isEmpty(book.group_name)) {
            queryParams.put("gpn", book.group_name);
        }

        if (book.is_lock > 0) {
            queryParams.put("islk", book.is_lock + "");
        }

        INBSApiCallback upCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The caller gets null; the answer is not read.
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, upCloudBookShelfCallback,
                feedbackUI);
    }

    public boolean deleteCloudBookShelf(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            String ids) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "deleteuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");
        // ids is sent as bsids exactly as given.
        queryParams.put("bsids", ids);
        INBSApiCallback deleteCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The caller gets null; the answer is not read.
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, deleteCloudBookShelfCallback,
                feedbackUI);
    }

    public boolean upLoadCloudBook(final Context ctx, INBSApiCallback callback, IFeedbackUI feedbackUI,
            List<BookNetMark> books) {
        // An empty list returns false before any work.
        final int size = books.size();
        if (size == 0) {
            return false;
        }
        String groupForm = null;
        try {
            JSONArray groupData = new JSONArray();
            for (int i = 0; i < size; i++) {
                BookNetMark rep = books.get(i);
                // 需要上传的
                if (rep.Url.isNeedUpload) {
                    JSONObject v = new JSONObject();
                    // The bookmark index comes from innerFilePath of the parsed file URL; an empty
                    // one is treated as "0", which gives lrbk 1.
                    KJFileUrl url = KJFileUrl.parse(rep.Url.url);
                    if (StringUtil.isEmpty(url.innerFilePath)) {
                        url.innerFilePath = "0";
                    }
                    // bsid goes only for books that already have a server record.
                    if (rep.Url.netRecodId > 0) {
                        v.put("bsid", rep.Url.netRecodId);
                    }
                    v.put("lrt", rep.Url.lastReadDate);

                    // 以1为基准
                    int localLastReadIdx = 1;
                    try {
                        // Parsed and shifted to 1-based, e.g. "7" becomes "8". Non-numeric values
                        // keep the 1.
                        localLastReadIdx = Integer.parseInt(url.innerFilePath) + 1;
                    } catch (Exception e) {
                    }
                    v.put("lrbk", Integer.toString(localLastReadIdx));
                    // Percent and position go in as numbers, not as strings as in the single-book
                    // calls.
                    v.put("lrpt", rep.Url.lastReadBmc.percent);
                    v.put("lrp", rep.Url.lastReadBmc.txtPos);
                    v.put("lvut", rep.volume_update_time);
                    groupData.put(v);
                }
            }
            if (groupData.length() > 0) {
                // The batch goes in the body as uuos=<JSON array>, e.g.
                // uuos=[{"lrbk":"1","lrpt":0.5,...}].
                groupForm = "uuos=" + groupData.toString();
            }
        } catch (Exception e) {
        }
        // With no book marked for upload, or when building failed, the call returns false without
        // a request.
        if (StringUtil.isEmpty(groupForm))
            return false;
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "updatebatchuseronlinebookshelf");
        queryParams.put("ak", "tkr_android");

        INBSApiCallback upCloudBookShelfCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(null);
            }

            @Override
            public void onFailed(NBSError error) {
                if (!ValueUtil.isEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        // Sent to URL_WEBSITE + "user/" with the body. The query still carries op, ak and tk.
        return new NBSApiExecuter(ctx).excuteURL(NBSConstant.URL_WEBSITE + "user/", queryParams, connParams,
                upCloudBookShelfCallback, feedbackUI, groupForm);
    }

    // /////////////////////////////////////////电子书支付接口/////////////////////////////////////////////

    /**
     * 验证图书是否已收费
     */
    public final boolean checkBookCharge(Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        // Passes null for cv, coid and rwy.
        return checkBookCharge(ctx, volumeID, orderID, offerID, payModeId, null, null, null, callback, feedbackUI);
    }

    public final boolean checkBookCharge(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, String cv, String coid, String rwy, INBSApiCallback callback, IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadbookvalid");
        queryParams.put("vid", volumeID);
        queryParams.put("ak", "tkr_android");
        // payModeId, orderID and offerID are optional; offerID goes as bid.
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }
        // svid and soid repeat the volume and order ids; soid goes in even when orderID is empty.
        queryParams.put("svid", volumeID);
        queryParams.put("soid", orderID);
        // rgc=200, isc=true and pmd=amt are fixed for this check.
        queryParams.put("rgc", "200");
        queryParams.put("isc", "true");
        queryParams.put("pmd", "amt");

        // cv, coid and rwy are added only when not empty.
        if (!StringUtil.isEmpty(cv)) {
            queryParams.put("cv", cv);
        }
        if (!StringUtil.isEmpty(coid)) {
            queryParams.put("coid", coid);
        }
        if (!StringUtil.isEmpty(rwy)) {
            queryParams.put("rwy", rwy);
        }

        INBSApiCallback chargeCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        if (v.has("st")) // 存在st时为NBSChapterBatchPayInfo对象
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(v));
                        else if (v.has("ms")) // 存在ms时为正常状态
                            super.onFinished("ok");
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // Server errors reach loginAgainByCode only; the callback is not told.
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, chargeCallback, feedbackUI);
    }

    /**
     * 验证图书是否需要密钥
     */
    public boolean checkNeedKey(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, final INBSApiCallback callback, final IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadcachekey");
        queryParams.put("vid", volumeID);
        queryParams.put("ak", "tkr_android");
        // The same query as checkBookCharge, with op=downloadcachekey and without cv, coid and
        // rwy.
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }
        // svid and soid repeat the ids; soid goes in even when orderID is empty.
        queryParams.put("svid", volumeID);
        queryParams.put("soid", orderID);
        queryParams.put("rgc", "200");
        queryParams.put("isc", "true");
        queryParams.put("pmd", "amt");

        INBSApiCallback keyCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    // st gives NBSChapterBatchPayInfo, vok gives the raw array; anything else, an
                    // empty array or a parse error gives null.
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        if (v.has("st")) // 包含st属性时返回NBSChapterBatchPayInfo对象
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(v));
                        else if (v.has("vok")) // 包含vok属性时返回原始结果
                            super.onFinished(result);
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
                // This proxy also forwards the failure to the wrapped callback.
                super.onFailed(error);
            }
        };
        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, keyCallback, feedbackUI);
    }

    /**
     * 重新检验图书密钥情况
     */
    public boolean confirmedNeedKey(final Context ctx, String volumeID, String orderID, String offerID,
            String payModeId, String payMode, String upPmId, String payWay, boolean isRemember,
            INBSApiCallback callback, IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "downloadcachekey");
        queryParams.put("vid", volumeID);
        if (payModeId != null) {
            queryParams.put("pmid", payModeId);
        }
        // payMode goes as pmd even when null, with pst=confirmed.
        queryParams.put("pmd", payMode);
        queryParams.put("ak", "tkr_android");
        queryParams.put("pst", "confirmed");
        // isRemember is sent as "1" or "0".
        if (isRemember) {
            queryParams.put("isrm", "1");
        } else {
            queryParams.put("isrm", "0");
        }
        // upPmId, payWay, orderID and offerID are sent only when not empty.
        if (!StringUtil.isEmpty(upPmId)) {
            queryParams.put("upmid", upPmId);
        }
        if (!StringUtil.isEmpty(payWay)) {
            queryParams.put("pwy", payWay);
        }
        if (!StringUtil.isEmpty(orderID)) {
            queryParams.put("oid", orderID);
        }
        if (!StringUtil.isEmpty(offerID)) {
            queryParams.put("bid", offerID);
        }

        INBSApiCallback confirmCallback = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray vs = (JSONArray) result;
                    if (vs.length() > 0) {
                        JSONObject v = vs.getJSONObject(0);
                        // vok comes back as a string, a tid means pay info, and anything else
                        // gives null.
                        if (v.has("vok"))
                            super.onFinished(v.getString("vok"));
                        else if (v.has("tid"))
                            super.onFinished(NBSBookPaymentInfo.fromJSON(v));
                        else
                            super.onFinished(null);
                    } else {
                        super.onFinished(null);
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    // Server errors reach loginAgainByCode only; the callback is not told.
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        return new NBSApiExecuter(ctx).execute("book", queryParams, connParams, confirmCallback, feedbackUI);
    }

    /**
     * 找回密码
     *
     * @return true=执行成功
     */
    public final boolean forgetPassword(final Context ctx, String userId, INBSApiCallback callback,
            IFeedbackUI feedbackUI) {
        HashMap<String, String> connParams = createConnParams(ctx);
        // This request builds its query params with false, so no token is sent.
        HashMap<String, String> queryParams = createQueryParams(false);
        queryParams.put("op", "forgetpassword");
        // userId is sent as un.
        queryParams.put("un", userId);
        queryParams.put("ak", "tkr_android");
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, callback, feedbackUI);
    }

    /**
     * 切换支付方式
     *
     * @return true=执行成功
     */
    public final boolean changePayMode(final Context ctx, long bookMarkId) {
        HashMap<String, String> connParams = createConnParams(ctx);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", "changebookpaymode");
        // bookMarkId is sent as bid, in decimal.
        queryParams.put("bid", Long.toString(bookMarkId));
        queryParams.put("ak", "tkr_android");

        // A plain NBSApiCallback, not a proxy: success shows a toast and errors are shown through
        // showErr.
        NBSApiCallback payCallback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                ToastHelper.show(ctx, R.string.charge_tip_txt8);
            }

            @Override
            public void onFailed(NBSError error) {
                showErr(ctx, error);
                // Non-empty errors also go to loginAgainByCode.
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };

        // A WaitDialog built here serves as the feedback UI, with a "please wait" message.
        WaitDialog ui = new WaitDialog(ctx, true);
        ui.setMessage(R.string.please_wait);
        return new NBSApiExecuter(ctx).execute("user", queryParams, connParams, payCallback, ui);
    }

    public boolean Sign(Context ctx, String userId, String pwd, String androidId,
            final INBSApiCallback callback, IFeedbackUI feedbackUI) {
        // forceLogin false and getPrivateKey true are used here.
        return Sign(ctx, false, userId, pwd, androidId, callback, feedbackUI);
    }

    public boolean Sign(Context ctx, boolean forceLogin, String userId, String pwd,
            String androidId, final INBSApiCallback callback, IFeedbackUI feedbackUI) {
        // getPrivateKey is true here, so the answer is reduced to tcttr.
        return Sign(ctx, forceLogin, userId, pwd, androidId, true, callback, feedbackUI);
    }

    public boolean Sign(Context context, boolean autoLogin, String token, String token1, String token2, boolean getPrivateKey, INBSApiCallback callback, IFeedbackUI feedback) {
        INBSApiCallback tmp = callback;
        // With getPrivateKey the caller gets the tcttr string, or null when it is missing or
        // parsing fails. Without it the raw callback is used.
        if (getPrivateKey) {
            tmp = new NBSApiCallbackProxy(callback) {
				@Override
                public void onFinished(Object result) {
                    String ret = null;
                    try {
                        JSONArray tmp = (JSONArray) result;
                        if (tmp.length() > 0) {
                            ret = tmp.getJSONObject(0).getString("tcttr");
                        }
                    } catch (Exception e) {
                    }
                    super.onFinished(ret);
                }

				@Override
                public void onFailed(NBSError err) {
                    if (ValueUtil.isNotEmpty(err)) {
                        // In that mode server errors reach loginAgainByCode only.
                        loginAgainByCode(context, err.errCode);
                    }
                }
            };
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        // autoLogin picks getprivatekeydecode, and false picks getprivatekey.
        if (autoLogin) {
            query.put("op", "getprivatekeydecode");
        } else {
            query.put("op", "getprivatekey");
        }
        query.put("ak", "tkr_android");
        // token, token1 and token2 are sent as ctx, pks and pkt.
        query.put("ctx", token);
        query.put("pks", token1);
        query.put("pkt", token2);
        return new NBSApiExecuter(context).execute("system", query, conn, tmp, feedback);
    }

    public boolean SubmitFastPayInfo(final Context context, boolean autoLogin, String payConfigMain, String userName, String payWay, String payCardNum, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submituserpaychannel");
        query.put("ak", "tkr_android");
        // drt=add; userName is sent as tid.
        query.put("drt", "add");
        query.put("pcid", payConfigMain);
        query.put("tid", userName);
        // payWay and payCardNum are optional, as pscid and tpcid.
        if (!StringUtil.isEmpty(payWay)) {
            query.put("pscid", payWay);
        }
        if (!StringUtil.isEmpty(payCardNum)) {
            query.put("tpcid", payCardNum);
        }
        return new NBSApiExecuter(context).execute("trade", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
            }

            // As in many requests of this class, a failure is handled by loginAgainByCode and not
            // forwarded to the caller.
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean getDefaultPayConfig(final Context context, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getpayconfig");
        query.put("ak", "tkr_android");
        // iscq=true and an empty pcsid are fixed for this query.
        query.put("iscq", "true");
        query.put("pcsid", "");
        return new NBSApiExecuter(context).execute("trade", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // An empty array or a parse error leaves a default RechargeInfo to pass on.
                RechargeInfo info = new RechargeInfo();
                try {
                    JSONArray arr = (JSONArray) result;
                    if (arr.length() > 0) {
                        info = RechargeInfo.fromJSON(arr.getJSONObject(0));
                    }
                } catch (Exception e) {
                }
                super.onFinished(info);
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    // Server errors reach loginAgainByCode only; the callback is not told.
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, INBSApiCallback callback, WaitDialog feedback, String pmid) {
        // pmid is kept on the instance before the shared overload runs.
        this.pmid = pmid;
        return getSMSTorsazaTid(context, type, phone_num, price, callback, feedback);
    }

    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, String pcsid, INBSApiCallback callback, WaitDialog feedback) {
        // pcsid is kept on the instance before the shared overload runs.
        this.pcsid = pcsid;
        return getSMSTorsazaTid(context, type, phone_num, price, callback, feedback);
    }

    public boolean getSMSTorsazaTid(Context context, int type, String phone_num, String price, INBSApiCallback callback, WaitDialog feedback) {
        String op;
        String paytype;
        String[] payTypes = {"移动短信", "联通短信", "电信短信", "微派支付", "微信支付", "优易付支付", "RDO支付", "开阅支付"};
        String mobilePay = null;
        // type picks op and pay way: 14 → hdwxpay, 15 and 17 → submittrade, 18 → submittradezssq,
        // 19 → submittradekj. Any other type puts null for both.
        switch (type) {
            case 15:
                op = "submittrade";
                paytype = payTypes[3];
                break;
            case 17:
                op = "submittrade";
                paytype = payTypes[5];
                break;
            case 18:
                op = "submittradezssq";
                paytype = payTypes[6];
                break;
            case 19:
                op = "submittradekj";
                paytype = payTypes[7];
                break;
            case 14:
                op = "hdwxpay";
                paytype = payTypes[4];
                break;
            default:
                op = null;
                paytype = null;
                break;
        }
        HashMap<String, String> connParams = createConnParams(context);
        HashMap<String, String> queryParams = createQueryParams(true);
        queryParams.put("op", op);
        queryParams.put("vw", "nml");
        // price goes as amt and phone_num as my.
        queryParams.put("amt", price);
        queryParams.put("my", phone_num);
        queryParams.put("pwy", paytype);
        // type is also sent as pcid, e.g. 19 gives "19".
        queryParams.put("pcid", Integer.toString(type));
        if (!StringUtil.isEmpty(mobilePay)) {
            queryParams.put("ydm", mobilePay);
        }
        // A pmid stored by an earlier call is sent as well.
        if (this.pmid != null) {
            queryParams.put("pmid", this.pmid);
        }
        // Only type 19 adds pcsid, taken from the instance.
        if (19 == type) {
            queryParams.put("pcsid", this.pcsid);
        }
        return new NBSApiExecuter(context).execute("trade", queryParams, connParams, callback, feedback);
    }

    public boolean getOneShareDetails(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "wxconfigV2");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE + "adv/Default.ashx", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arr = (JSONArray) result;
                    // Gson maps the whole array to a List of OneShareUtil; a parse error gives
                    // null.
                    super.onFinished(arr != null ? (List) new Gson().fromJson(arr.toString(), new TypeToken<List<OneShareUtil>>() {
                    }.getType()) : null);
                } catch (Exception err) {
                    super.onFinished(null);
                }
            }

            public void onFailed(NBSError err) {
                // Failures reach the caller as null rather than the error.
                super.onFailed(null);
            }
        }, feedback);
    }

    public boolean getShareSignInfo(final Context context, INBSApiCallback callback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getShareSignInfo");
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arr = (JSONArray) result;
                    OneShareInfo info = null;
                    try {
                        // Only the first object is read; an empty array throws inside and the
                        // caller gets null.
                        JSONObject jsonObject = arr.getJSONObject(0);
                        if (jsonObject != null) {
                            info = (OneShareInfo) new Gson().fromJson(jsonObject.toString(), OneShareInfo.class);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    super.onFinished(info);
                } catch (Exception e2) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                // Errors are passed on unchanged, without loginAgainByCode.
                super.onFailed(err);
            }
        }, null);
    }

    public boolean submitShareSign(Context context) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "summitShareSign");
        query.put("ak", "tkr_android");
        // The answer is parsed but nothing is passed back, since this callback wraps no caller.
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE_V3 + "share/Default.ashx", query, conn, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray jsonArray = (JSONArray) result;
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject != null) {
                        jsonObject.getInt("rs");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception err) {
                }
            }

            @Override
            public void onFailed(NBSError err) {
            }
        }, null);
    }

    public boolean upLoadOnClickCount(final Context context, String cp, String bids, int clickCount, INBSApiCallback callback) {
        // Zero or negative counts return false without a request.
        if (clickCount <= 0) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submittotaldt");
        query.put("ak", "tkr_android");
        // cp and bids are sent only when not empty, bids as aid.
        if (!StringUtil.isEmpty(cp)) {
            query.put("cp", cp);
        }
        if (!StringUtil.isEmpty(bids)) {
            query.put("aid", bids);
        }
        query.put("ct", Integer.toString(clickCount));
        // A random rnd gives each request a different URL.
        query.put("rnd", Integer.toString(new Random().nextInt()));
        // Goes to a fixed full URL, not one built from NBSConstant.
        return new NBSApiExecuter(context).excuteURL("http://total.reader.example/v1/system/", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // The caller gets null; the answer is not read.
                super.onFinished(null);
            }
        }, null);
    }

    public boolean downBatchChapter(Context context, String bid, String svid, int soid, int rgc, boolean isonline, String pwdat, boolean isneedvip, String pmd, String pwdpmid, String upmid, String rgbvip, String rdocp, String vipuuid, String payway, int isfc, INBSApiCallback callback, IFeedbackUI feedback) {
        // Passes isrm false.
        return downBatchChapter(context, bid, svid, soid, rgc, isonline, pwdat, isneedvip, pmd, pwdpmid, upmid, rgbvip, rdocp, vipuuid, payway, false, isfc, callback, feedback);
    }

    public boolean downBatchChapter(final Context context, String bid, String svid, int soid, int rgc, boolean isonline, String pwdat, boolean isneedvip, String pmd, String pwdpmid, String upmid, String rgbvip, String rdocp, String vipuuid, String payway, boolean isrm, int isfc, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "downloadbatchcachekey");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        query.put("svid", svid);
        // soid is 0-based here and sent 1-based, e.g. 0 becomes "1".
        query.put("soid", Integer.toString(soid + 1));
        query.put("rgc", Integer.toString(rgc));
        // isonline goes out as "true" or "false".
        query.put("isc", Boolean.toString(isonline));
        query.put("pmd", pmd);
        // isrm is sent only when pwdat equals "confirmed" ignoring case.
        if (!StringUtil.isEmpty(pwdat) && "confirmed".equalsIgnoreCase(pwdat)) {
            if (isrm) {
                query.put("isrm", "1");
            } else {
                query.put("isrm", "0");
            }
        }
        query.put("isfc", Integer.toString(isfc));
        // isvip=true is added only when a VIP is needed.
        if (isneedvip) {
            query.put("isvip", "true");
        }
        if (!StringUtil.isEmpty(pwdat)) {
            query.put("pst", pwdat);
        }
        if (!StringUtil.isEmpty(pmd)) {
            query.put("pmid", pwdpmid);
        }
        if (!StringUtil.isEmpty(pmd)) {
            query.put("upmid", upmid);
        }
        // rgbvip goes as pwy, rdocp as cv, vipuuid as coid and payway as rwy.
        if (!StringUtil.isEmpty(rgbvip)) {
            query.put("pwy", rgbvip);
        }
        if (!StringUtil.isEmpty(rdocp)) {
            query.put("cv", rdocp);
        }
        if (!StringUtil.isEmpty(vipuuid)) {
            query.put("coid", vipuuid);
        }
        if (!StringUtil.isEmpty(payway)) {
            query.put("rwy", payway);
        }
        // A random rnd gives each request a different URL.
        query.put("rnd", Integer.toString(new Random().nextInt()));
        return new NBSApiExecuter(context).execute("book", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    if (array == null || array.length() <= 0) {
                        super.onFinished(null);
                    } else {
                        JSONObject obj = array.getJSONObject(0);
                        // st gives NBSChapterBatchPayInfo. Otherwise the whole array is parsed for
                        // a non-VIP call and only the first object for a VIP call.
                        if (obj.has("st")) {
                            super.onFinished(NBSChapterBatchPayInfo.fromJSON(obj));
                        } else if (!isneedvip) {
                            super.onFinished(NBSChapterBatchListInfo.parseJson(array));
                        } else {
                            super.onFinished(NBSChapterBatchListInfo.formJson(obj));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors reach the caller as onFinished(null).
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean obtainFreeVip(final Context context, String atid, INBSApiCallback callback, IFeedbackUI feedback) {
        // An empty atid returns false without a request.
        if (StringUtil.isEmpty(atid)) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submitlotteryactivity");
        query.put("atid", atid);
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                // pmid stays 0 when the field is empty; an ms message gives null instead.
                int pmid = 0;
                try {
                    JSONArray array = (JSONArray) result;
                    if (array.length() > 0) {
                        JSONObject obj = array.getJSONObject(0);
                        if (obj.has("ms")) {
                            super.onFinished(null);
                        } else {
                            String tmp = obj.getString("pmid");
                            if (!StringUtil.isEmpty(tmp)) {
                                pmid = Integer.parseInt(tmp);
                            }
                            // The caller gets an Integer, e.g. "12" becomes 12.
                            super.onFinished(pmid);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean userSignTag(final Context context, String atid, String code, String num, INBSApiCallback callback, IFeedbackUI feedback) {
        // An empty atid returns false without a request.
        if (StringUtil.isEmpty(atid)) {
            return false;
        }
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submitusersignactivity");
        query.put("ak", "tkr_android");
        query.put("atid", atid);
        // code goes as dpd and num as dtm; pmid=1 and isrs=true are fixed.
        query.put("dpd", code);
        query.put("dtm", num);
        query.put("pmid", "1");
        query.put("isrs", "true");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray tmp = (JSONArray) result;
                    if (tmp.length() > 0) {
                        JSONObject json = tmp.getJSONObject(0);
                        if (json.has("ms")) {
                            // json.get gives the ms value as stored, not forced to a string.
                            super.onFinished(json.get("ms"));
                        } else {
                            super.onFinished(null);
                        }
                    }
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public boolean obtainSignIn(final Context context, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getusersignactivity");
        // The channel id goes along as cid.
        query.put("cid", ChannelID.getChannelID(context));
        query.put("ak", "tkr_android");
        return new NBSApiExecuter(context).execute("promotion", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    // The raw answer is passed on unparsed.
                    super.onFinished(result);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public final boolean OpenFenTuiBook(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedBack) {
        // The URL comes from getBookDetailJsonUrl, and no query or header maps are passed.
        String url = getBookDetailJsonUrl(bid);
        return new NBSApiExecuter(context).excuteURL(url, null, null, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    // A null or empty array gives null; otherwise NBSBookInfo.fromJSON reads the
                    // whole array.
                    super.onFinished((array == null || array.length() <= 0) ? null : NBSBookInfo.fromJSON(array));
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedBack, null);
    }

    public final boolean getBookRemDetail(final Context context, String bid, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getbookremdetail");
        query.put("ak", "tkr_android");
        query.put("bid", bid);
        return new NBSApiExecuter(context).execute("book", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray array = (JSONArray) result;
                    String code = null;
                    // code stays null unless the first object has decp.
                    if (!(array == null || array.length() <= 0 || !array.getJSONObject(0).has("decp"))) {
                        code = array.getJSONObject(0).getString("decp");
                    }
                    super.onFinished(code);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (ValueUtil.isNotEmpty(err)) {
                    loginAgainByCode(context, err.errCode);
                }
            }
        }, feedback);
    }

    public final boolean uploadLocalBook(Context context, String bids, INBSApiCallback callback, IFeedbackUI feedback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "submituserlocalbookdata");
        query.put("ak", "tkr_android");
        // The body is "ulbd=" + bids; a null bids passes null as the body.
        String sendData = bids != null ? "ulbd=" + bids : bids;
        return new NBSApiExecuter(context).excuteURL("http://total.reader.example/v1/system/", query, conn, callback, feedback, sendData);
    }

    public final boolean senLogToServer(Context context, String error) {
        // Sends with no callback.
        return senLogToServer(context, error, null);
    }

    /** callback (may be null) gets the server's answer. */
    public final boolean senLogToServer(Context context, String error, INBSApiCallback callback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "errlog");
        query.put("ak", "tkr_android");
        // Builds a text block: a separator line, then key=value pairs each ending in ';', then the
        // error, e.g. "time=...;version=...;buildCode=12;brand=...;device=...;".
        StringBuffer buf = new StringBuffer();
        buf.append("==========================================\n");
        buf.append("time=").append(StringUtil.timeForamt(System.currentTimeMillis())).append(";");
        buf.append("version=").append(ApplicationInfo.version).append(";");
        int buildCode = AndroidHardware.getVersionCode(context);
        buf.append("buildCode=").append(buildCode).append(";");
        buf.append("brand=").append(Build.BRAND).append(";");
        buf.append("device=").append(Build.DEVICE).append(";");
        // The user name is read through ApplicationInfo.nbsApi rather than this instance.
        String userName = ApplicationInfo.nbsApi.getUserName();
        // username is added only when not empty, and then followed by a line break.
        if (!StringUtil.isEmpty(userName)) {
            buf.append("username=").append(userName).append(";\n");
        }
        buf.append(error).append("\n");
        String message = buf.toString();
        // The log is sent as the request body.
        return new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE + "ErrorLog/", query, conn, new NBSApiCallbackProxy(callback), null, message);
    }

    /** 分享赠送欣豆 */
    public boolean onShareGift(final Context ctx, final String bid, INBSApiCallback callback, IFeedbackUI ui) {
        boolean ret = false;
        // An empty bid returns false without a request.
        if (!StringUtil.isEmpty(bid)) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> params = createQueryParams(true);
            params.put("op", "submitusersharebook");
            params.put("ak", "tkr_android");
            params.put("bid", bid);
            NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
                @Override
                public void onFinished(Object args) {
                    try {
                        String msg = null;
                        JSONArray my = (JSONArray) args;
                        if (my != null && my.length() > 0) {
                            JSONObject obj = my.getJSONObject(0);
                            if (obj.has("ms")) {
                                msg = obj.getString("ms");
                            }
                        }
                        // The caller gets the ms text, or null when there is none.
                        super.onFinished(msg);
                    } catch (Exception e) {
                        // A parse error gives "" rather than null.
                        super.onFinished("");
                    }
                }

                @Override
                public void onFailed(NBSError error) {
                    if (ValueUtil.isNotEmpty(error)) {
                        // Server errors reach loginAgainByCode only; the callback is not told.
                        loginAgainByCode(ctx, error.errCode);
                    }
                }
            };
            NBSApiExecuter executer = new NBSApiExecuter(ctx);
            ret = executer.execute("promotion", params, conn, cbp, ui);
        }
        return ret;
    }

    /** 邀请好友 */
    public boolean uploadYQNumber(Context ctx, String accept, INBSApiCallback callback, IFeedbackUI ui) {
        boolean ret = false;
        // An empty accept returns false without a request.
        if (!StringUtil.isEmpty(accept)) {
            HashMap<String, String> conn = createConnParams(ctx);
            HashMap<String, String> params = createQueryParams(true);
            params.put("op", "touserinvite");
            params.put("ak", "tkr_android");
            // atid is fixed; accept is sent as un.
            params.put("atid", "50");
            params.put("un", accept);
            NBSApiExecuter executer = new NBSApiExecuter(ctx);
            ret = executer.execute("user", params, conn, callback, ui);
        }
        return ret;
    }
    /**获取热门搜索*/
    
	public boolean GetHotSearch(final Context ctx, final INBSApiCallback callback, IFeedbackUI ui) {
        NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object args) {
                try {
                    // Calls the original callback directly rather than super; if it throws,
                    // super.onFinished(null) runs.
                    callback.onFinished(args);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };
        
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        // getHotSearch gives null without a session, and that null URL is handed to excuteURL.
        return executer.excuteURL(getHotSearch(ctx), null, null, cbp, ui);
	}
	
	/**获取猜你喜欢*/
    
	public boolean GetLike(final Context ctx, final INBSApiCallback callback, IFeedbackUI ui ,String bton) {
        NBSApiCallbackProxy cbp = new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object args) {
                try {
                    // As in GetHotSearch, the original callback is called directly.
                    callback.onFinished(args);
                } catch (Exception e) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                if (ValueUtil.isNotEmpty(error)) {
                    loginAgainByCode(ctx, error.errCode);
                }
            }
        };
        NBSApiExecuter executer = new NBSApiExecuter(ctx);
        // getLikeUrl gives null without a session, and that null URL is handed to excuteURL.
        return executer.excuteURL(getLikeUrl(ctx, bton), null, null, cbp, ui);
	}

    public String getHomeUrl(Context context) {
        // Home, category, book list, rank, search, help and classify pages go through
        // getHomeUrlImpl, which adds no token.
        return getHomeUrlImpl(context, NBSConstant.OP_MAIN_NEW);
    }

    public String getCategoryUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_CATEGORY_NEW);
    }

    public String getBookListUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_BOOKLIST_NEW);
    }

    public String getChoseUrl(Context context) {
        // getChoseUrlImpl builds the same tail as getHomeUrlImpl, without a token.
        return getChoseUrlImpl(context, NBSConstant.OP_CHOSE);
    }

    public String getRankUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_RANK);
    }

    public String getSearchUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_SEARCH_NEW);
    }

    public String getHelpUrl(Context context) {
        return getHomeUrlImpl(context, "Helpinfo");
    }

    public String getUserUrl(Context context) {
        // getUserUrlImpl adds the token and needs a session.
        return getUserUrlImpl(context, "user");
    }

    public String getClassifyUrl(Context context) {
        return getHomeUrlImpl(context, NBSConstant.OP_CLASSIFIED);
    }

    public String getActivityUrl(Context context) {
        // The shorter overload passes NBSConstant.OP_ACTIVITY as the page.
        return getActivityUrl(context, NBSConstant.OP_ACTIVITY);
    }

    public String getClassifyList(Context context) {
        String ret = null;
        // Without a session the result is null.
        if (isLogin()) {
            // URLEncoder.encode(String) uses the platform default charset; the token is encoded
            // and the widths come from the display height.
            ret = String.format(NBSConstant.URL_BOOK_STORE
                            + "classified/Index/?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    public String submitFiveStarPraise(Context context) {
        String ret = null;
        if (isLogin()) {
            // Goes to User/ on URL_WEBSITE with op and atid in the query; atid comes from
            // ChargeCenter.perfect_comment_id.
            ret = String.format(NBSConstant.URL_WEBSITE
                            + "User/?vw=nml&op=%s&atid=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    "updateuserfivestars",
                    ChargeCenter.perfect_comment_id,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }
    //获取热门搜索接口
    public String getHotSearch(Context context) {
    	  String ret = null;
        // Without a session the result is null.
        if (isLogin()) {
        	String token=URLEncoder.encode(getToken());
        	  // vsn and cid are fixed values in this URL, not ApplicationInfo.version.
        	  ret = String.format(NBSConstant.URL_WEBSITE
                    + "Book/?vw=nml&op=%s&tk=%s&ak=tkr_android&vsn=2000000&cid=0&apptype=%s",
            		  "getremkeyword",
                   URLEncoder.encode(getToken()),"5");        
        }
        return ret;
    }
    
    //获取猜你喜欢接口
    public String getLikeUrl(Context context, String bton) {

        String ret = null;
        // Without a session the result is null.
        if (isLogin()) {
        	String token=URLEncoder.encode(getToken());
        	  // bton is URL-encoded, so a null bton throws.
        	  ret = String.format(NBSConstant.URL_WEBSITE_V3
                    + "Book/?vw=nml&op=%s&tk=%s&ak=tkr_android&&bton=%s&apptype=%s",
            		  "getbookfrombton",
                   URLEncoder.encode(getToken()) ,URLEncoder.encode(bton),"5");        
        }
        return ret;
    }

    public String getActivityUrl(Context context, String which) {
        String url = null;
        // Without a session the result is null.
        if (isLogin()) {
            // which is inserted right after the store base, e.g. "Activity/Index" gives
            // <base>Activity/Index?tk=...
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getGift(Context context, String atid) {
        String url = null;
        // Without a session the result is null.
        if (isLogin()) {
            // atid goes right after the store base and is followed by '&', so it must already hold
            // the path and its own '?'.
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                    atid,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
        }
        return url;
    }

    public String getMyActivityUrl(Context context) {
        // Built whether or not a session exists, so getToken must not be null here.
        String url = String.format(NBSConstant.URL_BOOK_STORE + "User/Promotion/?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
        return url;
    }

    public String getScreenRecommendUrl(Context context, String which) {
        String url = null;
        try {
            // which is the full base URL. A null token leaves out tk; the catch returns null on
            // any failure.
            url = getToken() != null ? String.format(which + "?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5")
                    : String.format(which + "?ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
            return url;
        } catch (Exception e) {
        }
        return url;
    }

    public String getBookDetailUrl(Context context, String bookID, String bookName) {
        String url = null;
        String ak = getToken();
        // An empty token returns null before bookID is checked.
        if (ValueUtil.isStrEmpty(ak)) {
            return url;
        }
        // bookID goes into both the path and id, e.g. 77 gives BookDetail/Index/77.chtml?id=77.
        // bookName is sent as cv without encoding.
        if (!StringUtil.isEmpty(bookID)) {
        if(!NBSConstant.OP_MAIN.equals("home")){
        	url = String.format(NBSConstant.URL_BOOK_STORE
                    + "BookDetail/Index/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s&apptype=%s",
            bookID,bookID,
            URLEncoder.encode(ak),
            isAccountLogin() ? "ul" : "dl",
            Integer.toString(getDisplayWidthRange(context)),
            bookName, Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }else{
        	url = String.format(NBSConstant.URL_BOOK_STORE
                    + "BookDetail/Index/%s.chtml?id=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s&apptype=%s",
            bookID,
            bookID,
            URLEncoder.encode(ak),
            isAccountLogin() ? "ul" : "dl",
            Integer.toString(getDisplayWidthRange(context)),
            bookName, Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        	
        }
        }

        return url;
    }

    private String getChoseUrlImpl(Context context, String which) {
        String url = null;
        // The session tail without tk: ak, lw, ism=1, the two widths, vsn and apptype=5.
        url = String.format(NBSConstant.URL_BOOK_STORE + "%s?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                which,
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        return url;
    }

    private String getHomeUrlImpl(Context context, String which) {
        String url = null;
        // The session tail without tk, in the same form as getChoseUrlImpl.
        url = String
                .format(NBSConstant.URL_BOOK_STORE + "%s?ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                        which,
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        return url;
    }

    private String getUserUrlImpl(Context context, String which) {
        String url = null;
        // Without a session the result is null.
        if (isLogin()) {
            // which becomes "<which>/index", e.g. "user" gives user/index.
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "%s/index?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getWapUrl(Context context, String which) {
        String url = null;
        // Without a session the result is null.
        if (isLogin()) {
            // which is placed under User/, e.g. "Payway" gives User/Payway.
            url = String.format(NBSConstant.URL_BOOK_STORE
                            + "User/%s?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    which,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return url;
    }

    public String getBookStoreSeachURL(Context context) {
        // Token and mode come from ApplicationInfo.nbsApi, while the widths come from this
        // instance.
        return String.format(NBSConstant.URL_BOOK_STORE + "search/index.chtml?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()),
                ApplicationInfo.nbsApi.isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    public String getBookSeachURL(Context context, String bookname) {
        // bookname is not encoded; lw is fixed to ul, sc is empty and no width is sent.
        return String.format(NBSConstant.URL_BOOK_STORE + "Search/List?tk=%s&ak=tkr_android&keyword=%s&lw=ul&ism=1&sc=&target=_blank&opvn=2&vsn=%s&apptype=%s",
                URLEncoder.encode(ApplicationInfo.nbsApi.getToken()), bookname,
                ApplicationInfo.version, "5");
    }

    public String getBookComment(Context context, String bid) {
        // bid goes into the path as <bid>.chtml.
        return String.format(NBSConstant.URL_BOOK_STORE + "BookDetail/Comment/%s.chtml?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                bid,
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    public String getFreeBookUrl(Context context) {
        // A fixed cv selects the free-book list.
        return String.format(NBSConstant.URL_BOOK_STORE + "/Class/List1/xsmf.chtml?cv=xsmf&target=_blank&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    /** 充值方式查询 */
    public String getPayWay(Context context) {
        // The session tail with apptype=5.
        return String.format(NBSConstant.URL_BOOK_STORE + "User/Payway?tk=%s&ak=tkr_android&lw=&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
    }

    /** 银行卡充值 */
    public String getBank(Context context, String mac, String user, String money, String client) {
        // Arguments fill the placeholders in order: mac as uid, user as m, money as tdn and client
        // as gn; only client and the token are encoded.
        return String
                .format(NBSConstant.URL_BOOK_STORE
                                + "User/Bank?pcid=1&uid=%s&m=%s&pcht=bank&target=_blank&tdn=%s&gn=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",

                        mac, user, money, URLEncoder.encode(client), URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    /** 批量购买章节 */
    public String getBatchChapter(Context context, String bid, String uaid, String svid, String bookname, int chapterCount, String catelog) {
        // Arguments fill the placeholders in order: bid as oid, uaid as svid, svid as bid,
        // bookname encoded as bn, chapterCount as total and catelog as cv.
        return String
                .format(NBSConstant.URL_BOOK_STORE
                                + "BookDetail/BatchDownload?oid=%s&svid=%s&bid=%s&bn=%s&total=%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&cv=%s&msc=%s&vsn=%s",
                        bid,
                        uaid,
                        svid,
                        URLEncoder.encode(bookname),
                        chapterCount,
                        URLEncoder.encode(getToken()),
                        isAccountLogin() ? "ul" : "dl",
                        Integer.toString(getDisplayWidthRange(context)),
                        catelog,
                        Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    /** 我的等级 */
    public String getUserLevel(Context context) {
        // The session tail without apptype.
        return String.format(NBSConstant.URL_BOOK_STORE + "Task/Note?tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()),
                isAccountLogin() ? "ul" : "dl",
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version);
    }

    public String getBookDetailJsonUrl(String bookID) {
        // bookID fills both placeholders, e.g. "9" is used twice.
        return String.format("http://rm2.readerstore.example/book/%s/bdu_%s_4.json", bookID, bookID);
    }

    public int getDisplayWidthRange(Context context) {
        // Buckets by display height: up to 960 gives 640, up to 1280 gives 768 and up to 1920
        // gives 1080; taller keeps the 640 default. E.g. height 1184 gives 768.
        int range = 640;
        int height = AndroidUtil.getDisplayHeight(context);
        if (height <= 960) {
            range = 640;
        } else if (height <= 1280 && height > 960) {
            range = 768;
        } else if (height > 1280 && height <= 1920) {
            range = 1080;
        }
        return range;
    }

    public int getMSCDisplayWidth(Context context) {
        // Adds a 480 bucket for heights up to 800. E.g. 800 gives 480 here but 640 from
        // getDisplayWidthRange, and 2560 gives 640 in both.
        int height = AndroidUtil.getDisplayHeight(context);
        int range;
        if (height <= 800) {
            range = 480;
        } else if (height <= 960) {
            range = 640;
        } else if (height <= 1280) {
            range = 768;
        } else if (height <= 1920) {
            range = 1080;
        } else {
            range = 640;
        }
        return range;
    }

    public String getBookStoreBaseUrl(Context context, String url, String cv, String bn) {
        String ret = null;
        // An empty url returns null. bn is appended right after cv, e.g. cv "abc" and bn
        // "&target=_blank" give cv=abc&target=_blank.
        if (!StringUtil.isEmpty(url)) {
            ret = String.format(NBSConstant.URL_BOOK_STORE + "%s/?cv=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url,
                    cv,
                    bn == null ? "" : bn,
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    private String getActionPageStr(String type) {
        // A null type, or one not in this list, gives null, which getUrl uses to skip the
        // classified branch.
        String ret = null;
        if (type != null) {
            if (type.equalsIgnoreCase("hot")) {
                ret = "Hot";
            } else if (type.equalsIgnoreCase("free")) {
                ret = "LimitFree";
            } else if (type.equalsIgnoreCase("sale")) {
                ret = "SalePrice";
            } else if (type.equalsIgnoreCase("bl")) {
                ret = "List";
            } else if (type.equalsIgnoreCase("blr")) {
                ret = "List1";
            }
        }
        return ret;
    }

    public String getClassifiedUrl(Context context, NBSAdInfo adInfo) {
        String ret = null;
        String page = getActionPageStr(adInfo.type);
        // A type that has no page gives null.
        if (page != null) {
            String cv = adInfo.goUrl;
            String bname = null;
            // bl and blr lists add ishide=1 and target=_blank after cv.
            if (adInfo.type.equalsIgnoreCase("bl") || adInfo.type.equalsIgnoreCase("blr")) {
                bname = "&ishide=1&target=_blank";
            }
            ret = getBookStoreBaseUrl(context, "Classified/" + page, cv, bname);
        }
        return ret;
    }

    public String getChannelUrl(Context context, NBSAdInfo adInfo) {
        String cv = adInfo.goUrl;
        // goUrl becomes the cv of Channel/Index.
        return getBookStoreBaseUrl(context, "Channel/" + "Index", cv, null);
    }

    public String getCooperationUrl(Context context, NBSAdInfo adInfo) {
        String cv = adInfo.goUrl;
        // goUrl becomes the cv of Cooperation/Index, with target=_blank.
        return getBookStoreBaseUrl(context, "Cooperation/" + "Index", cv, "&target=_blank");
    }

    private String getPromotionUrl(Context context, NBSAdInfo adInfo) {
        String ret = null;
        String action = "&bn=1";
        String infoUrl = adInfo.goUrl;
        action = "&bn=1" == null ? "" : "&bn=1";
        String url = "Activity/" + "BookActivityDetail";
        if (!StringUtil.isEmpty(url)) {
            // Goes to Activity/BookActivityDetail with goUrl as atid, followed by &bn=1 and the
            // session tail.
            ret = String
                    .format(NBSConstant.URL_BOOK_STORE
                                    + "%s/?atid=%s%s&tk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                            url,
                            infoUrl,
                            action,
                            URLEncoder.encode(getToken()),
                            isAccountLogin() ? "ul" : "dl",
                            Integer.toString(getDisplayWidthRange(context)),
                            Integer.toString(getMSCDisplayWidth(context)), ApplicationInfo.version, "5");
        }
        return ret;
    }

    private String getSubjectUrl(Context context, NBSAdInfo adInfo) {
        String url = adInfo.goUrl;
        // An empty goUrl gives null.
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        // Store links, matched by a case-insensitive prefix, keep their path and get the session
        // tail after '?' or '&', e.g. ".../x?a=1" gets "&tk=...". Other values become the cv of
        // the subject page.
        if (url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            return String.format(
                    "%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, url.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        return getBookStoreBaseUrl(context, "Class/" + "Subject/rmzt.chtml", url, "");
    }

    private String getWebADUrl(Context context, String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        // Store links get the session tail, while foreign links come back unchanged and without
        // the token.
        if (url.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            return String.format(
                    "%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, url.contains("?") ? "&" : "?",
                    URLEncoder.encode(getToken()),
                    isAccountLogin() ? "ul" : "dl",
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        return url;
    }

    /** 获取广告页url */
    public String getUrl(Context context, NBSAdInfo ad) {
        String url = null;

        // Checked in this order: book detail, activity, classified type, channel, web ad,
        // cooperation, promotion and subject. The first match wins, and no match gives null.
        if (ad.isBookDetail()) {
            url = getBookDetailUrl(context, ad.goUrl, "usertip");
        } else if (ad.isActivity()) {
            url = getActivityUrl(context);
        } else if (getActionPageStr(ad.type) != null) {
            url = getClassifiedUrl(context, ad);
        } else if (ad.isSpecSub()) {
            url = getChannelUrl(context, ad);
        } else if (ad.isWebAD()) {
            url = getWebADUrl(context, ad.goUrl);
        } else if (ad.isCooperation()) {
            url = getCooperationUrl(context, ad);
        } else if (ad.isPromotion()) {
            url = getPromotionUrl(context, ad);
        } else if (ad.isSubject())
            url = getSubjectUrl(context, ad);

        return url;
    }

    /** 获取引导页广告的url */
    public String getGuideUrl(Context context, AdvertInfo advert) {
        String goUrl = advert.getVcGoUrl();
        String url = null;

        // iAdvType "11", "12" and "13" pick detail, recommend and web ad; any other value gives
        // null. getiAdvType must not be null.
        if (advert.getiAdvType().equals("11")) {
            url = getBookDetailUrl(context, goUrl, "usertip");
        } else if (advert.getiAdvType().equals("12")) {
            url = getRecommandUrl(context, goUrl);
        } else if (advert.getiAdvType().equals("13")) {
            url = getWebADUrl(context, goUrl);
        }

        return url;
    }

    @SuppressWarnings("deprecation")
    private String getRecommandUrl(Context context, String goUrl) {
        // An empty goUrl gives null. Store links get the session tail, and other links come back
        // as they are.
        String url = goUrl;
        // 书城地址需补充参数
        if (StringUtil.isEmpty(goUrl))
            url = null;
        else if (goUrl.toLowerCase().startsWith(NBSConstant.URL_BOOK_STORE.toLowerCase())) {
            url = String.format("%s%stk=%s&ak=tkr_android&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                    url, (url.contains("?") ? "&" : "?"), URLEncoder.encode(getToken()),
                    (isAccountLogin() ? "ul" : "dl"),
                    Integer.toString(getDisplayWidthRange(context)),
                    Integer.toString(getMSCDisplayWidth(context)),
                    ApplicationInfo.version,
                    "5");
        }
        return url;
    }

    /**
     * 取一个广告位（advertKey，如 "5" 书架、"14" 阅读页）的广告，回调得到 ArrayList&lt;AdvertInfo&gt;；
     * 没有广告时为空列表，解析出错时为 null。
     */
    public void getAdvertInfo(Context context, String advertKey, INBSApiCallback callback) {
        HashMap<String, String> conn = createConnParams(context);
        HashMap<String, String> query = createQueryParams(true);
        query.put("op", "getadvertinfo");
        query.put("ak", "tkr_android");
        query.put("type", advertKey);
        new NBSApiExecuter(context).excuteURL(NBSConstant.URL_WEBSITE + "adv/Default.ashx", query, conn, new NBSApiCallbackProxy(callback) {
            @Override
            public void onFinished(Object result) {
                try {
                    JSONArray arr = (JSONArray) result;
                    // Gson maps the whole array; an empty array gives an empty list.
                    ArrayList<AdvertInfo> adverts = new Gson().fromJson(arr.toString(), new TypeToken<ArrayList<AdvertInfo>>() {
                    }.getType());
                    super.onFinished(adverts);
                } catch (Exception err) {
                    super.onFinished(null);
                }
            }
        }, null);
    }

    /** 下载广告图片到封面目录，成功后记录其路径 */
    public void downloadAdvertImage(final Context ctx, AdvertInfo advert) {
        // No external storage, or an empty advert, returns at once.
        if (AndroidHardware.getExternalStoragePath() == null || ValueUtil.isEmpty(advert))
            return;
        String imgUrl = advert.getVcImgUrl();
        String title = advert.getVcFstTitle();
        try {
            int dotIndex = imgUrl.lastIndexOf('.');
            // The last dot must sit at index 7 or beyond, as in downloadBookImage; otherwise
            // nothing happens.
            if (dotIndex >= 7) {
                String extension = imgUrl.substring(dotIndex);
                String coverDir = StorageService.getCoverfDir() + "/";
                // The file name is the advert title plus the extension, e.g. "Spring" and ".png"
                // give Spring.png in the cover folder.
                String localPath = coverDir + title + extension;
                // A title whose canonical path leaves the cover folder, e.g. one containing "../",
                // stops the download.
                if (!isWithinDir(new File(coverDir), new File(localPath)))
                    return;
                // An existing file starts no download and leaves the preference as it was.
                if (!new File(localPath).exists()) {
                    new com.lidroid.xutils.HttpUtils().download(imgUrl, localPath, true, new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(com.lidroid.xutils.http.ResponseInfo<File> responseInfo) {
                            String path = responseInfo.result.getPath();
                            // The saved path is stored under hasAdvertImage once the download
                            // succeeds.
                            ReferenceUtils.setString(ctx, "hasAdvertImage", path);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
                }
            }
        } catch (Exception err) {
            // Covers IOException from isWithinDir and a null image URL alike.
            err.printStackTrace();
        }
    }

    /**
     * Compares canonical paths. The trailing separator keeps "/covers2/x" from matching the base
     * "/covers".
     */
    private static boolean isWithinDir(File dir, File target) throws IOException {
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void loginAgainByCode(Context context, int errorCode) {
        // Only -1, with a non-empty loginInfo, clears the token; other codes change nothing.
        if (-1 == errorCode && !ValueUtil.isEmpty(loginInfo)) {
            loginInfo.token = null;
            System.out.println("重新登录...");
        }
    }

    /** 更新该书在书架中的显示信息 */
    protected void updateBookInfo(NBSBookInfo book) {
        // Needs a book and a logged-in user name; otherwise nothing changes.
        if (ValueUtil.isEmpty(book) || ValueUtil.isStrEmpty(loginInfo.userName))
            return;
        try {
            // book.id must be numeric; otherwise the catch prints the error and nothing is
            // updated.
            long bookId = Long.parseLong(book.id);
            List<BookNetMark> bookList = AppManager.instance.getCloudBookList();
            if (ValueUtil.isListNotEmpty(bookList)) {
                for (BookNetMark bi : bookList) {
                    BookUrl url = bi.Url;
                    // Matches by netBookId, then copies volumeCount and es into the shelf entry.
                    if (ValueUtil.isNotEmpty(url)
                            && ValueUtil.isNotEmpty(url.netBookId)
                            && bookId == url.netBookId) {
                        bi.vct = "" + book.volumeCount;
                        bi.es = book.es;
                    }
                }
            }
            // The list is written back even when nothing matched.
            AppManager.instance.setCloudBookList(bookList);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public String getOneShareUrl(Context context) {
        // The session tail with ak given as an argument.
        return String.format(NBSConstant.URL_BOOK_STORE + "Share/Index?target=_blank&target=_blank&tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5");
    }

    /** V3--获取更多会员配置信息
     *
     * @param context
     * @param callback
     * @param ui 界面反馈接口
     */
    public void getMemberConfig(Context context, INBSApiCallback callback, IFeedbackUI ui){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        // No ak is put here, since createQueryParams already adds it.
        requestParams.put("op", "MemberConfig");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    // An empty array gives null; each object is mapped with Gson.
                    if (jsonArray.length() > 0) {
                        Gson gson = new Gson();
                        List<MemberConfigModel> list = new ArrayList<MemberConfigModel>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            MemberConfigModel memberConfigModel = gson.fromJson(jsonObject.toString(), MemberConfigModel.class);
                            list.add(memberConfigModel);
                        }
                        super.onFinished(list);
                    } else super.onFinished(null);
                } catch (Exception exception) {
                    // Parse errors reach the caller as a failure with null.
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // Server errors reach the caller as null, without loginAgainByCode.
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        executor.excuteURL(url, requestParams, headers, proxy, ui);
    }

    /**
     * 获取积分商城的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreMarketUrl(Context context){
        // The session tail without apptype.
        return String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreMarket?target=_blank&tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version);
    }


    /**
     * 获取积分获取途径页的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreAddInfoUrl(Context context){
        String scoreAddInfoUrl = String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreAddInfo?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return scoreAddInfoUrl;
    }


    /**
     * 获取积分消费页的URL
     */
    @SuppressWarnings("deprecation")
    public String getScoreReduceInfoUrl(Context context){
        String scoreReduceInfoUrl = String.format(NBSConstant.URL_BOOK_STORE + "Share/ScoreReduceInfo?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return scoreReduceInfoUrl;
    }


    @SuppressWarnings("deprecation")
    public String getSignUrl(Context context){
        String tempUrl = String.format(NBSConstant.URL_BOOK_STORE + "User/Task?tk=%s&ak=%s&lw=%s&ism=1&sc=%s&msc=%s&vsn=%s&apptype=%s",
                URLEncoder.encode(getToken()), "tkr_android",
                (isAccountLogin() ? "ul" : "dl"),
                Integer.toString(getDisplayWidthRange(context)),
                Integer.toString(getMSCDisplayWidth(context)),
                ApplicationInfo.version,
                "5"
        );
        return tempUrl;
    }

    /**
     * 获取用户签到信息
     */
    public boolean getUserSign(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "GetUserSign");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    SignInfo signInfo = null;
                    // Only a null array is checked; an empty one throws, and the catch passes
                    // null.
                    if (null != jsonArray) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        Gson gson = new Gson();
                        signInfo = gson.fromJson(jsonObject.toString(), SignInfo.class);
                    }
                    super.onFinished(signInfo);
                } catch (Exception exception) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // Server errors reach the caller as null.
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /**
     * 用户签到提交
     */
    public boolean subbmitUserSign(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "summitUsersign");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){
            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    SignInfo signInfo = null;
                    // Same parsing as getUserSign, with the same rule on an empty array.
                    if (null != jsonArray) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        Gson gson = new Gson();
                        signInfo = gson.fromJson(jsonObject.toString(), SignInfo.class);
                    }
                    super.onFinished(signInfo);
                } catch (Exception exception) {
                    super.onFinished(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // Server errors reach the caller as null.
                super.onFailed(null);
            }
        };
        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /** 读取新手任务 */
    public boolean getUserTask(Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "getusertask");
        requestParams.put("ak", "tkr_android");
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    NewComerTask newComerTask = null;
                    if (null != jsonArray) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        Gson gson = new Gson();
                        newComerTask = gson.fromJson(jsonObject.toString(), NewComerTask.class);
                    }
                    super.onFinished(newComerTask);
                } catch (Exception exception) {
                    // A parse error is reported as a failure with null.
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                // Server errors reach the caller as null.
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /** 提交新手任务 */
    public boolean subbmitUserTask(int taskId, Context context, INBSApiCallback observer, IFeedbackUI uiFeedback){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "summitusertask");
        requestParams.put("ak", "tkr_android");
        requestParams.put("taskid", String.valueOf(taskId));
        // taskst is fixed to 4.
        requestParams.put("taskst", String.valueOf(4));
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(observer){

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray)msg;
                    if (null != jsonArray && jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // The caller is told only when rs is 1; other values call nothing.
                        boolean result = jsonObject.getInt("rs") == 1;
                        if(result) super.onFinished(null);
                    }
                } catch (Exception exception) {
                    // Parse errors are reported as a failure with null.
                    super.onFailed(null);
                }
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(null);
            }
        };

        String url = NBSConstant.URL_WEBSITE_V3 + "promotion/";
        NBSApiExecuter executor = new NBSApiExecuter(context);
        return executor.excuteURL(url, requestParams, headers, proxy, uiFeedback);
    }

    /******************** 修改手机号、找回密码、绑定手机号 ***************************/
    public void getSMSCode(Context context,
                           String smsType,
                           String mobile,
                           String mobkey,
                           NBSApiCallback observer) {

        HashMap<String, String> headers = createConnParams(context);
        // With false no tk is sent.
        HashMap<String, String> requestParams = createQueryParams(false);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "sendsms");

        requestParams.put("type", smsType);
        requestParams.put("mobkey", mobkey);
        requestParams.put("mob", mobile);

        NBSApiExecuter executer = new NBSApiExecuter(context);


        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray) msg;
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // The caller gets rs as an int. An empty array or a parse error calls
                        // nothing.
                        super.onFinished(jsonObject.getInt("rs"));
                    }
                } catch (Exception err) {

                }
                // Clears loginIsCalling, which this method does not set.
                loginIsCalling = false;
            }

            @Override
            public void onFailed(NBSError err) {
                // Failures are not passed on; only the flag is cleared.
                loginIsCalling = false;
            }

        }, null);
    }

    public void bindMobile(Context context,
                           String mobile,
                           String password,
                           String code,
                           NBSApiCallback observer) {
        HashMap<String, String> headers = createConnParams(context);
        // With true the current token goes with the mobile number, password and code.
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "bindmob");
        requestParams.put("mob", mobile);
        requestParams.put("pw", password);
        requestParams.put("code", code);

        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                // Answer and errors are passed on unchanged.
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }

        }, null);
    }


    public void exeRegisterNew(Context context,
                               final String mobile,
                               final String password,
                               final String code,
                               final int where,
                               NBSApiCallback observer) {

        // Read before sending, for the folder created in the callback.
        final String cloudCacheDir = StorageService.getOnlineCacheDir();
        HashMap<String, String> headers = createConnParams(context);
        // With false no tk is sent.
        HashMap<String, String> requestParams = createQueryParams(false);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "regmob");
        requestParams.put("code", code);
        requestParams.put("mob", mobile);
        requestParams.put("pw", password);
        requestParams.put("dt", "");
        requestParams.put("cid", ChannelID.getChannelID(context));

        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("system", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {

                try {
                    // where 1 registers without taking over the session. Other values store mobile
                    // and password as the account and switch to account mode.
                    if (where != 1) {
                        JSONArray jsonArray = (JSONArray) msg;
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            loginInfo.userName = mobile;
                            loginInfo.password = password;
                            loginInfo.token = jsonObject.getString("tk");  //token
                            loginInfo.isDeviceLoginMode = false;
                            onCreatUserCloudBookShelfDir(cloudCacheDir, loginInfo.userName);
                            saveLoginInfo();
                        }
                    }
                } catch (Exception err) {
                }
                // Cleared after parsing, before the wrapped callback runs.
                loginIsCalling = false;
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                // Also cleared on failure, which is then passed on.
                loginIsCalling = false;
                super.onFailed(err);
            }

        }, null);
    }

    /** 获得渠道ID */
    public void getWoReaderChannelId(Context context, INBSApiCallback callback) {
        NBSApiExecuter executer = new NBSApiExecuter(context);
        NBSApiCallbackProxy proxy = new NBSApiCallbackProxy(callback){

            @Override
            public void onFailed(NBSError msg) {
                super.onFailed(msg);
            }

            @Override
            public void onFinished(Object msg) {
                try {
                    JSONArray jsonArray = (JSONArray) msg;
                    // An empty array or a parse error calls nothing.
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        ThreeReaderId reader = new ThreeReaderId();

                        // heid and woid are optional and stay at their defaults when missing.
                        if (jsonObject.has("heid"))
                            reader.heid = jsonObject.getString("heid");
                        if (jsonObject.has("woid"))
                            reader.woid = jsonObject.getString("woid");

                        super.onFinished(reader);
                    }
                }catch (Exception exception){
                    exception.printStackTrace();
                }
            }
        };

        // Uses the execute overload that takes a full URL with op already in it, and no query map.
        executer.execute(
                NBSConstant.URL_WEBSITE_V3 + "Config/Default.ashx?op=readconfig&type=androidwoid",
                createConnParams(context),
                proxy);
    }



    /** 支付宝，调用内部服务器生成预定单 */
    public void getAlipayInnerOrder(Context context, PayInfo payInfo,NBSApiCallback observer){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("ak", "tkr_android");
        requestParams.put("op", "aopalipay");
        requestParams.put("appid", "YOUR_ALIPAY_APP_ID");
        // The title embeds the amount. The cast to int below drops any fraction of money, e.g.
        // 30.9 is sent as my=30.
        requestParams.put("title","充值"+payInfo.money+"元");
        requestParams.put("pwy",payInfo.channal);
        requestParams.put("my",""+(int)payInfo.money);
        requestParams.put("amt",""+payInfo.bookMoney);
        // pmid is sent only when not empty.
        if (!TextUtils.isEmpty(payInfo.pmid)){
            requestParams.put("pmid",payInfo.pmid);
        }
        NBSApiExecuter executer = new NBSApiExecuter(context);
        executer.execute("trade", requestParams, headers, new NBSApiCallbackProxy(observer) {
            @Override
            public void onFinished(Object msg) {
                // Answer and errors are passed on unchanged.
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }

        }, null);
    }
    /** 获取帮助文档信息 */
    public void getHelpInfo(Context context, String helpKey,NBSApiCallback observer){
        HashMap<String, String> headers = createConnParams(context);
        HashMap<String, String> requestParams = createQueryParams(true);
        requestParams.put("op", "gethelpinfocontent");
        // helpKey is sent as nk.
        requestParams.put("nk", helpKey);
        NBSApiExecuter executer = new NBSApiExecuter(context);
        // Sent to the "Helpinfo" service, with answer and errors passed on unchanged.
        executer.execute("Helpinfo", requestParams, headers, new NBSApiCallbackProxy(observer){
            @Override
            public void onFinished(Object msg) {
                super.onFinished(msg);
            }

            @Override
            public void onFailed(NBSError err) {
                super.onFailed(err);
            }
        },null);
    }
}
