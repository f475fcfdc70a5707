/*
 * Installs itself as the process-wide default uncaught-exception handler, turns each crash (and,
 * when the stored logConfig allows it, each failed network request) into a JSON report, and
 * appends that report to one file on external storage. init must run before any crash so that
 * mContext and the previous default handler are captured. uncaughtException writes the report
 * first and then passes the throwable on to that previous handler. Each report in the file ends
 * with the marker "torsaza_split", which String2JsonNew splits on to rebuild a JSON array for
 * sendLogToServer. All file and JSON failures are printed and swallowed.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.os.Environment;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements UncaughtExceptionHandler {
	private Context mContext;
	/**
	 * Eager singleton; the constructor is private, so getInstance always returns this one object.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();
	/**
	 * The handler that was in place before init, kept so each crash is still passed on after its
	 * report is written; null if none was set.
	 */
	private UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Computed once at class load; writeLog2SD, String2JsonNew and sendLogToServer all use
	 * LOG_PATH + LOG_FILE as the single log file.
	 */
	public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/KReader/log/";
	public static final String LOG_FILE = "log.txt";

	/**
	 * These kinds end up inside Errorreason, after the text "net-errorType:".
	 */
	public static final String TYPE_UNKNOWN_ERROR = "unknownerror";
	public static final String TYPE_CRASH = "crash";// crash错误
	public static final String TYPE_NO_NOT_ERROR = "nonet";// 正常无网络错误，手机不支持联网
	public static final String TYPE_CANCLE_REQUEST_ERROR = "requestcancel";
	public static final String TYPE_NET_ERROR = "neterror";
	public static final String TYPE_NET_TIMEOUT = "timeout";// 超时
	public static final String TYPE_ERROR_REPONSE = "reponseerror";// 请求结果报异常
	public static final String TYPE_NET_CODE_ERROR = "codeerror";// 错误码
	public static final String TYPE_NET_RESULT_NULL = "result_null";// 返回结果为空
	public static final String TYPE_NET_EXCEPTION = "exception";// 崩溃

	/**
	 * Values of the stored logConfig preference read by dealWithNetError; crash reports from
	 * uncaughtException are written whatever it holds.
	 */
	public static final String LOG_NULL = "0";
	public static final String LOG_CRASH = "1";
	public static final String LOG_NET = "2";
	public static final String LOG_CRASH_AND_NET = "3";

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before any crash is to be reported, because uncaughtException uses mContext.
	 */
	public void init(Context ctx) {
		mContext = ctx;
		// The old handler has to be read before the replacement, otherwise the saved reference
		// would be this object.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The url is empty, so the book fields stay "", and only ex.toString() (class name and
		// message) is stored, without a stack trace.
		dealWithExceptionNew(mContext, "", ex.toString(), TYPE_CRASH);

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}

	}

	/**
	 * Builds a JSON report with device, app and request details and appends it to LOG_PATH +
	 * LOG_FILE, from where sendLogToServer sends it at the next start. It does nothing when
	 * errorMsg is empty, and any exception is only printed. An empty url leaves the book fields
	 * as "".
	 */
	public static void dealWithExceptionNew(Context context, String url, String errorMsg, String type) {
		try {
			if (!StringUtil.isEmpty(errorMsg)) {
				String availMemory = RamUtil.getAvailMemory(context);

				JSONObject dataObj = new JSONObject();
				String bookId = "";
				String volumeIndex = "";
				String pageId = "";
				String pacageID = "";
				String errorType = "";

				try {
					if (!StringUtil.isEmpty(url)) {
						// Query keys bid, vid, oid and op feed bookId, partId, chapterIndex and
						// errorType.
						Map<String, String> paramsMap = AndroidUtil.getUrlParams(url);
						if (paramsMap != null) {
							bookId = paramsMap.get("bid");
							volumeIndex = paramsMap.get("vid");
							pacageID = paramsMap.get("oid");
							errorType = paramsMap.get("op");
						}
					}

					dataObj.put("RAMAvailSize", availMemory);
					// The parts are joined with no separator, e.g. "errorMsg
					// :java.lang.NullPointerExceptionnet-errorType:crash".
					dataObj.put("Errorreason", "errorMsg :" + errorMsg + "net-errorType:" + type);
					dataObj.put("systemVersion", android.os.Build.VERSION.RELEASE);
					dataObj.put("time", StringUtil.getCurrentTime());
					dataObj.put("appVersion", AndroidUtil.getVersionName(context));
					dataObj.put("userID", ApplicationInfo.nbsApi.getUserName());

					String phoneModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
					dataObj.put("phoneModel", phoneModel);
					dataObj.put("netEnvironment", AndroidHardware.networkType(context));
					dataObj.put("bookId", bookId);
					dataObj.put("partId", volumeIndex);
					dataObj.put("pageId", pageId);
					// The "oid" parameter is stored as chapterIndex, and pageId is always written
					// as "".
					dataObj.put("chapterIndex", pacageID);
					dataObj.put("url", url);
					dataObj.put("resolution", PhoneUtility.getDisplayRes(context));
					dataObj.put("errorType", getErrorType(errorType));

					// Each report is wrapped in its own envelope whose data field is the report
					// serialized as a string, not a nested object.
					JSONObject paramsObj = new JSONObject();
					paramsObj.put("system", "1");
					paramsObj.put("project", "2");
					paramsObj.put("machineid", getMachineId(context));
					paramsObj.put("data", dataObj.toString());
					// Appended to the file, so reports pile up until sendLogToServer deletes it.
					writeLog2SD(paramsObj.toString(), LOG_PATH, LOG_FILE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failed NBS request (type is one of the TYPE_NET_* kinds): reported only when the stored
	 * logConfig asks for network errors (LOG_NET or LOG_CRASH_AND_NET).
	 */
	public static void dealWithNetError(Context context, String url, String errorMsg, String type) {
		// LOG_NULL is the fallback when nothing is stored, which leaves network reports off.
		String logConfig = SharedPreferenceUtils.getSP(context, "com.torsaza.framework", "logConfig", LOG_NULL);
		if (LOG_NET.equals(logConfig) || LOG_CRASH_AND_NET.equals(logConfig)) {
			dealWithExceptionNew(context, url, errorMsg, type);
		}
	}

	/**
	 * Sends the saved log (String2JsonNew's envelope) with NBSApi.senLogToServer, and deletes the
	 * log file once the server has it. Nothing is sent when there is no log.
	 */
	public static void sendLogToServer(Context context) {
		// Null when the log file is missing or empty.
		String log = String2JsonNew(context);
		if (StringUtil.isEmpty(log)) {
			return;
		}
		ApplicationInfo.nbsApi.senLogToServer(context, log, new NBSApiCallback() {
			@Override
			public void onFinished(Object result) {
				// The callback result is not examined before the file is removed.
				new File(LOG_PATH + LOG_FILE).delete();
			}
		});
	}

	/**
	 * Case-insensitive mapping: empty or null op gives 0, "getbookvolumelist" gives 2, any of the
	 * three download ops (e.g. "DownloadBookCdn") gives 3, and any other op gives 1.
	 */
	private static int getErrorType(String op) {
		int errorType = 0;
		if (StringUtil.isEmpty(op)) {
			errorType = 0;
		} else if (op.equalsIgnoreCase("getbookvolumelist")) {
			errorType = ERROR_TYPE_LOGSERVICE_CHAPTERLIST;
		} else if (op.equalsIgnoreCase("downloadcacheCdn") || op.equalsIgnoreCase("downloadcprsVolume") || op.equalsIgnoreCase("downloadbookcdn")) {
			errorType = ERROR_TYPE_LOGSERVICE_CHAPTER_CONTENT;
		} else {
			errorType = ERROR_TYPE_LOGSERVICE_TORSAZA;
		}

		return errorType;
	}

	private static final int ERROR_TYPE_LOGSERVICE_TORSAZA = 1;
	private static final int ERROR_TYPE_LOGSERVICE_CHAPTERLIST = 2;
	private static final int ERROR_TYPE_LOGSERVICE_CHAPTER_CONTENT = 3;

	/**
	 * Returns null when both MAC address and IMEI are empty; otherwise the MD5 of their
	 * concatenation.
	 */
	public static String getMachineId(Context context) {
		String machineId = null;

		String macAddress = PhoneUtility.getMacAddress(context);
		String imei = PhoneUtility.getIMEI(context);

		if (!StringUtil.isEmpty(macAddress) || !StringUtil.isEmpty(imei)) {
			String id = macAddress + imei;
			machineId = MD5Utils.getMD5(id.getBytes());
		}

		return machineId;
	}

	/**
	 * Reads the whole log file and wraps its marker-separated reports into one envelope whose data
	 * is a JSON array of the report strings.
	 */
	public static String String2JsonNew(Context context) {
		String crashInfo = readFile(LOG_PATH + LOG_FILE);
		if (StringUtil.isEmpty(crashInfo)) {
			return null;
		}

		// Every write ends with the marker, and String.split drops trailing empty strings, so
		// "AtorsazasplitBtorsaza_split" style content yields just the two reports.
		String[] arrInfo = crashInfo.split("torsaza_split");

		// A file holding only the marker splits into zero pieces, so the raw content is returned.
		if (arrInfo == null || arrInfo.length <= 0) {
			return crashInfo;
		}

		JSONObject jsonobj = new JSONObject();

		try {

			jsonobj.put("system", "1");
			jsonobj.put("project", "2");
			jsonobj.put("machineid", getMachineId(context));

			JSONArray jsonArray = new JSONArray();
			int count = arrInfo.length;
			// Each piece stays a string element, so the array holds the per-report envelopes as
			// text.
			for (int i = 0; i < count; i++) {
				jsonArray.put(arrInfo[i]);
			}

			jsonobj.put("data", jsonArray.toString());

			return jsonobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		} catch (Error e) {
		}

		// on failure the raw log content is returned
		return crashInfo;

	}

	/**
	 * Does nothing when errorInfo is empty or external storage is not mounted; creates the
	 * directory chain if needed.
	 */
	public static void writeLog2SD(String errorInfo, String filePath, String fileName) {
		String state = Environment.getExternalStorageState();
		if (StringUtil.isEmpty(errorInfo) || !state.equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		File fileDir = new File(filePath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		BufferedWriter bw = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			// The true flag opens in append mode, keeping earlier reports.
			fos = new FileOutputStream(filePath + fileName, true);
			osw = new OutputStreamWriter(fos);
			bw = new BufferedWriter(osw);
			// The trailing marker ends each report and is what String2JsonNew splits on.
			bw.write(errorInfo + "torsaza_split"); // 写入文件
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the BufferedWriter flushes its buffer; without it the report could stay
				// unwritten.
				if (bw != null) {
					bw.close();
				}
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for an empty name or a missing file; otherwise the whole file decoded with the
	 * default charset.
	 */
	public static String readFile(String fileName) {
		if (StringUtil.isEmpty(fileName)) {
			return null;
		}

		File saveFile = new File(fileName);
		if (!saveFile.exists()) {
			return null;
		}

		String content = null;
		ByteArrayOutputStream bao = null;
		FileInputStream fis = null;
		try {
			// Reads in 1024-byte chunks into a growing in-memory buffer, so the full file is held
			// at once.
			byte[] temp = new byte[1024];
			int len = 0;
			fis = new FileInputStream(saveFile);
			bao = new ByteArrayOutputStream();
			while ((len = fis.read(temp)) != -1) {
				bao.write(temp, 0, len);
			}
			byte[] data = bao.toByteArray();
			content = new String(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bao != null) {
					bao.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
			} catch (Error e) {
			}
		}
		// Still null if opening or reading failed.
		return content;
	}
}
