/*
 * Static helpers for third-party reader code: an MD5 hex digest, a compact timestamp, JSON
 * conversion with a shared Gson, and a cleanup that turns simple HTML chapter markup into plain
 * text. The JSON helpers swallow exceptions and return null on failure.
 */
package com.torsaza.framework.os.android.net.util;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ThridPartyHelper {

	/**
	 * Taken once from ThridPartyStaticManger, so both JSON helpers share its configuration.
	 */
	private final static Gson _gson = ThridPartyStaticManger.getGson();

	public static String md5Encode(final String str) {
		String sign = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes. A null str throws inside the try and yields the empty
			// string.
			byte[] result = digest.digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Masking makes the byte unsigned, and the padding keeps two hex digits per byte.
				// Byte 0x0A gives "0a" and byte -1 gives "ff", so the 16-byte digest becomes 32
				// characters.
				int number = result[i] & 0xff;
				if (number < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(number));
			}
			sign = sb.toString();
		} catch (Exception e2) {
		}
		return sign;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getDateNow(){
		// Fourteen digits in the device's default time zone, using a 24-hour clock.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		return fmt.format(new Date(System.currentTimeMillis()));
	}

	public static Object parseDatas(final String jsonStr, final Class<?> t) {
		Object object = null;
		try {
			object = _gson.fromJson(jsonStr, t);
		} catch (Exception e) {
		}
		return object;
	}

	public static String parsejson( final Object params) {
		String jsonStr = null;
		try {
			jsonStr = _gson.toJson(params);
		} catch (Exception e) {
		}
		return jsonStr;
	}

	/**
	 * Example: "<p>a&nbsp;b<br/></p>" becomes "a b\n". Matching is case-sensitive, so forms such
	 * as "<BR/>" or "<SPAN>" are left in place, and a null body throws.
	 */
	public static String RegexContent(String body) {
		String temp = body.replaceAll("<br/>", "\n");
		temp = temp.replaceAll("<p>", "").replaceAll("</p>", "")
				.replaceAll("<span>", "").replaceAll("</span>", "")
				.replaceAll("<P>", "").replaceAll("</P>", "")
				.replaceAll("<Span>", "").replaceAll("</Span>", "")
				.replaceAll("”", "”").replaceAll("“", "“").replaceAll("…", "…")
				.replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"")
				.replaceAll("&ldquo;", "“").replaceAll("&rdquo;", "”");
		return temp;
	}
}
