/*
 * Static helpers that report app actions to Umeng analytics, each by passing a fixed event id
 * string and the caller's Context to MobclickAgent.onEvent. The class keeps no state, so the
 * methods can be called in any order. Two methods choose the event from a page URL by substring
 * tests instead of a fixed id. ShuchengUrl hands URLs it does not recognise to YonghuUrl, so one
 * URL sends at most one event.
 */
package com.torsaza.framework.umeng;

import android.content.Context;

import com.torsaza.framework.os.android.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class UmengService {
	/**
	 * 搜索按钮 Shouye_sousuo
	 */
	public static void Shouye_sousuo(Context context) {
		MobclickAgent.onEvent(context, "Shouye_sousuo");
	}

	/**
	 * 签到按钮 Shouye_qiandao
	 */
	public static void Shouye_qiandao(Context context) {
		MobclickAgent.onEvent(context, "Shouye_qiandao");
	}

	/**
	 * 首页管理按钮 Shouye_guanli
	 */
	public static void Shouye_guanli(Context context) {
		MobclickAgent.onEvent(context, "Shouye_guanli");
	}

	/**
	 * 添加书籍 Shouye_tianjiashuji
	 */
	public static void Shouye_tianjiashuji(Context context) {
		MobclickAgent.onEvent(context, "Shouye_tianjiashuji");
	}

	/**
	 * 限免 Shouye_tianjiashuji_xianmian
	 */
	public static void Shouye_tianjiashuji_xianmian(Context context) {
		MobclickAgent.onEvent(context, "Shouye_tianjiashuji_xianmian");
	}

	/**
	 * 书城选择 Shouye_tianjiashuji_shucheng
	 */
	public static void Shouye_tianjiashuji_shucheng(Context context) {
		MobclickAgent.onEvent(context, "Shouye_tianjiashuji_shucheng");
	}

	/**
	 * 搜索 Shouye_tianjiashuji_sousuo
	 */
	public static void Shouye_tianjiashuji_sousuo(Context context) {
		MobclickAgent.onEvent(context, "Shouye_tianjiashuji_sousuo");
	}

	/**
	 * Maps a zero-based slot index to a one-based event suffix: index 0 sends Shouye_tuijianwei1
	 * and index 3 sends Shouye_tuijianwei4.
	 */
	public static void Shouye_tuijianwei(Context context, int index) {
		switch (index) {
		case 0:
			/**
			 * 推荐位1 Shouye_tuijianwei1
			 */
			MobclickAgent.onEvent(context, "Shouye_tuijianwei1");
			break;
		case 1:
			/**
			 * 推荐位2 Shouye_tuijianwei2
			 */
			MobclickAgent.onEvent(context, "Shouye_tuijianwei2");
			break;
		case 2:
			/**
			 * 推荐位3 Shouye_tuijianwei3
			 */
			MobclickAgent.onEvent(context, "Shouye_tuijianwei3");
			break;
		case 3:
			/**
			 * 推荐位4 Shouye_tuijianwei4
			 */
			MobclickAgent.onEvent(context, "Shouye_tuijianwei4");
			break;
		// Any other index, including negative values or 4 and above, sends nothing and raises no
		// error.
		default:
			break;
		}
	}

	/**
	 * 书城按钮 Shucheng
	 */
	public static void Shucheng(Context context) {
		MobclickAgent.onEvent(context, "Shucheng");
	}

	/**
	 * 书城内部的搜索按钮 Shucheng_sousuo
	 */
	public static void Shucheng_sousuo(Context context) {
		MobclickAgent.onEvent(context, "Shucheng_sousuo");
	}

	/**
	 * Tests markers in a fixed order and sends only the first match. A URL containing both
	 * "pdnansheng" and "bzrm" therefore reports only Shucheng_nansheng.
	 */
	public static void ShuchengUrl(Context context, String url) {
		// When StringUtil.isEmpty reports the url empty, no event is sent and YonghuUrl is not
		// reached either.
		if (!StringUtil.isEmpty(url)) {
			// String.contains is case-sensitive, so markers such as "Home/Index.chtml" match only
			// with exactly this casing.
			if (url.contains("pdnansheng")) {
				/**
				 * 男生
				 */
				MobclickAgent.onEvent(context, "Shucheng_nansheng");
			} else if (url.contains("pdnv")) {
				/**
				 * 女生
				 */
				MobclickAgent.onEvent(context, "Shucheng_nvsheng");
			} else if (url.contains("pdcb")) {
				/**
				 * 出版
				 */
				MobclickAgent.onEvent(context, "Shucheng_chuban");
			} else if (url.contains("mfpd")) {
				/**
				 * 免费
				 */
				MobclickAgent.onEvent(context, "Shucheng_mianfei");
			} else if (url.contains("pdby")) {
				/**
				 * 会员
				 */
				MobclickAgent.onEvent(context, "Shucheng_huiyuan");
			} else if (url.contains("Home/Index.chtml")) {
				/**
				 * 排行
				 */
				MobclickAgent.onEvent(context, "Shucheng_paihang");
			} else if (url.contains("Class/Default.chtml")) {
				/**
				 * 书单
				 */
				MobclickAgent.onEvent(context, "Shucheng_shudan");
			} else if (url.contains("Class/Index.chtml")) {
				/**
				 * 分类
				 */
				MobclickAgent.onEvent(context, "Shucheng_fenlei");
			} else if (url.contains("hmzc")) {
				/**
				 * 总裁
				 */
				MobclickAgent.onEvent(context, "Shucheng_zongcai");
			} else if (url.contains("dushi")) {
				/**
				 * 都市
				 */
				MobclickAgent.onEvent(context, "Shucheng_dushi");
			} else if (url.contains("bzrm")) {
				/**
				 * 本周热门
				 */
				MobclickAgent.onEvent(context, "Shucheng_benzhouremen_gengduo");
			} else if (url.contains("bycd")) {
				/**
				 * 会员长读
				 */
				MobclickAgent.onEvent(context, "Shucheng_huiyuanchangdu_gengduo");
			} else if (url.contains("nsjx")) {
				/**
				 * 男生精选
				 */
				MobclickAgent.onEvent(context, "Shucheng_nanshengjingxuan_gengduo");
			} else if (url.contains("xsmf")) {
				/**
				 * 限时免费
				 */
				MobclickAgent.onEvent(context, "Shucheng_xianshimianfei_gengduo");
			} else if (url.contains("nvshengjx")) {
				/**
				 * 女生精选
				 */
				MobclickAgent.onEvent(context, "Shucheng_nvshengjingxuan_gengduo");
			} else if (url.contains("cbjx")) {
				/**
				 * 出版精选
				 */
				MobclickAgent.onEvent(context, "Shucheng_chubanjingxuan_gengduo");
			} else {
				// Store URLs with none of the markers above are checked against the user-page
				// markers. If those fail too, the call sends nothing.
				YonghuUrl(context, url);
			}
		}

	}

	/**
	 * 用户按钮 Yonghu
	 */
	public static void Yonghu(Context context) {
		MobclickAgent.onEvent(context, "Yonghu");
	}

	/**
	 * 编辑资料 Yonghu_bianjiziliao
	 */
	public static void Yonghu_bianjizhiliao(Context context) {
		// The event sent is the literal, which is spelled differently from the method name, so
		// analytics lists it as Yonghu_bianjiziliao.
		MobclickAgent.onEvent(context, "Yonghu_bianjiziliao");
	}

	/**
	 * 点击头像 Yonghu_Yonghu_dianjitouxiang
	 */
	public static void Yonghu_dianjitouxiang(Context context) {
		// The event id repeats the Yonghu prefix, and reports show it under that exact string.
		MobclickAgent.onEvent(context, "Yonghu_Yonghu_dianjitouxiang");
	}

	/**
	 * Applies the same first-match rule over four markers and has no fallback, so an unmatched URL
	 * sends no event.
	 */
	public static void YonghuUrl(Context context, String url) {
		if (!StringUtil.isEmpty(url)) {
			// "UserAccountInfo" is tested before the payment and VIP markers, so a URL containing
			// it always counts as Yonghu_shubi.
			if (url.contains("UserAccountInfo")) {
				/**
				 * 书币
				 */
				MobclickAgent.onEvent(context, "Yonghu_shubi");
			} else if (url.contains("PaywaySdk")) {
				/**
				 * 书币充值
				 */
				MobclickAgent.onEvent(context, "Yonghu_shubi_chongzhi");
			} else if (url.contains("VipBuySdk")) {
				/**
				 * 会员
				 */
				MobclickAgent.onEvent(context, "Yonghu_huiyuan");
			} else if (url.contains("Grow")) {
				/**
				 * 成长值
				 */
				MobclickAgent.onEvent(context, "Yonghu_chengzhangzhi");
			}
		}

	}

	/**
	 * 购买文章章节 Goumaiwenzhangzhangjie
	 */
	public static void Goumaiwenzhangzhangjie(Context context) {
		// Like the other single-event helpers below, this sends one fixed event id per call and
		// attaches no parameters.
		MobclickAgent.onEvent(context, "Goumaiwenzhangzhangjie");
	}

	/**
	 * 开通VIP Kaitonghuiyuan
	 */
	public static void Kaitonghuiyuan(Context context) {
		MobclickAgent.onEvent(context, "Kaitonghuiyuan");
	}

	/**
	 * 阅读书架里的文章 Yuedushujiawenzhang
	 */
	public static void Yuedushujiawenzhang(Context context) {
		MobclickAgent.onEvent(context, "Yuedushujiawenzhang");
	}

	/**
	 * 添加文章 Tianjiawenzhang
	 */
	public static void Tianjiawenzhang(Context context) {
		MobclickAgent.onEvent(context, "Tianjiawenzhang");
	}
}
