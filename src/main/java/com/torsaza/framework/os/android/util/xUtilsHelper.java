package com.torsaza.framework.os.android.util;

import com.c.a.c_2;
import com.c.a.e.a.d_2;

import java.io.File;

public class xUtilsHelper {
	/***
	 * 下载
	 */
	public static void download(String url, String fileName, String dir, d_2<File> callback) {
		// A new instance is created for each call. Progress and the result reach the caller only
		// through callback.
		c_2 c = new c_2();

		c.a(url, dir,
				false,
				false,
				callback);
	}
}
