/*
 * Starts a recharge on an external payment screen: SZFPay shows a wait dialog and has Order build
 * a server-side order, then copies the returned token and optional user id into the PayInfo and
 * launches the PayOSActivity intent for its channel. sendPayReq fills a WeChat PayReq from a
 * server JSON reply, sends it through the handle made in the constructor and registers the
 * caller's callback with CallBackWapJSCatch.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.api.Order;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySDk {

	private IWXAPI wxApi;
	private static final int SDK_PAY_FLAG = 1;
	private Context mContext;


	public PaySDk(Context context) {
        mContext = context;
        wxApi = WXAPIFactory.createWXAPI(context, ApplicationInfo.APP_ID);
    }

	public void SZFPay(final PayInfo info) {

		String progressText = mContext.getResources().getString(R.string.progess_text1);
		final WaitDialog wait = new WaitDialog(mContext, true);
		wait.setMessage(progressText);
		// The dialog is shown before the order request starts; both the success and the failure
		// callback hide it.
		wait.show();
		
		NBSApiCallback callback = new NBSApiCallback() {
			@Override
			public void onFinished(Object obj) {
				if (wait != null)
					wait.hide();
				try {
					// The reply must be a JSONArray whose first object carries "tid" and may carry
					// "uid"; a failed cast or a missing "tid" lands in the catch, which shows a
					// toast and opens no payment screen.
					JSONArray arr = (JSONArray) obj;
					JSONObject outerJson = arr.getJSONObject(0);
					info.kingToken = outerJson.getString("tid");
					if (outerJson.has("uid")) {
						String uid = outerJson.getString("uid");
						info.user_id = PayInfo.getUserId(uid);
					}
					// Runs only after kingToken is filled in, since doszfPay builds the intent
					// from it.
					doszfPay(info);
				} catch (Exception ex) {
					ToastHelper.show(mContext, "生成订单异常");
				}

			}

			@Override
			public void onFailed(NBSError err) {
				if (wait != null)
					wait.hide();
				showErr(mContext, err);
			}
		};

		// 组装订单
		getInnerOrder(info, callback);

	}

	private void doszfPay(PayInfo info) {		
		// Channel 5 maps to bank type 3, 6 to 4 and 7 to 5; any other channel keeps the default 3,
		// so channalId 9 also opens type 3.
		int mbankTyp = 3;
		if(info.channalId == 5) {
			mbankTyp = 3;
		} 
		else if(info.channalId == 6) {
			mbankTyp = 4;
		}
		else if(info.channalId == 7) {
			mbankTyp = 5;
		}
		
		Intent undersstand = PayOSActivity.getOtherIntent(mContext, mbankTyp, info.kingToken, info.bookMoney, info.info);
		// A null intent from getOtherIntent means no screen is started and the call ends silently.
		if (null == undersstand) 
			return;

		mContext.startActivity(undersstand);
	}

	/** 
	 * 快捷充值
	 */
	public void FastPay(PayInfo info, INBSApiCallback fastpaycallback) {
		// 重置标志
		CallBackWapJSCatch.reset();
		if (info.channalId == 2 || info.channalId == 14 || info.channalId != 16) {
		}
	}

	/**
	 * 调用微信sdk
	 * 拼装数据到 PayReq req
	 */

	private void sendPayReq(JSONArray value, PayInfo info,
                            INBSApiCallback payCallback) {
		JSONObject val_inner = null;
		try {
			val_inner = value.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PayReq req = new PayReq();

		/** 准备请求微信的参数 **/
		try {
			// The token is stored on info first; a missing key stops the reading there, leaving
			// the later PayReq fields unset.
			info.kingToken = val_inner.getString("tid");
			req.appId = val_inner.getString("appid");
			req.partnerId = val_inner.getString("partnerid");
			req.prepayId = val_inner.getString("prepayid");
			req.nonceStr = val_inner.getString("noncestr");
			req.timeStamp = val_inner.getString("timestamp");
			req.packageValue = val_inner.getString("package"); // 这个拿出来是Package
			req.sign = val_inner.getString("sign");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 调用微信sdk
		wxApi.sendReq(req);

		// 设置一下回调
		if (null != payCallback && null != info) {
			// Registered only after the request is sent and only when both the callback and info
			// exist.
			CallBackWapJSCatch.setCallBack(info, payCallback);
		}

		Log.e("berlin", "sendRequest:" + req);
		Log.e("berlin", "sendRequest:" + info.kingToken);

	}



	// 对回调方法做一个封装：调用onFinished时先关闭充值页面，其余回调都转给fastpaycallback
	private INBSApiCallback getFastBankCallback(final INBSApiCallback fastpaycallback) {

		INBSApiCallback cb = new INBSApiCallback() {

			@Override
			public void onFinished(Object data) {
				// The recharge page is closed on success even when no callback was given; the
				// other four methods just forward when one was.
				OnlineBookStoreActivity.sendCloseRechargeWap(mContext);
				if (null != fastpaycallback)
					fastpaycallback.onFinished(data);
			}

			@Override
			public void onFailed(NBSError err) {
				if (null != fastpaycallback)
					fastpaycallback.onFailed(err);
			}

			@Override
			public void onBinaryStream(Object data) {
				if (null != fastpaycallback)
					fastpaycallback.onBinaryStream(data);
			}

			@Override
			public void onCancel(int taskid) {
				if (null != fastpaycallback)
					fastpaycallback.onCancel(taskid);
			}

			@Override
			public void OnParse(Object data) {
				if (null != fastpaycallback)
					fastpaycallback.OnParse(data);
			}
		};
		return cb;
	}


	
	private void getInnerOrder(PayInfo info, NBSApiCallback cb) {
		Order order = new Order(mContext);
		order.exOrderInfo(info, cb, null);
	}

}
