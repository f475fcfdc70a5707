/*
 * Downloads an APK named by an advert inside an Android started service. A caller uses
 * getInstance().startDownloadAPK, which stores the advert and listener in static fields and starts
 * the service; onStartCommand then posts STATE_DOWNING to a Handler whose handleMessage runs
 * download(). The xUtils callbacks report progress and results to the listener, then post
 * STATE_SUCCESS or STATE_FAILED, and either one makes handleMessage call stopService, which clears
 * the listener, flags and pending messages. The static isDowning flag keeps a second download from
 * starting while one runs.
 */
package com.torsaza.framework.os.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torsaza.framework.os.android.listener.DownloadListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;

/**
 * 后台下载APK
 */
public class DownLoadAPKService extends Service implements Handler.Callback {

	/**
	 * The object built here is not the one Android creates on startService, so state shared by
	 * both, such as the advert, listener, flag and save path, is held in static fields.
	 */
	public static DownLoadAPKService INSTANCE = null ;

	/**
	 * 下载监听
	 * */
	private static DownloadListener downListener = null;
	private static boolean isDowning = false; 
	private Handler handler = null; 
	/**
	 * handleMessage switches on the literals 1, 2 and 3, so these values must stay in step with
	 * its cases.
	 */
	private static int STATE_DOWNING = 1;
	private static int STATE_SUCCESS = 2;
	private static int STATE_FAILED = 3;

	public DownLoadAPKService() {
		System.out.println("test");
	}

	/**
	 * 获取单例的下载对象
	 * 
	 * */
	public static DownLoadAPKService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DownLoadAPKService();
		}
		// Reset on every call; runService and stopService need it, so getInstance must run before
		// either of them.
		mContext = ApplicationInfo.appContext ;
		return INSTANCE;
	}

	private static Context mContext = null;
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// stopService sets handler to null, so each new start builds a fresh one here.
		if (ValueUtil.isEmpty(handler)) {
			handler = new Handler(this);
		}
		// Removing before sending keeps at most one pending download message when start commands
		// repeat.
		handler.removeMessages(STATE_DOWNING);
		handler.sendEmptyMessage(STATE_DOWNING);
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void runService() {
		Intent intent = new Intent(mContext, getInstance().getClass());
		mContext.startService(intent);
		System.out.println("开始启动下载APK服务...");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private int pos = 0;
	private static AdvertInfo advert;
	private boolean isAlive = false;

	private String downUrl;
	private String fileName;
	private static String fileSavePath;
	
	public void startDownloadAPK(final AdvertInfo apack, final DownloadListener downListener) {
		// Silently ignored while a download runs, while isAlive is true, or when the advert is
		// empty.
		if(!isDowning && !isAlive && !ValueUtil.isEmpty(apack)) {
			advert = apack;
			DownLoadAPKService.downListener = downListener; 
			runService();
		}
	}
	
	public void stopService() {
		downListener = null ;
		if(ValueUtil.isNotEmpty(handler)) {
			handler.removeMessages(STATE_DOWNING);
			handler.removeMessages(STATE_SUCCESS);
			handler.removeMessages(STATE_FAILED);
			handler = null ;			
		}
		isAlive = false;
		isDowning = false ;
		Intent intent = new Intent(mContext, DownLoadAPKService.class);
		mContext.stopService(intent);
		System.out.println("停止下载APK服务...");
	}
	
	// 下载APK
	private void download() {
		try {
			isDowning = true ;
			// Before the request starts, the download is recorded and the shelf page, if one is
			// set, is refreshed.
			ChapterDownloadUtil.addAdvertDownLoad(100);

			if (ApplicationInfo.nbookShelfPage != null) {
				ApplicationInfo.nbookShelfPage.refresh();
			}

			fileName = advert.getVcFstTitle();
			if ("1".equals(advert.getiAdvType())) {
				downUrl = advert.getVcImgUrl();
			} else {
				downUrl = advert.getVcGoUrl();
			}

			// The file is named after the advert title plus ".apk" and placed in the app download
			// directory.
			fileSavePath = resolveSavePath(StorageService.getAppDownloadDir(), fileName + ".apk");

			// The true argument asks xUtils to resume from a partial file already at the target
			// path.
			new HttpUtils().download(downUrl, fileSavePath, true, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> downloadResponse) {
					if (ValueUtil.isNotEmpty(downListener)) {
						downListener.downloadSuccess(downloadResponse.result);
					}
					// Cleared before posting, so the flag is already free when handleMessage
					// reaches stopService.
					isDowning = false ;
					handler.removeMessages(STATE_SUCCESS);
					handler.sendEmptyMessage(STATE_SUCCESS);
				}

				@Override
				public void onFailure(HttpException error, String arg) {
					if (ValueUtil.isNotEmpty(downListener)) {
						downListener.downloadFailed(error.getExceptionCode(), arg);
					}
					isDowning = false ;
					handler.removeMessages(STATE_FAILED);
					handler.sendEmptyMessage(STATE_FAILED);
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// Truncated percent: current 512 of total 2048 gives 25.
					int per = (int) ((float)current / (float)total * 100);
					// Reports only when the whole percent changes, so the listener gets at most
					// one call per step.
					if(per != pos) {
						pos = per ;
						if (ValueUtil.isNotEmpty(downListener)) {
							downListener.downloadProgress(pos);
						}
						System.out.println("下载APK进度:" + pos + "%");
					}
					super.onLoading(total, current, isUploading);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure before the request is queued, such as an IOException from
			// resolveSavePath, ends the service.
			stopService();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			// A repeated STATE_DOWNING message is dropped while a download is in flight.
			if(!isDowning) {
				download();
			}
			break;
		}
		// Success and failure both end the service the same way.
		case 2: {
			stopService();
			break;
		}
		case 3: {
			stopService();
			break;
		}
		}
		return false;
	}

	/**
	 * 是否正在下载
	 */
	public static boolean isDowning() {
		return isDowning;
	}

	public static void setDowning(boolean downing) {
		isDowning = downing;
	}

	/**
	 * Gives the path of the last download started, or null if none has started.
	 */
	public static String getApkSavePath(){
		return fileSavePath ;
	}

	/**
	 * If the name would leave dir, only its last part is kept: dir "/sdcard/app" and "../a.apk"
	 * resolve to "/sdcard/evil" outside, so the path becomes "/sdcard/app/a.apk".
	 */
	private static String resolveSavePath(String dir, String name) throws IOException {
		String basePath = new File(dir + "/").getCanonicalPath();
		// A trailing separator stops "/sdcard/appx" from passing the prefix check for
		// "/sdcard/app".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String path = dir + "/" + name;
		if (!new File(path).getCanonicalPath().startsWith(prefix)) {
			path = dir + "/" + new File(name).getName();
		}
		return path;
	}
}
