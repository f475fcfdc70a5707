package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.util.Log;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookComment;
import com.torsaza.framework.os.android.model.nbs.NBSBookCommentSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSPaymentConfigSet;
import com.torsaza.framework.os.android.model.nbs.NBSRecharge;
import com.torsaza.framework.os.android.model.nbs.NBSRechargeSet;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NBSApi {
	private NBSLoginInfo loginInfo;
	private boolean loginIsCalling;
	
	public void getBookList(Context ctx, String clientVersion, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		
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
						// Empty objects are skipped. Any other bad entry throws and fails the
						// whole page.
						if(jso.length() <= 0) continue;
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
					// super.onFailed bypasses the override below, so a parse error reaches the
					// caller instead of loginAgainByCode.
					super.onFailed(NBSError.fromErrCode(0));
				}
			}
			
			// Server errors are not forwarded to the caller; only the error code goes to
			// loginAgainByCode.
			@Override
			public void onFailed(NBSError error) {
				if (!ValueUtil.isEmpty(error)) {
					loginAgainByCode(ctx, error.errCode);
				}
			}
		});
	}
	
	public boolean downloadBookVol(Context context, NBSBookInfo bookInfo, NBSBookVolume vol) {
		if(!loginInfo.isLogin()) return false;
		if(bookInfo == null || bookInfo.id == null) return false;
		if(vol == null || vol.id == null) return false;
		
		try {
			HashMap<String, String> queryParams = createQueryParams(true);
			queryParams.put("op", "downloadbookcdn");
			queryParams.put("vid", vol.id);
			queryParams.put("ak", "tkr_android");
			
			NBSApiExecuter executer = new NBSApiExecuter(ApplicationInfo.appContext, true);
			// The raw answer is mapped to the CDN form first and URL-encoded after. Encoding
			// before the mapping would hand an encoded string to getBookDownloadCdnUrl.
			String downUrl = executer.executeSync("book", queryParams, null);
			downUrl = URLHelper.getBookDownloadCdnUrl(downUrl);
			downUrl = executer.encodeUrl(downUrl);
			
			String savefile = makeSaveFilePath(context, vol.name, vol.extName);
			DownloadTask downTask = new DownloadTask(downUrl, savefile, vol.name);
			DownloadService srv = DownloadService.instance();
			// The volume travels with the task as its tag and keeps a link to its book.
			vol.owner = bookInfo;
			downTask.tag = vol;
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
		
		return false;
	}
	
	public boolean downloadBookImage(Context context, String imgUrl, String bookId) {
		if(imgUrl == null || bookId == null) return false;
		if(AndroidHardware.getExternalStoragePath() == null) return false;
		
		try {
			String savefile = null;
			int index = imgUrl.lastIndexOf('.');
			
			if(index >= "http://".length()) {
				String suffix = imgUrl.substring(index);
				savefile = StorageService.getCoverfDir() + "/" + bookId + suffix;
				// A cover already on disk is not downloaded again.
				if(new File(savefile).exists()) return false;
			} else {
				return false;
			}
			
			DownloadTask downTask = new DownloadTask(imgUrl, savefile, bookId);
			DownloadService srv = DownloadService.instance();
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
		
		return false;
	}
	
	public boolean getVipVolInfo(Context ctx, final NBSBookInfo bookInfo, final NBSBookVolume vol, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return false;
		if(bookInfo == null || bookInfo.id == null) return false;
		if(vol == null || vol.id == null) return false;
		// A volume with downloadType 0 is rejected, as it is in payment.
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
							NBSBookPaymentInfo payInfo = NBSBookPaymentInfo.fromJSON(payInfoArr.getJSONObject(0));
							if(payInfo != null) {
								payInfo.book = bookInfo;
								payInfo.volume = vol;
								super.onFinished(payInfo);
								return;
							}
						}
					} catch(Exception e) {}
					
					// An empty array, a null from fromJSON, or a parse exception all end here with
					// error code 0.
					super.onFailed(NBSError.fromErrCode(0));
				}
				@Override
				public void onFailed(NBSError error) {
					if (!ValueUtil.isEmpty(error)) {
						loginAgainByCode(ctx, error.errCode);
					}
				}
				// A binary answer instead of JSON gives the caller a fresh payment info carrying
				// only the book and volume.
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
		// payInfo.book is dereferenced without a null check, so callers must set it.
		if(payInfo == null || payInfo.book.id == null) return false;
		if(payInfo.volume == null || payInfo.volume.id == null) return false;
		if(payInfo.volume.downloadType == 0) return false;
		
		try {
			HashMap<String, String> queryParams = createQueryParams(true);
			HashMap<String, String> connParams = createConnParams(ctx);
			
			queryParams.put("op", "downloadbookcdn");
			queryParams.put("vid", payInfo.volume.id);
			queryParams.put("pmd", payMethod);
			// This uses the same op as getVipVolInfo; the pmd and pst=confirmed parameters are
			// what make it a payment.
			queryParams.put("pst", "confirmed");
			queryParams.put("ak", "tkr_android");
			
			new NBSApiExecuter(ctx).execute("book", queryParams, connParams, new NBSApiCallbackProxy(callback) {
				@Override
				public void onFinished(Object result) {
					try {
						JSONArray jsArr = (JSONArray)result;
						// Any non-empty array counts as success, and the caller gets back the
						// payInfo it passed in, unchanged.
						if(jsArr.length() > 0) {
							super.onFinished(payInfo);
							return;
						}
					} catch(Exception e) {}
	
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
		String bookShelfDir = StorageService.getBookShelfDir();
		File file = new File(bookShelfDir);
		// mkdir creates only the last directory level.
		if(!file.exists()) 
			file.mkdir();
		// "TXT" becomes ".txt"; a null or empty extension defaults to ".txt".
		if(ext != null && ext.length() != 0)
			ext = "." + ext.toLowerCase();
		else
			ext = ".txt";

		return bookShelfDir + "/" + formatFileNameStr(bookName) + ext;
	}
	
	private final String formatFileNameStr(String bookName) {
		// Removes the characters matched by the pattern, including whitespace, then keeps at most
		// 255 characters. A null bookName throws here.
		String nameStr = bookName.replaceAll("('|\\.|\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");
		if(nameStr.length() > 255) nameStr = nameStr.substring(0, 255);
		return nameStr;
	}
	
	public void getBookCommentList(Context ctx, NBSBookInfo bookInfo, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		if(bookInfo == null || bookInfo.id == null) return;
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
				for(int i = 0; i < jsArr.length(); i++) {
					// Each entry has its own try, so a bad comment is dropped and the others are
					// still delivered.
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
		if(content == null) return;
		
		// The score is clamped to [0, 5], so 7.2 is sent as "5.0" and -1 as "0.0".
		if(score < 0f) score = 0f;
		if(score > 5f) score = 5f;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submitcomment");
		queryParams.put("sc", Float.toString(score));
		queryParams.put("cmc", content);
		// bookInfo is not null-checked, so callers must pass one with an id.
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("comment", queryParams, connParams, callback);
	}
	
	public void getBookCollectionList(Context ctx, int pageIndex, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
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
		if(bookInfo == null || bookInfo.id == null) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submitcollection");
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("collection", queryParams, connParams, callback);
	}
	
	public void delCollection(Context context, NBSBookInfo bookInfo, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		if(bookInfo == null || bookInfo.id == null) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "delclientcollection");
		queryParams.put("bid", bookInfo.id);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("collection", queryParams, connParams, callback);
	}
	
	public void clearCollection(Context context, INBSApiCallback callback) {
		if(!loginInfo.isLogin()) return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		NBSApiExecuter executer = new NBSApiExecuter(context);
		queryParams.put("op", "clearclientcollection");
		queryParams.put("ak", "tkr_android");
		
		executer.execute("collection", queryParams, connParams, callback);
	}
	
	public String getCurDateString() {
		// The result uses the device's default time zone and a 24-hour clock (HH).
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	
	/**
	 * A missing key returns defVal because the JSONException is caught. A non-numeric value throws
	 * NumberFormatException, which is not caught here.
	 */
	private float getFloat(JSONObject obj, String name, Float defVal) {
		float val = defVal;
		try {
			String jsVal = obj.getString(name);
			if(jsVal != null && jsVal.length() != 0)
				val = Float.parseFloat(jsVal);
		} catch(JSONException e) {}
		
		return val;
	}
	
	private int getInteger(JSONObject obj, String name, Integer defVal) {
		int val = defVal;
		try {
			String jsVal = obj.getString(name);
			if(jsVal != null && jsVal.length() != 0)
				val = Integer.parseInt(jsVal);
		} catch(JSONException e) {}
		
		return val;
	}
	
	private HashMap<String, String> createQueryParams(boolean needAuth) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("vw", "nml");
		params.put("vsn", ApplicationInfo.version);
		// Callers put "ak" again with the same value; HashMap keeps the last one.
		params.put("ak", "tkr_android");
		// The token is sent only when auth is requested and a token exists; without one the
		// request goes out unauthenticated.
		if(needAuth && loginInfo.token != null)
			params.put("tk", loginInfo.token);
		return params;
	}
	
	private HashMap<String, String> createConnParams(Context ctx) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("User-Agent", "com.torsaza.framework");
		params.put("Cache-Control", "max-age=60");
		// On Wi-Fi each request asks the server to close the connection after responding.
		if(AndroidHardware.networkIsWifi(ctx))
			params.put("Connection", "Close");
		return params;
	}
	
	private boolean saveLoginInfo() {
		boolean result = false;
		// Login info is saved under the current sdkUserId from AppManager.
		if(loginInfo != null && StorageService.instance() != null) {
			String sdkUserId = AppManager.getInstance().sdkUserId;
			result = StorageService.instance().saveNBSLoginInfo(loginInfo, sdkUserId);
		}
		return result;
	}
	
	public boolean autoLogin(final Context ctx, final String sdkUserId, final INBSApiCallback callback) {
		boolean result = false;
		// Only one login flow runs at a time, and none runs when already logged in. A true result
		// means a flow was started, not that it succeeded.
		if(!loginIsCalling() && !loginInfo.isLogin() && StorageService.instance() != null) {
			final NBSLoginInfo info = StorageService.instance().loadNBSLoginInfo();

			// The saved id has the form "<prefix>_<userId>"; it must match the current user
			String[] strings = new String[0];
			if(info != null && info.sdkUserId != null ) {
				strings = info.sdkUserId.split("_");
			}

			// Register the device when any of these holds: there is no saved info, the saved info
			// is in device mode without a login, the saved id has no "_" part, or the part after
			// the first "_" differs from sdkUserId. For example, "abc_42" splits to ["abc","42"]
			// and matches "42" in any letter case.
			if( info == null || (!info.isLogin() && info.isDeviceLoginMode) || strings.length <= 1
					|| (strings.length > 1 && !strings[1].equalsIgnoreCase(sdkUserId))) {
				deviceReg(ctx, sdkUserId, callback);
				
			} else {
				// The token is not copied here; it is passed to userLogin or deviceLogin below.
				loginInfo.userName = info.userName;
				loginInfo.password = info.password;
				loginInfo.userID = info.userID;

				if (!StringUtil.isEmpty(info.userName))
					onCreatUserCloudBookShelfDir(StorageService.getOnlineCacheDir(), loginInfo.userName);

				if(!info.isDeviceLoginMode) {
					NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {
						
						@Override
						public void onFailed(NBSError e) {
							// errCode -1 is handled as an invalid token. With a stored user name
							// and password, the token is cleared and saved, then login by password
							// is tried. Otherwise the saved info is deleted and the device is
							// registered.
							if (e.errCode == -1) {
                            	Log.e("onFailed", "令牌失效,清除令牌");
                            	
                            	if(!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password)) {
									info.token = null;
                    		  
                            		StorageService.instance().saveNBSLoginInfo(info, sdkUserId);
                            		// The original callback is passed rather than cb, so a second
                            		// -1 from this password login is not caught here again and
                            		// cannot start another retry.
                            		userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
	                        	  	
                            	} else {
                            		info.logout();
                            		StorageService.instance().deleteNBSLoginInfo();
					
                            		deviceReg(ctx, sdkUserId, callback);
                            	}
							} else {
								super.onFailed(e);
							}
						}
					};
					// Login order: use the saved token if info reports a login, else the stored
					// user name and password, else device registration.
					if(info.isLogin()) {
						userLogin(ctx, info.token, cb);
					} else {
						if(!StringUtil.isEmpty(info.userName) && !StringUtil.isEmpty(info.password))
							userLoginWithoutToken(ctx, info.userName, info.password, callback, null);
						else
							deviceReg(ctx, sdkUserId, callback);
					}
					
				} else {
					NBSApiCallbackProxy cb = new NBSApiCallbackProxy(callback) {
						
						@Override
						public void onFailed(NBSError e) {
							// In device mode a -1 only deletes the saved login info; the caller's
							// callback is not told of the failure.
							if(e.errCode == -1) {
								StorageService.instance().deleteNBSLoginInfo();
							} else {
								super.onFailed(e);
							}
						}
					};
					deviceLogin(ctx, info.token, cb);
				}
			}
			
			result = true;
		}
		return result;
	}
	
	public void getPaymentConfig(Context context, INBSApiCallback callback) {
		// The trade calls require isAccountLogin, whereas the book and collection calls accept any
		// isLogin.
		if(!loginInfo.isAccountLogin()) return;
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "getpayconfig");
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("trade", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				super.onFinished(NBSPaymentConfigSet.fromJSON((JSONArray)result));
			}
		});
	}
	
	public void submitRecharge(Context context, final NBSRecharge recharge, INBSApiCallback callback) {
		if(!loginInfo.isAccountLogin()) return;
		// A recharge needs a positive amount, a positive yuan value and a non-empty corp;
		// otherwise nothing is sent and the callback is never called.
		if(recharge == null || recharge.amount <= 0 || recharge.yuan <= 0d || StringUtil.isEmpty(recharge.corp))
			return;
		
		HashMap<String, String> connParams = createConnParams(context);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "submittrade");
		queryParams.put("amt", Integer.toString(recharge.amount));
		queryParams.put("my", Double.toString(recharge.yuan));
		queryParams.put("pwy", recharge.corp);
		queryParams.put("ak", "tkr_android");
		
		new NBSApiExecuter(context).execute("trade", queryParams, connParams, new NBSApiCallbackProxy(callback) {
			@Override
			public void onFinished(Object result) {
				try {
					// rechargeId is reset so that a missing or bad "tid" leaves it null. The
					// caller is still notified of success either way.
					recharge.rechargeId = null;
					
					JSONArray resultArr = (JSONArray)result;
					if(resultArr.length() > 0) {
						JSONObject jso = resultArr.getJSONObject(0);
						recharge.rechargeId = jso.getString("tid");
					}
				} catch(Exception e) {}
				
				super.onFinished(recharge);
			}
		});
	}
	
	public void getRechargeHistory(Context context, int pageIndex, int pageSize, INBSApiCallback callback) {
		// pageIndex and pageSize are sent without range checks, unlike the other paged calls.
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
						recharge.amount = jso.getInt("amt");
						recharge.yuan = jso.getDouble("my");
						recharge.corp = jso.getString("src");
						recharge.rechargeId = jso.getString("tid");
						recharge.submitDate = jso.getString("dtm");
						recharge.status = jso.getString("st");
						resultSet.add(recharge);
					}
				
					super.onFinished(resultSet);
				} catch(Exception e) {
					// A single entry missing any field fails the whole page with error code 0.
					super.onFailed(NBSError.fromErrCode(0));
				}
			}
		});
	}
	
	/**
	 * There is no login check here; pmid is added only when payMode is non-null.
	 */
	public void infBookPrice(Context ctx, String volId, String payMode, INBSApiCallback callback, IFeedbackUI ui) {
		HashMap<String, String> connParams = createConnParams(ctx);
		HashMap<String, String> queryParams = createQueryParams(true);
		queryParams.put("op", "downloadbookcdn");
		queryParams.put("vid", volId);
		queryParams.put("ak", "tkr_android");
		if (payMode != null) {
			queryParams.put("pmid", payMode);
		}
		new NBSApiExecuter(ctx).execute("book", queryParams, connParams, callback, ui);
	}
}
