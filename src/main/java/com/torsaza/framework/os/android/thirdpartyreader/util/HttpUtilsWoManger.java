/*
 * Sends HTTP requests through one shared HttpUtils client, either asynchronously on a thread pool
 * or blocking on the caller's thread. Both public entry points first pass the URL through
 * NBSConstant.toServer. The async path wraps each request in a Worker and runs it on ThreadPool's
 * executor. GET responses are parsed into clz through ThridPartyHelper.parseDatas, while POST
 * responses go back as the raw string. The blocking path returns the parsed object or null.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import java.util.concurrent.ExecutorService;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;

public class HttpUtilsWoManger {
	/**
	 * Created eagerly when the class loads, so getInstance returns this object rather than
	 * building another.
	 */
	private static HttpUtilsWoManger _instance = new HttpUtilsWoManger();
	/**
	 * One client shared by every request from this class, synchronous and asynchronous alike.
	 */
	private static HttpUtils http = ThridPartyStaticManger.getHttpUtils();

	private HttpUtilsWoManger() {

	}

	public synchronized static HttpUtilsWoManger getInstance() {
		if (_instance == null) {
			_instance = new HttpUtilsWoManger();
		}
		return _instance;
	}

	/**
	 * Returns at once; the callback is invoked later, from the HTTP library's callback, after the
	 * Worker has sent the request.
	 */
	public void sendRequest(HttpMethod method, RequestParams params, String url,
			Class clz, IHttpCallback callback) {
		// 服务器地址可由设置指向本机的替代服务器（NBSConstant.toServer）
		handleRequest(callback, method, params, NBSConstant.toServer(url), clz);
	}

	/**
	 * Runs on the calling thread and blocks until the response has been read.
	 */
	public Object sendSynRequest(HttpMethod method, RequestParams params,
			String url, Class clz) {
		return handleSynRequest(method, params, NBSConstant.toServer(url), clz);
	}

	private Object handleSynRequest(HttpMethod method, RequestParams params,
			String url, Class clz) {
		return synWorker(method, params, url, clz);
	}

	private void handleRequest(IHttpCallback callback, HttpMethod method,
			RequestParams params, String url, Class clz) {
		// Each call gets its own Worker holding its arguments, so concurrent requests share only
		// the client.
		Worker worker = new Worker(callback, method, params, url, clz);
		ExecutorService es = ThreadPool.getExecutorServiceInstance();
		es.execute(worker);
	}

	// Blocking request; only GET is handled, anything else yields null
	private Object synWorker(HttpMethod method, RequestParams params,
			String url, Class clz) {
		Object result = null;
		try {
			if (method == HttpMethod.GET) {
				ResponseStream response = http.sendSync(HttpMethod.GET, url, params);
				// Any status other than 200 leaves result null, as do a null clz and a thrown
				// exception, so callers cannot tell these cases apart.
				if (response.getStatusCode() == 200) {
					String str = response.readString();
					if (clz != null) {
						result = ThridPartyHelper.parseDatas(str, clz);
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * An inner class, so run can reach the shared static client; its fields are set once in the
	 * constructor.
	 */
	private class Worker implements Runnable {
		private IHttpCallback callback;
		private HttpMethod method;
		private RequestParams params;
		private String url;
		private Class clz;

		public Worker(IHttpCallback callback, HttpMethod method,
				RequestParams params, String url, Class clz) {
			this.callback = callback;
			this.method = method;
			this.params = params;
			this.url = url;
			this.clz = clz;
		}

		@Override
		public void run() {
			// Only GET and POST are sent; for any other method, or if sending throws here, no
			// callback method is called.
			try {
				if (method == HttpMethod.GET) {
					sendHttpGet();
				} else if (method == HttpMethod.POST) {
					sendHttpPost();
				}
			} catch (Exception e) {
			}
		}

		private void sendHttpGet() {
			http.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					// GET failures report null rather than the error or its message.
					callback.onError(null);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Object datas;
					try {
						// A parse exception becomes onError(null), so onFinished only receives
						// data that parsed successfully.
						datas = ThridPartyHelper.parseDatas(responseInfo.result, clz);
						callback.onFinished(datas);
					} catch (Exception e) {
						callback.onError(null);
					}
				}
			});
		}

		private void sendHttpPost() {
			http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					// Unlike GET, a POST failure reports a fixed message string.
					callback.onError("请求失败..");

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The POST body is not parsed; clz is ignored and the raw string is passed on.
					callback.onFinished(responseInfo.result);
				}
			});
		}
	}
}
