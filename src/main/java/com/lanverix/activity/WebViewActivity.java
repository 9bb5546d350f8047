/*
 * Shows the page of the "url" extra in a RootWebView. The URL goes through RootWebViewClient
 * first, so a page of the SDK's own site is loaded with its AUTH, DEVICEID and APPID headers.
 */
package com.lanverix.activity;

import android.os.Bundle;

import com.lanverix.view.RootWebView;
import com.lanverix.view.RootWebViewClient;

public class WebViewActivity extends RootActivity {

    private RootWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new RootWebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (!new RootWebViewClient(this).shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
