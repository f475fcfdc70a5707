/*
 * Shares to WeChat, either a web page with a thumbnail or an image. onAppShare picks the web-page
 * path when a link is given and the image path otherwise; onDescription fetches a book's
 * recommended text, builds the book's detail-page URL and shares it as a web page. Both senders
 * download bytes in an AsyncTask's background thread and build and send the request in
 * onPostExecute, after which onSendResult handles the outcome. The static ShareGift fields are set
 * by onDescription before sending and cleared by onSendResult when sending fails.
 */
package com.torsaza.framework.os.android.net.share;

import android.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.share.OneShareHelper;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

public class Share {
	
	//分享页面区别
	public static final int SHARE_PLATFORM_WECHAT = 1;
	/**
	 * Platform and page codes reuse the same small numbers, so a value is only meaningful together
	 * with the group it belongs to.
	 */
	public static final int SHARE_PLATFORM_QQ = 2;
	public static final int SHAREPAGE_BOOKSHELF = 1;
	public static final int SHAREPAGEBOOK_DETAILS_PAGE = 2;
	public static final int SHAREPAGE_BOOKREADER_PAGE = 3;
	public static final int SHAREPAGE_WEB_PAGE = 4;
	public static final int SHAREPAGE_WEB_ACTIVITY_PAGE = 5;
	
	//分享到微信
	private static void shareWeiXinBitMap(final Context context, final IWXAPI weiXinApi, final String title, final String description, final String url, final String thumbUrl, final boolean isAppShare) {
		new AsyncTask<String, R.integer, byte[]>() {

			@Override
			protected byte[] doInBackground(String... params) {
				byte[] thumbBitData = null;
				try {
					if(params != null && !StringUtil.isEmpty(params[0])) {
						thumbBitData = Util.getHtmlByteArray(params[0]);
					}
				} catch (Exception e) {
				}
				return thumbBitData;
			}
			protected void onPostExecute(byte[] result) {
				// An empty URL or any download exception gives no bytes; then nothing is sent and
				// onSendResult is not called, so ShareGift keeps its state and the user sees no
				// message.
				if(result == null) {
					return;
				}
				try {
					// If the bytes are not an image, decoding returns null, the scaling below then
					// throws and the catch drops the share without a message.
					Bitmap imageBit = BitmapFactory.decodeByteArray(result, 0, result.length);
					WXImageObject wxBmpObj = new WXImageObject(imageBit);
					WXMediaMessage wxMsg = new WXMediaMessage();
					wxMsg.mediaObject = wxBmpObj;
					
					Bitmap thunmBit = Bitmap.createScaledBitmap(imageBit, 45, 45, true);
					imageBit.recycle();
					
					wxMsg.thumbData = Util.bmpToByteArray(thunmBit, true);
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("img");
					req.message = wxMsg;
					
					// isAppShare selects scene 1, otherwise scene 0, as in weixinSendReq.
					req.scene = isAppShare ? 1 : 0;
					onSendResult(context, weiXinApi.sendReq(req));
				} catch (Exception ex) {
				}
			}; 
		}.execute(thumbUrl);
	}

