/*
 * Sends every form POST through one shared AsyncHttpClient. The caller's handler is wrapped in a
 * relay that forwards success and failure, and the relay stays in pending until the request
 * finishes.
 */
package com.app.dajiayiguan;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/** 全部接口请求的入口：表单POST，回调在发起请求的线程（主线程）上 */
public class PBHttpHelper {

	/** 每个请求用自己的上下文（读不到的属性仍取共享的上下文）：库中共享的上下文会让并发请求拿到别的请求已释放的连接 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// Each call gets a new child context while every other argument passes through
			// unchanged, so attributes one request sets never reach another.
			return super.sendRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
		}
	};

	/** 回调对象在库中只被弱引用，回调前可能被回收；请求完成前在这里保持引用 */
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void post(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		// Only the String success and the Throwable failure callbacks reach responseHandler; it is
		// never told about start, progress or finish.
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
				// onFinish follows the success or failure callback, so the strong reference is
				// dropped only after the caller's handler has run.
				pending.remove(this);
			}
		};
		// Added before the request is sent, so the relay is already held even if the request
		// completes at once.
		pending.add(relay);
		client.post(url, params, relay);
	}
}
