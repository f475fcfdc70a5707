/*
 * Sends HTTP requests through one shared HttpUtils and its DefaultHttpClient. A request is either
 * queued on ThreadPool with its result sent to an IHttpCallback, or run synchronously with the
 * parsed object returned. Before every request both objects take the cookie store held by
 * ThridPartyStaticManger. The client's cookies are written back after a successful POST or a
 * successful GET parsed as MySpaceData, so later requests share that session. GET responses are
 * parsed into the requested class, while POST hands the raw text to the callback.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.model.data.MySpaceData;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtilsHeManger {

	private static HttpUtilsHeManger _instance = new HttpUtilsHeManger();
	private static HttpUtils http = ThridPartyStaticManger.getHttpUtils();
	/**
	 * The cast requires getHttpClient to return a DefaultHttpClient; otherwise the class fails to
	 * initialise.
	 */
	private static DefaultHttpClient httpClient = (DefaultHttpClient) http.getHttpClient();

	private HttpUtilsHeManger() {

	}

	public static synchronized HttpUtilsHeManger getInstance() {
		if (_instance == null) {
			_instance = new HttpUtilsHeManger();
		}
		return _instance;
	}

	public void sendRequest(HttpMethod method, RequestParams params, String url, Class clz, IHttpCallback callback) {
		// 服务器地址可由设置指向本机的替代服务器（NBSConstant.toServer）
		handleRequest(callback, method, params, NBSConstant.toServer(url), clz);
	}

	/**
	 * Each request gets its own Worker on the shared executor, so sendRequest returns at once.
	 */
	private void handleRequest(IHttpCallback callback, HttpMethod method, RequestParams params, String url, Class clz) {
		Worker worker = new Worker(callback, method, params, url, clz);
		ThreadPool.getExecutorServiceInstance().execute(worker);
	}

	/**
	 * Holds one request's arguments for the pool thread.
	 */
	private class Worker implements Runnable {

		private HttpMethod method;
		private RequestParams params;
		private String url;
		private IHttpCallback callback;
		private Class clz;

		public Worker(IHttpCallback _callback, HttpMethod _method, RequestParams _params, String _url, Class _clz) {
			callback = _callback;
			params = _params;
			method = _method;
			url = _url;
			clz = _clz;
		}

		@Override
		public void run() {
			// A method other than GET or POST leaves callback uncalled. An exception here is
			// reported as that method's request failure would be.
			try {
				// Both the HttpUtils and its client get the stored cookie store, so the request
				// carries the saved session.
				http.configCookieStore(ThridPartyStaticManger.getCookieStore());
				httpClient.setCookieStore(ThridPartyStaticManger.getCookieStore());
				if (method == HttpMethod.GET) {
					sendHttpGet();
				} else if (method == HttpMethod.POST) {
					sendHttpPost();
				}
			} catch (Exception e) {
				if (method == HttpMethod.POST) {
					callback.onError("请求失败..");
				} else if (method == HttpMethod.GET) {
					callback.onFinished(null);
				}
			}
		}

		private void sendHttpGet() {
			http.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						if (clz == MySpaceData.class) {
							ThridPartyStaticManger.setCookieStore(httpClient.getCookieStore());
						}
						Object monthTicket = ThridPartyHelper.parseDatas(responseInfo.result, clz);
						// A response containing verifyCodePicUrl is parsed as HeWholeBuyContent
						// instead of clz, whatever clz was; any parse failure gives the callback
						// null.
						if (responseInfo.result.contains("verifyCodePicUrl")) {
							monthTicket = ThridPartyHelper.parseDatas(responseInfo.result, HeWholeBuyContent.class);
						}
						callback.onFinished(monthTicket);
					} catch (Exception e) {
						callback.onFinished(null);
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					// A GET failure reports null through onFinished; for MySpaceData it first
					// updates the status in VerifySuccessBroadcast.
					if (clz == MySpaceData.class) {
						VerifySuccessBroadcast.setVerifyStatus(101);
					}
					callback.onFinished(null);
				}
			});
		}

		private void sendHttpPost() {
			http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Cookies from any successful POST replace the stored store; failures go to
					// onError, not onFinished.
					ThridPartyStaticManger.setCookieStore(httpClient.getCookieStore());
					callback.onFinished(responseInfo.result);
				}

				@Override
				public void onFailure(HttpException e, String s) {
					callback.onError("请求失败..");
				}
			});
		}
	}

	public Object sendSynRequest(HttpMethod method, RequestParams params, String url, Class clz) {
		return handleSynRequest(method, params, NBSConstant.toServer(url), clz);
	}

	private Object handleSynRequest(HttpMethod method, RequestParams params, String url, Class clz) {
		return synWorker(method, params, url, clz);
	}

	/**
	 * Only GET is handled. Any other method, a status other than 200, a null clz or any exception
	 * returns null, and cookies are written back only for MySpaceData.
	 */
	private Object synWorker(HttpMethod method, RequestParams params, String url, Class clz) {
		Object result = null;
		try {
			http.configCookieStore(ThridPartyStaticManger.getCookieStore());
			httpClient.setCookieStore(ThridPartyStaticManger.getCookieStore());
			if (method == HttpMethod.GET) {
				ResponseStream responseStream = http.sendSync(HttpMethod.GET, url, params);
				int statusCode = responseStream.getStatusCode();
				if (statusCode == 200) {
					String responseInfo = responseStream.readString();
					if (clz == MySpaceData.class) {
						ThridPartyStaticManger.setCookieStore(httpClient.getCookieStore());
					}
					if (clz != null) {
						result = ThridPartyHelper.parseDatas(responseInfo, clz);
					}
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

}
