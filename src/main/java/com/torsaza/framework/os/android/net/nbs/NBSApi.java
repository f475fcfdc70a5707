package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.channel.ChannelID;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.PhoneUtility;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the login state for the NBS service. Every login or registration request sets
 * loginIsCalling before it is sent and clears it in both onFinished and onFailed.
 */
public final class NBSApi {
	private NBSCategoryInfoSet categories;
	private NBSUserInfo userInfo;
	private NBSLoginInfo loginInfo;

	/**
	 * This is true only while a login or registration request is pending. userLogout and logout
	 * never change it.
	 */
	private boolean loginIsCalling;

	private String pcsid;
	private String pmid;
	private NBSCategoryInfoSet rank;

	public NBSApi() {
		this(new NBSLoginInfo());
	}

	public NBSApi(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public void setLoginInfo(NBSLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public String getToken() {
		// Only this getter tolerates a null loginInfo and returns "" for it. The other getters
		// read loginInfo directly, so they need a non-null value.
		return loginInfo == null ? "" : loginInfo.token;
	}

	public String getUserID() {
		return loginInfo.userID;
	}

	public String getUserName() {
		return loginInfo.userName != null ? loginInfo.userName : null;
	}

	public boolean loginIsCalling() {
		return loginIsCalling;
	}

	public boolean isLogin() {
		return loginInfo.isLogin();
	}

	public boolean isDeviceLogin() {
		return loginInfo.isDeviceLogin();
	}

	public boolean isAccountLogin() {
		return loginInfo.isAccountLogin();
	}

	public String getBookStoreVersion() {
		return loginInfo.bookStoreVersion;
	}

	// 是否需要更新云书架。用户信息有更新的情况下，云书架也需要更新
	public boolean isUserInfoNeedToUpdate(NBSUserInfo userInfo) {
		// A null userInfo always counts as needing an update. With no StorageService instance the
		// answer is false, and userInfo is left untouched.
		if (userInfo == null)
			return true;
		else if (StorageService.instance() == null) {
			return false;
		}

		// This overwrites the caller's userInfo.name with the logged-in name, whatever result is
		// returned below.
		userInfo.name = loginInfo.userName;
		// 如果此用户更新日期为null，则需要更新
		if (StringUtil.isEmpty(userInfo.userInfoModifiedTime)) {
			return true;
		}
		// 如果不能更新到最新信息，则云书架也无法更新
		if (StringUtil.isEmpty(loginInfo.getUserInfoMotdifiedTime())) {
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
		// A null url counts as not an NBS download.
		return url != null && url.startsWith(NBSConstant.URL_WEBSITE);
	}

	public void onCreatUserCloudBookShelfDir(String onlineCacheDir,
			String loginUserName) {
		// An empty user name leaves the shared static USER_BOOKSHELF_DIR as it was. For example,
		// "cache" and "bob" give "cache/bob".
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
		// The result is null unless someone is logged in and volumeInfo, its id and callType are
		// all non-null.
		if (loginInfo.isLogin() && volumeInfo != null && volumeInfo.id != null
				&& callType != null) {
			// Volumes with downloadType 1 need an account login. With a device login only, the
			// result is null.
			if (volumeInfo.downloadType == 1 && !isAccountLogin()) {
				return null;
			}
			HashMap<String, String> params = createQueryParams(true);
			params.put("op", "downloadbookcdn");
			params.put("vid", volumeInfo.id);
			params.put("ak", "tkr_android");
			// callType is only searched for the substring "pst=completed". Any other content is
			// ignored.
			if (callType.contains("pst=completed")) {
				params.put("pst", "completed");
			}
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
		// When already logged in, this returns without invoking lis.
		if (loginInfo.isLogin()) {
			return;
		}
		// 设置登录进行中标记位
		loginIsCalling = true;
		// The cache directory is read before the async request, so the callback uses the directory
		// that was current at call time.
		String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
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
		String imei = PhoneUtility.getIMEI(context);
		String mobile = PhoneUtility.getPhoneNumber(context);
		// 无后缀时以imei为key值，老用户以imei加后缀为key值，否则以固定前缀加后缀为key值
		if (StringUtil.isEmpty(imsuffix)) {
			if (imei != null) {
				params.put("imei", imei);
			}
		} else if (AppManager.getInstance().isOldUser) {
			if (imei != null) {
				params.put("imei", imei + "_" + imsuffix);
			}
		} else {
			params.put("imei", "yTxSAnd276_" + imsuffix);
		}
		if (mobile != null && mobile.length() > 0) {
			params.put("mob", mobile);
		}

		params.put("mac", PhoneUtility.getMacAddress(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);

								loginInfo.password = null;
								loginInfo.userName = null;
								loginInfo.token = obj.getString("tk");
								// getString throws when "lw" is missing. The token set above then
								// stays, but the remaining fields are skipped and nothing is
								// saved.
								String lw = obj.getString("lw");
								if (obj.has("bsrv")) {
									loginInfo.bookStoreVersion = obj
											.getString("bsrv");
								}
								// An empty "lw" means device mode. Otherwise only "dl", ignoring
								// case, means device mode, and any other value means account mode.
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
								saveLoginInfo();
								if (obj.has("ufut")) {// 云书架更新关联参数
									loginInfo.setUserInfoMotdifiedTime(obj
											.getString("ufut"));
								}
							}
						} catch (Exception e) {
						}

						// The flag is cleared before forwarding, so the listener already sees that
						// no login is in progress. Parse errors are swallowed, and the raw data is
						// still forwarded.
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

	public void deviceLogin(Context context, String token, INBSApiCallback lis) {
		if (loginInfo.isLogin()) {
			return;
		}
		// 设置登录进行中标记位
		loginIsCalling = true;
		String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("op", "login");
		params.put("lw", "dl");
		params.put("tk", token);
		params.put("ak", "tkr_android");
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("system", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							// Unlike deviceReg, the name and password are cleared before parsing.
							// So they are dropped even when the array is empty or parsing fails.
							loginInfo.password = null;
							loginInfo.userName = null;
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								loginInfo.token = obj.getString("tk");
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

								saveLoginInfo();
							}
						} catch (Exception e) {
						}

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
		// A null token is ignored. Otherwise the token is stored even if userReg then skips the
		// request because this is not a device login.
		if (token == null) {
			return;
		}
		loginInfo.token = token;
		userReg(context, userInfo, lis, feedbackUI);
	}

	public void userReg(Context context, NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// Registering a new account starts only from a device login. changeUserReg starts only
		// from an account login.
		if (!loginInfo.isDeviceLogin()) {
			return;
		}

		exUserReg(context, userInfo, lis, feedbackUI);
	}

	public void changeUserReg(Context context, NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		if (!isAccountLogin()) {
			return;
		}

		exUserReg(context, userInfo, lis, feedbackUI);
	}

	private void exUserReg(final Context context, final NBSUserInfo userInfo,
			INBSApiCallback lis, IFeedbackUI feedbackUI) {
		// A name and a password are required. The email is optional.
		if (userInfo == null || userInfo.name == null
				|| userInfo.password == null) {
			return;
		}
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "register");
		params.put("tk", loginInfo.token);
		params.put("un", userInfo.name);
		params.put("pw", userInfo.password);
		if (!StringUtil.isEmpty(userInfo.email)) {
			params.put("eml", userInfo.email);
		}
		params.put("dt", "");
		params.put("cid", ChannelID.getChannelID(context));

		new NBSApiExecuter(context).execute("user", params, connParams,
				new NBSApiCallbackProxy(lis) {
					public void onFinished(Object data) {
						try {
							JSONArray arr = (JSONArray) data;
							if (arr.length() > 0) {
								JSONObject obj = arr.getJSONObject(0);
								// The stored credentials come from the request, and only the token
								// is taken from the response.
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
		// Unlike deviceLogin, this does not check isLogin first. It logs in again with the given
		// token.
		if (token == null) {
			return;
		}
		loginIsCalling = true;
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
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
								loginInfo.token = obj.getString("tk");
								loginInfo.isDeviceLoginMode = false;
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

								saveLoginInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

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
		// There is no precondition here. changeUserLogin requires an account login and non-null
		// credentials.
		exUserLogin(context, userName, password, lis, feedbackUI);
	}

	public void changeUserLogin(Context context, String userName,
			String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		if (!isAccountLogin() || userName == null || password == null) {
			return;
		}

		exUserLogin(context, userName, password, lis, feedbackUI);
	}

	private void exUserLogin(Context context, final String userName,
			final String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		loginIsCalling = true;
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
		params.put("ak", "tkr_android");
		params.put("op", "login");
		params.put("lw", "ul");
		params.put("un", userName);
		params.put("pw", password);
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

	/**
	 * This sends device details and credentials without a token. It is skipped when already logged
	 * in.
	 */
	public void userLoginWithoutToken(Context context, String userName,
			String password, INBSApiCallback lis, IFeedbackUI feedbackUI) {
		if (loginInfo.isLogin()) {
			return;
		}
		final String onlineCacheDir = StorageService.getOnlineCacheDir();
		loginIsCalling = true;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> params = createQueryParams(false);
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
								onCreatUserCloudBookShelfDir(onlineCacheDir,
										loginInfo.userName);
								saveLoginInfo();
							}
						} catch (Exception e) {
						}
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
		// Without an account login the listener, if there is one, gets error code 0 and no request
		// is sent.
		if (!loginInfo.isAccountLogin()) {
			if (lis != null) {
				NBSError err = NBSError.fromErrCode(0);
				lis.onFailed(err);
			}
			return;
		}
		HashMap<String, String> connParams = createConnParams(context);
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
								// An empty object leaves the login state unchanged. Otherwise the
								// new token is kept and the state returns to device-login mode.
								if (obj.length() > 0) {
									loginInfo.token = obj.getString("tk");
									loginInfo.isDeviceLoginMode = true;
									saveLoginInfo();
								}
							}
							// On success the listener receives loginInfo. If parsing throws, it
							// receives the raw data instead.
							super.onFinished(loginInfo);
						} catch (Exception e) {
							e.printStackTrace();
							super.onFinished(data);
						}
					}
				}, feedbackUI);
	}

	public void logout(Context context, INBSApiCallback lis) {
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
						// The local state is cleared on any finished response, whatever its
						// content.
						loginInfo.logout();
						super.onFinished(data);
					}
				});
	}

	public void getDefUserName(final Context ctx, INBSApiCallback lis,
			IFeedbackUI feedbackUI) {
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
									// The listener receives the "un" string. An empty array or
									// object, or a missing "un", ends in error code 0.
									super.onFinished(obj.getString("un"));
									return;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This calls the proxy's onFailed directly, so parse failures reach the
						// listener. Request failures go through the override below.
						super.onFailed(NBSError.fromErrCode(0));
					}

					@Override
					public void onFailed(NBSError err) {
						// Request failures are not forwarded to the listener. A non-empty error
						// triggers loginAgainByCode with its code.
						if (!ValueUtil.isEmpty(err)) {
							loginAgainByCode(ctx, err.errCode);
						}
					}
				}, feedbackUI);
	}
}