	private static void weixinSendReq(final Context context, final String imagePath, final IWXAPI wxApi, final String url, final String title, final String description, final String thumbnail, final byte[] picData, final boolean isAppShare) {

		new AsyncTask<String, R.integer, byte[]>() {
			// Unlike the image share, the page is sent even when no thumbnail arrived; only
			// thumbData is left unset.
			protected void onPostExecute(final byte[] thumb) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = description;
				if (thumb != null) {
					Bitmap thumbBmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					if (thumbBmp != null) {
						msg.thumbData = Util.bmpToByteArray(Bitmap.createScaledBitmap(thumbBmp, 45, 45, true), true);
					}
				}

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = isAppShare ? 1 : 0;
				onSendResult(context, wxApi.sendReq(req));
			};

			@Override
			protected byte[] doInBackground(String... params) {
				byte[] thumbBitData = null;
				// An empty thumbnail URL skips the download, so the page goes out without a
				// thumbnail.
				if (params != null && !StringUtil.isEmpty(params[0])) {
					String url = params[0];
					// 只对最后一段文件名做URL编码
					int lastSplit = url.lastIndexOf('/');
					// For "covers/a b.jpg" the prefix "covers/" is kept and "a b.jpg" becomes
					// "a+b.jpg"; with no slash lastSplit is -1 and the whole string is encoded.
					url = url.substring(0, lastSplit + 1) + URLEncoder.encode(url.substring(lastSplit + 1));
					thumbBitData = Util.getHtmlByteArray(url);
				}
				return thumbBitData;
			}

		}.execute(thumbnail);
	}

	/**
	 * 微信的回答：发出了就领分享积分和分享礼品，没发出就告诉用户，待领礼品的书也作废
	 */
	private static void onSendResult(Context context, boolean sent) {
		if (sent) {
			new OneShareHelper(context).onShareSent();
		} else {
			ShareGift.bid = null;
			ShareGift.canGetGift = false;
			// A false result from sendReq is reported as WeChat missing, and any gift marked by
			// onDescription is withdrawn.
			ToastHelper.show(context, "未安装微信");
		}
	}

	/**
	 * 页面的分享：有链接时把网页分享出去（desc 为标题和描述，icon 为缩略图），没有链接时分享 imgUrl 的图片；
	 * type 为 1 时分享到朋友圈，否则发给好友
	 */
	public static void onAppShare(Context context, String icon, String desc, String imgUrl, String linkUrl, int type) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(context, ApplicationInfo.APP_ID);
		if (StringUtil.isEmpty(linkUrl)) {
			// shareWeiXinBitMap reads only imgUrl and the scene flag, so desc and the empty
			// linkUrl do not reach the image message.
			shareWeiXinBitMap(context, wxApi, desc, desc, linkUrl, imgUrl, type == 1);
		} else {
			weixinSendReq(context, null, wxApi, linkUrl, desc, desc, icon, null, type == 1);
		}
	}

	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * 获取图书简介
	 */
	public static void onDescription(final Context context, final int sharefrom,final String bid, final NBSBookInfo info, final WaitDialog wait) {

		NBSApiCallback shareCallBack = new NBSApiCallback() {

			@Override
			public void onFinished(Object resutlt) {
				String description = null;
				// description stays null unless the result is a non-empty String, and then falls
				// back to the book's own description below.
				if (resutlt != null && resutlt instanceof String) {
					String sharedeprictory = (String) resutlt;
					if (StringUtil.isEmpty(sharedeprictory)) {
						sharedeprictory = null;
					}

					description = sharedeprictory;
				}

				// For bid "123" this is URL_BOOK_STORE followed by
				// "BookDetail/WebIndex/123.chtml".
				String url = NBSConstant.URL_BOOK_STORE
						+ "BookDetail/WebIndex/" + bid
						+ ".chtml";
				if (StringUtil.isEmpty(description))
				    description = info.description;

				if (wait != null)
					wait.hide();

				// 分享出去的书在微信发出后可领分享礼品
				ShareGift.bid = bid;
				ShareGift.canGetGift = true;
				weixinSendReq(context, null, WXAPIFactory.createWXAPI(context, ApplicationInfo.APP_ID), url, info.name,
						description, info.coverUrl, null, false);
			}
		};
		// Only onFinished is overridden here because description turns failures into
		// onFinished(null), so the share still goes out with info.description.
		description(context, bid, shareCallBack, wait);

	}

	private static void description(final Context context, final String bid,final NBSApiCallback incallBack, WaitDialog wait) {

		NBSApiCallback shareCallBack = new NBSApiCallback() {

			@Override
			public void onFinished(Object resutlt) {
				if (incallBack != null)
					incallBack.onFinished(resutlt);
			}

			@Override
			public void onFailed(NBSError err) {
				if (incallBack != null)
					incallBack.onFinished(null);
			}

		};

		// The request gets no dialog; the caller's dialog is hidden in onDescription's callback
		// once a result arrives.
		ApplicationInfo.nbsApi.getBookRemDetail(context, bid, shareCallBack,
				null);
	}

}
