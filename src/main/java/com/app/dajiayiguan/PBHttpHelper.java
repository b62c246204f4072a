package com.app.dajiayiguan;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** 全部接口请求的入口：表单POST，回调在发起请求的线程（主线程）上 */
public class PBHttpHelper {

	private static AsyncHttpClient client = new AsyncHttpClient();

	/** 回调对象在库中只被弱引用，回调前可能被回收；请求完成前在这里保持引用 */
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void post(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		AsyncHttpResponseHandler relay = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				responseHandler.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}

			@Override
			public void onFinish() {
				pending.remove(this);
			}
		};
		pending.add(relay);
		client.post(url, params, relay);
	}
}
