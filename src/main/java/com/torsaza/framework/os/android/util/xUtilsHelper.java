/*
 * Starts an xUtils HttpUtils download of url into the path given as dir, reporting progress and
 * the result through callback.
 */
package com.torsaza.framework.os.android.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class xUtilsHelper {
	/***
	 * 下载
	 */
	public static void download(String url, String fileName, String dir, RequestCallBack<File> callback) {
		HttpUtils c = new HttpUtils();

		// Both boolean options of HttpUtils.download (resume and auto-rename) are off.
		c.download(url, dir,
				false,
				false,
				callback);
	}
}
