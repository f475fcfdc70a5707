/*
 * Thin wrappers around Gson and org.json: parseDatas lets Gson's exceptions propagate, while
 * getJsonStr and jsonStrToList print failures and return null.
 */
package com.torsaza.framework.os.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static Object parseDatas(String paramString, Class<?> clazz) {
		return new Gson().fromJson(paramString, clazz);
	}

	/**
	 * Null when either argument is empty, the text is not valid JSON, or the key is absent;
	 * non-string values come back as their text form.
	 */
	public static String getJsonStr(String jsonStr, String key) {
		String value = null;
		if (StringUtil.isEmpty(jsonStr) || StringUtil.isEmpty(key)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			if (jsonObj != null && jsonObj.has(key)) {
				value = jsonObj.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	/***
	 * json字符串转成对象
	 */
	public static <T> List<T> jsonStrToList(String json, Type t) {
		List<T> infos = null;

		try {
			Gson gson = new Gson();
			// The Type should describe a List (for example via a Gson TypeToken); the cast is
			// unchecked.
			infos = (List<T>) gson.fromJson(json, t);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return infos;
	}

}
