/*
 * Handles navigation events for RootWebView. Pages on the configured user-center host are reloaded
 * with AUTH, DEVICEID and APPID headers taken from AppConfig and DeviceUtil. Every SSL error
 * cancels the load, and the other page callbacks do nothing. isSdkSite decides which URLs get the
 * headers.
 */
package com.lanverix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanverix.config.AppConfig;
import com.lanverix.config.LogUtil;
import com.lanverix.utils.DeviceUtil;
import com.lanverix.utils.NoProguard;

import java.util.HashMap;

public class RootWebViewClient extends WebViewClient implements NoProguard {
    private Context mContext;

    public RootWebViewClient(Context context) {
        mContext = context;
    }

    /**
     * Overridden without calling super, so visited-history updates are ignored.
     */
    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedSslError(WebView webView, @NonNull SslErrorHandler handler, SslError sslError) {
        // Cancels the load on any certificate error instead of proceeding.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull WebView webView, String url) {
        LogUtil.log("shouldOverrideUrlLoading url = " + url);
        if (!isSdkSite(url)) {
            // Returning false lets the WebView load any other URL itself, without extra headers.
            return false;
        }
        // reload navigations within the SDK's own site with its identifying headers
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("AUTH", AppConfig.configStore.getAuth());
        extraHeaders.put("DEVICEID", DeviceUtil.getDeviceId(mContext));
        extraHeaders.put("APPID", AppConfig.configStore.getAppId());
        webView.loadUrl(url, extraHeaders);
        // Returning true tells the WebView that this client handled the navigation through the
        // loadUrl call above.
        return true;
    }

    /**
     * Matches only scheme and host, compared case-insensitively; port, path and query are ignored,
     * so any page on the user-center host counts. A null URL, a null configured URL, or a URL
     * without a host or scheme yields false.
     */
    private static boolean isSdkSite(String url) {
        String homeUrl = AppConfig.getUserCenterUrl();
        if (url == null || homeUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri home = Uri.parse(homeUrl);
        return target.getHost() != null && target.getHost().equalsIgnoreCase(home.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(home.getScheme());
    }
}
