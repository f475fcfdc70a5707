package com.torsaza.framework.os.android.thirdpartyreader.util;

import java.util.concurrent.ExecutorService;

import com.c.a.c_2;
import com.c.a.e.a.d_2;
import com.c.a.e.b.b_2;
import com.c.a.e.e;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;

public class HttpUtilsWoManger {
	private static HttpUtilsWoManger _instance = new HttpUtilsWoManger();
	private static c_2 http = ThridPartyStaticManger.getHttpUtils();

	private HttpUtilsWoManger() {

	}

	public synchronized static HttpUtilsWoManger getInstance() {
		if (_instance == null) {
			_instance = new HttpUtilsWoManger();
		}
		return _instance;
	}

	public void sendRequest(b_2.a_2 method, com.c.a.e.c_2 params, String url,
			Class clz, IHttpCallback callback) {
		handleRequest(callback, method, params, url, clz);
	}

	public Object sendSynRequest(b_2.a_2 method, com.c.a.e.c_2 params,
			String url, Class clz) {
		return handleSynRequest(method, params, url, clz);
	}

	private Object handleSynRequest(b_2.a_2 method, com.c.a.e.c_2 params,
			String url, Class clz) {
		return synWorker(method, params, url, clz);
	}

	private void handleRequest(IHttpCallback callback, b_2.a_2 method,
			com.c.a.e.c_2 params, String url, Class clz) {
		Worker worker = new Worker(callback, method, params, url, clz);
		ExecutorService es = ThreadPool.getExecutorServiceInstance();
		es.execute(worker);
	}

	// Blocking request; only GET is handled, anything else yields null
	private Object synWorker(b_2.a_2 method, com.c.a.e.c_2 params,
			String url, Class clz) {
		Object result = null;
		try {
			if (method == b_2.a_2.GET) {
				e response = http.a(b_2.a_2.GET, url, params);
				if (response.e() == 200) {
					String str = response.h();
					if (clz != null) {
						result = ThridPartyHelper.parseDatas(str, clz);
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	private class Worker implements Runnable {
		private IHttpCallback callback;
		private b_2.a_2 method;
		private com.c.a.e.c_2 params;
		private String url;
		private Class clz;

		public Worker(IHttpCallback callback, b_2.a_2 method,
				com.c.a.e.c_2 params, String url, Class clz) {
			this.callback = callback;
			this.method = method;
			this.params = params;
			this.url = url;
			this.clz = clz;
		}

		@Override
		public void run() {
			try {
				if (method == b_2.a_2.GET) {
					sendHttpGet();
				} else if (method == b_2.a_2.POST) {
					sendHttpPost();
				}
			} catch (Exception e) {
			}
		}

		private void sendHttpGet() {
			http.a(b_2.a_2.GET, url, params, new d_2<String>() {
				@Override
				public void onFailure(com.c.a.d.c_2 error, String msg) {
					callback.onError(null);
				}

				@Override
				public void onSuccess(com.c.a.e.d_2<String> responseInfo) {
					Object datas;
					try {
						datas = ThridPartyHelper.parseDatas(responseInfo.a, clz);
						callback.onFinished(datas);
					} catch (Exception e) {
						callback.onError(null);
					}
				}
			});
		}

		private void sendHttpPost() {
			http.a(b_2.a_2.POST, url, params, new d_2<String>() {

				@Override
				public void onFailure(com.c.a.d.c_2 error, String msg) {
					callback.onError("请求失败..");

				}

				@Override
				public void onSuccess(com.c.a.e.d_2<String> responseInfo) {
					callback.onFinished(responseInfo.a);
				}
			});
		}
	}
}
