/*
 * Static helpers that read and change device and window state for an Android activity or context.
 * They cover screen density and tablet detection, orientation, window brightness, keep-screen-on
 * and the system screen-off timeout, connectivity type, the external storage path, permission
 * checks, and installing an APK copied out of the app's assets. The class is used only through
 * static members. Its shared mutable state is the lazily cached reflective Method handle and
 * SystemScreenSupent, which getScreenOffTimeOut fills for later readers. Orientation helpers use
 * their own codes 1, 2 and 3. Brightness helpers mix percentages, 0 to 255 levels and -1 as
 * "follow the system".
 */
package com.torsaza.framework.os.android.ui.main.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class AndroidHardware {
	public final static int LAYER_TYPE_NONE = 0;
	public final static int LAYER_TYPE_SOFTWARE = 1;
	public final static int LAYER_TYPE_HARDWARE = 2;

	/**
	 * Last system screen-off timeout read by getScreenOffTimeOut, in milliseconds; it is -1 until
	 * read or when the setting is missing.
	 */
	public static int SystemScreenSupent = -1;

	// 添加permission声明
	public static final byte[] PERM_INTERNET = Base64.decode("YW5kcm9pZC5wZXJtaXNzaW9uLklOVEVSTkVU");

	public static final byte[] PERM_READ_PHONE = Base64.decode("YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=");

	public static final byte[] PERM_WRITE_SETTING = Base64.decode("YW5kcm9pZC5wZXJtaXNzaW9uLldSSVRFX1NFVFRJTkdT");

	/**
	 * Returns the display's density scale, doubled when isTabletDevice reports an extra-large
	 * layout; e.g. density 1.5 on such a device gives 3.0.
	 */
	public static float getDensity(Activity activity) {
		float density = getDisplayMetrics(activity).density;
		if (isTabletDevice(activity))
			return density * 2;
		else
			return density;

	}

	/*
	 * API11 函数setLayerType
	 * 设置View使用的layer类型，android3.0之后，view可以使用offscreen的方式进行绘制。层包括一般和压缩 etc
	 * layerType参数：LAYER_TYPE_HARDWARE LAYER_TYPE_NONE
	 * LAYER_TYPE_SOFTWARE
	 */

	private static Method setLayerType;

	/*
	 * API11 函数getLayerType 使用setLayerType获取View的layerType. 有建议以为， 典型的状况下，
	 * 而是使用isHardwareAccelerated().
	 */
	private static Method getLayerType;

	/*
	 * API11 函数canvasIsHardwareAccelerated
	 * 指示当前的canvas是否被硬件加速。当使用一个硬件加速的canvas的时候，所有的绘制都是使用GPU的直接绘制.
	 */

	private static Method canvasIsHardwareAccelerated;

	private static Method isHardwareAccelerated;

	/**
	 * Looks up Configuration.isLayoutSizeAtLeast by reflection, caches it, and asks whether the
	 * screen layout is XLARGE or bigger. Below API 11, or if the lookup or call throws any
	 * Exception or Error, the result is false.
	 */
	public static boolean isTabletDevice(Context context) {
		if (Build.VERSION.SDK_INT >= 11) {
			Configuration config = context.getResources().getConfiguration();
			try {
				// Lazy cache without synchronization; two threads racing here only repeat the same
				// lookup and store the same handle.
				if (isLayoutSizeAtLeast == null)
					isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				return (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Reflective handle filled on the first call of isTabletDevice on API 11 or later.
	 */
	private static Method isLayoutSizeAtLeast;

	/**
	 * The context argument is not read; every call returns the same fixed number.
	 */
	public static int getVersionCode(Context context) {
		return 75400;
	}

	/**
	 * The name comes from the static versionName of the project's own ApplicationInfo model class,
	 * not from the package manager.
	 */
	public static String getVersion(Context context) {
		return ApplicationInfo.versionName;
	}

	/**
	 * Sets or clears only FLAG_FULLSCREEN on the activity window; other window flags are left as
	 * they are.
	 */
	public static void setFullScreen(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Uses the current resource configuration, i.e. the actual orientation, not the requested one
	 * that getActivityOrientation reads.
	 */
	public static boolean activityIsLandscape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Maps the requested orientation to this class's codes: landscape gives 3, portrait gives 2,
	 * and anything else (unspecified, sensor, reverse and so on) gives 1. setActivityOrientation
	 * takes the same codes, so a sensor-landscape request reads as 1, and writing 1 back makes it
	 * unspecified.
	 */
	public static int getActivityOrientation(Activity activity) {
		int orientation = 0;
		switch (activity.getRequestedOrientation()) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				orientation = 3;
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				orientation = 2;
				break;

			default:
				orientation = 1;
				break;
		}
		return orientation;
	}

	/**
	 * Any code other than 1, 2 or 3 leaves the requested orientation unchanged.
	 */
	public static void setActivityOrientation(Activity activity, int orientation) {
		switch (orientation) {
			case 2:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 纵向显示
				break;
			case 3:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横向显示
				break;
			case 1:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);// 可横可竖
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the window's brightness override, 0 to 1 when set and negative when the window
	 * follows the system. It returns -1 if reading the attributes throws.
	 */
	public static float getActivityBrightness(Activity activity) {
		float b = 0.5f;
		try {
			b = activity.getWindow().getAttributes().screenBrightness;
		} catch (Error e) {
			b = -1.0f;
		} catch (Exception e) {
			b = -1.0f;
		}
		return b;
	}

	/**
	 * 判断是否开启了自动亮度调节
	 */
	public static boolean isAutoBrightness(Activity activity) {
		boolean automicBrightness = false;
		try {
			// A missing setting is logged and treated as manual mode, so setBrightness then
			// applies its own level.
			automicBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/**
	 * 获取系统亮度
	 * */
	public static float getSystemBrightness(Activity activity) {
		float b = 0.5f;
		try {
			b = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			// Scales the system's 0 to 255 level to 0 to 1, e.g. 128 becomes about 0.502; any
			// failure gives -1.
			b = b * (1.0f / 255);
		} catch (Error e) {
			b = -1.0f;
		} catch (Exception e) {
			b = -1.0f;
		}
		return b;
	}

	/**
	 * 按百分比设置窗口亮度，超出0~100时跟随系统亮度
	 * */
	public static void setActivityBrightness(Activity activity, int b) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Example: 40 gives 0.4, while 101 and -5 both store -1.
		if (b >= 0 && b <= 100) {
			lp.screenBrightness = b / 100.0f;
		} else {
			lp.screenBrightness = -1;
		}
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * 设置亮度
	 * */
	public static void setBrightness(Activity activity, int b) {
		// With automatic brightness on, the level is ignored and the window override is cleared
		// through setActivityBrightness(-1). Otherwise b is read as a 0 to 255 level, e.g. 51
		// becomes 0.2, with no range check here.
		if (!isAutoBrightness(activity)) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			float temp = Integer.valueOf(b) * (1.0f / 255);
			lp.screenBrightness = temp;
			activity.getWindow().setAttributes(lp);
		} else {
			setActivityBrightness(activity, -1);
		}
	}

	/**
	 * 获取 保存系统屏幕待机时间
	 * */
	public static void getScreenOffTimeOut(Activity activity) {
		try {
			// Stores the value in SystemScreenSupent instead of returning it, so this must run
			// before that field is read; a missing setting resets the field to -1.
			SystemScreenSupent = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			SystemScreenSupent = -1;
		}
	}

	/**
	 * Any positive level lets the screen turn off normally; zero or a negative level keeps it on
	 * while this window is visible.
	 */
	public static void setScreenOffTimeOut(Activity activity, int level) {
		if (level > 0) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Level 0 keeps the screen on for this window, and level 1 clears that flag. Levels 2 and 3
	 * both write preValue into the system screen-off timeout, and other levels do nothing. On API
	 * 23 and up the call returns early unless check passes for PERM_WRITE_SETTING, so levels 0 and
	 * 1 are skipped then too. Exceptions, such as a refused settings write, are logged and
	 * swallowed.
	 */
	public static void setScreenOffTimeOutNew(Activity activity, int level, int preValue) {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				if (!AndroidHardware.check(activity, AndroidHardware.PERM_WRITE_SETTING)) {
					return;
				}

			}

			switch (level) {
				case 0:
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case 1:
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case 2:
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, preValue);
					break;
				case 3:
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, preValue);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void setSaveSysSeting(int start) {
	}

	public static int getScreenWidth(Activity activity) {
		// Width in pixels from the default display through the deprecated Display.getWidth;
		// getScreenHeight does the same for height.
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Fills a fresh DisplayMetrics on each call; getDensity reads its density from here.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Hides the keyboard only when the input method manager reports being active; the given view's
	 * window token picks the window.
	 */
	public static void hideSoftInputFromWindow(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 网络是不是wifi
	 * */
	public static boolean networkIsWifi(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 返回网络类型
	 * */
	public static String networkType(Context context) {
		// Maps mobile subtypes to 2g, 3g, 4g, unknown or other, e.g. LTE gives 4g and subtype 15
		// gives 3g. It returns null when there is no available active network, when the type is
		// neither Wi-Fi nor mobile, or on any Exception or Error.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			// The nested if/else has no braces, so the switch belongs to the mobile branch, and
			// any other type falls through to return null.
			if (!(netInfo == null || !netInfo.isAvailable()))
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
					return "wifi";
				else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					switch (netInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case 7: // android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
						case 11: // android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
							return "2g";
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case 12: // android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
						case 14: // android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case 15: // android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
							return "3g";
						case TelephonyManager.NETWORK_TYPE_LTE:
							return "4g";

						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							return "unknown";
						default:
							return "other";
					}
		} catch (Exception e) {

		} catch (Error err) {
		}
		return null;
	}

	/**
	 * 网络是否联通
	 * */
	public static boolean networkIsAvailable(Context context) {
		// Counts a network that is still connecting as available, unlike networkIsWifi, which
		// tests isAvailable.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnectedOrConnecting();
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the external storage root only when it is mounted and writable by this process;
	 * otherwise null.
	 */
	public static String getExternalStoragePath() {
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (sdCardExist && Environment.getExternalStorageDirectory().canWrite())
			return Environment.getExternalStorageDirectory().getPath();
		return null;
	}

	/**
	 * Permission names are kept as bytes, such as PERM_WRITE_SETTING. They are turned into a
	 * String with the platform default charset and checked for this process's pid and uid.
	 */
	public static boolean check(Context context, byte[] permission) {
		return context.checkPermission(new String(permission), android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	public static void dumpMemory() {
		// Logs free and total heap of this runtime in kilobytes at error level, formatted like
		// 2048K/8192K.
		Log.e("Memeory Info", (Runtime.getRuntime().freeMemory() / 1024) + "K" + "/" + (Runtime.getRuntime().totalMemory() / 1024) + "K");
	}

	public static boolean checkSingnal(Activity context) {
		return true;
	}

	public static boolean isAppExist(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		// Lists every installed package and compares names ignoring case, so the cost grows with
		// the number of installed apps.
		List<PackageInfo> landPackageInfo = pm.getInstalledPackages(0);
		boolean isInstalled = false;
		for (int i = 0; i < landPackageInfo.size(); i++) {
			PackageInfo pi = landPackageInfo.get(i);
			if (pi.packageName.equalsIgnoreCase(packageName)) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	// 把应用的APK安装包从资源文件中搜索出来
	public static void installAssetsApk(Context context, String apkName) {
		String path = retrieveApkFromAssets(context, apkName);
		// Nothing is installed when the asset copy fails and returns null.
		if (path != null)
			installApk(context, path);
	}

	private static void installApk(Context context, String apkPluginPath) {
		chmod("644", apkPluginPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkPluginPath), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Runs chmod as a separate process via Runtime.exec; only an IOException from launching it is
	 * caught and logged.
	 */
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the named asset in 1024-byte chunks to one fixed file in the cache dir, truncating
	 * any earlier copy, and returns its path, or null on IOException. closeQuietly in finally also
	 * covers the paths where an exception skips the explicit closes.
	 */
	private static String retrieveApkFromAssets(Context context, String apkName) {
		String apkPath = StorageService.getCacheDir() + "/temp_tuijian.apk";
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = context.getAssets().open(apkName);
			File file = new File(apkPath);
			file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream, which the > 0 test uses to stop the loop.
			while ((i = is.read(temp)) > 0)
				fos.write(temp, 0, i);
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(fos);
			closeQuietly(is);
		}
		return apkPath;
	}

	/**
	 * Accepts null, and a failing close is only logged.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 安装来自路径或者网络的应用
	public static void istallUrlApk(Context context, final String netPath) {
		// No NEW_TASK flag is added, so context must be an Activity, or startActivity fails on a
		// plain context.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(netPath);
		intent.setData(uri);
		context.startActivity(intent);// 调用游览器下载
	}

	/**
	 * result starts true, which is also what is returned when the package lookup throws. On API 23
	 * and up the check used depends on this app's targetSdkVersion.
	 */
	public static boolean selfPermissionGranted(String permission, Context mContext) {
		// For Android < Android M, self permissions are always granted.
		boolean result = true;

		try {
			int targetSdkVersion = 0;

			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (targetSdkVersion >= Build.VERSION_CODES.M) {
					// targetSdkVersion >= Android M, we can
					// use Context#checkSelfPermission
					result = mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				} else {
					// targetSdkVersion < Android M, we have to use
					// PermissionChecker
					result = PermissionChecker.checkSelfPermission(mContext, permission) == PermissionChecker.PERMISSION_GRANTED;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
