// Stand-in for okhttputils' RequestCall: runs the request on okhttp3's threads, answers on the main thread.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
	private static final String TAG = "RequestCall";
	/**
	 * The id handed to the callback is always 0 here, while okhttputils passes the id set on the
	 * request builder.
	 */
	private static final int ID = 0;
	private final Request request;

	public RequestCall(Request request) {
		this.request = request;
	}

	public void execute(final StringCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				Log.i(TAG, request.url() + " failed: " + e);
				main.post(new Runnable() {
					public void run() {
						callback.onError(call, e, ID);
					}
				});
			}

			@Override
			public void onResponse(final Call call, Response response) {
				try {
					if (!response.isSuccessful()) {
						throw new IOException("request failed, response code is: " + response.code());
					}
					final String body = response.body().string();
					main.post(new Runnable() {
						public void run() {
							callback.onResponse(body, ID);
						}
					});
				} catch (IOException e) {
					onFailure(call, e);
				} finally {
					response.close();
				}
			}
		});
	}
}
