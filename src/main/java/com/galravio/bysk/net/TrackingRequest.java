/*
 * Sends an HTTP GET through xUtils, turning map entries into query parameters. The response text
 * goes to the success listener, and any failure reaches the error listener as the exception's
 * text. Cancellation and completion are ignored.
 */
package com.galravio.bysk.net;

import android.content.Context;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * HTTP GET 请求，结果在主线程回调
 */
public class TrackingRequest {

    public interface SuccessResponseListener {
        void onResponse(String response);
    }

    public interface ErrorResponseListener {
        void onErrorResponse(String error);
    }

    public static void sendRecordRequest(Context context, String url, String tag, Map<String, String> params,
                                         final SuccessResponseListener successListener,
                                         final ErrorResponseListener errorListener) {
        RequestParams requestParams = new RequestParams(url);
        // A null map sends the URL unchanged.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Both listeners are called without null checks, so callers must supply them.
                successListener.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // String.valueOf gives the exception's toString text, or "null" when ex is null.
                errorListener.onErrorResponse(String.valueOf(ex));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
