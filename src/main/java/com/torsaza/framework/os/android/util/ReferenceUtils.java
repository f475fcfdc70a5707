/*
 * Small wrappers over SharedPreferences: string values go to a private file named after the
 * app_name resource, and int page indexes for the bookshelf recommendation go to a separate file
 * named by SHELFRECOMMANDBOOK. Writes use commit, so they complete before the method returns.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsaza.framework.hd.R;

public class ReferenceUtils {

	/**
	 * A missing key or an empty stored value both give "", never null.
	 */
	public static String getStringByKey(Context context, String key) {
		String valueStr = "";
		SharedPreferences preference = context.getSharedPreferences(ValueUtil.getString(R.string.app_name), Context.MODE_PRIVATE);
		if (ValueUtil.isEmpty(preference)) {
			return valueStr;
		}
		valueStr = preference.getString(key, "");
		if (ValueUtil.isStrEmpty(valueStr)) {
			valueStr = "";
		}
		return valueStr;
	}

	public static void setString(Context context, String key, String value) {
		SharedPreferences preference = context.getSharedPreferences(ValueUtil.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(key, value);
		// commit writes synchronously; its success result is ignored here.
		editor.commit();
	}

	private static final String SHELFRECOMMANDBOOK = "recommand_bookshelf_book"; // 书架推荐本地sharepre文件名

	/**
	 * 读取保存的当前已经读到书架推荐的页码信息
	 */
	public static int readPageIndex(Context context, String key, int value) {
		int recommandPageIndex = value;
		SharedPreferences share = context.getSharedPreferences(SHELFRECOMMANDBOOK, Context.MODE_PRIVATE);
		// The caller's value is the default returned when the key has never been written.
		recommandPageIndex = share.getInt(key, value);
		return recommandPageIndex;
	}

	/**
	 * 写入保存的当前已经读到书架推荐的页码信息
	 */
	public static boolean writePageIndex(Context context, String key, int value) {
		SharedPreferences share = context.getSharedPreferences(SHELFRECOMMANDBOOK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(key, value);
		// Returns commit's result, true when the value was written to storage.
		return editor.commit();
	}
}
