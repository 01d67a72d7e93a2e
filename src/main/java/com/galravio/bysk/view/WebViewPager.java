/*
 * Hosts the local asset page index.html in a DWebView with file access on. jsApi is registered in
 * the default namespace before the page loads, so the page can call it from the start.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.view.View;

import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;

import wendu.dsbridge.DWebView;

/**
 * 远程回放的检索页面
 */
public class WebViewPager implements BasePager {
    private final DWebView webView;

    public WebViewPager(Context context, JsApi jsApi) {
        webView = new DWebView(context);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptObject(jsApi, null);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public View getView() {
        return webView;
    }
}
