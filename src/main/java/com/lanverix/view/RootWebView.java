/*
 * Configures a JavaScript-enabled WebView with persistent storage, a device-specific user agent
 * and default client objects. It also passes scroll changes on to an optional listener. Every
 * constructor funnels into initWebView, which reads the platform user agent before extending it,
 * so getDefaultUserAgent returns the string without the suffix. destroy detaches the view from its
 * parent before tearing it down.
 */
package com.lanverix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanverix.utils.DeviceUtil;

import java.util.Map;

public class RootWebView extends WebView {
    private OnScrollListener mOnScrollListener;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * Platform user agent, captured before the suffix is appended in initWebView and never updated
     * afterwards.
     */
    private String mDefaultUserAgent;

    public RootWebView(@NonNull Context context) {
        super(context);
        initWebView(context);
    }

    public RootWebView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public RootWebView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
    }

    @TargetApi(11)
    private void initLegacyFeatures() {
    }

    private void initWebView(@NonNull Context context) {
        initLegacyFeatures();

        WebSettings webSettings = getSettings();
        // Read before setUserAgentString below; otherwise the stored default would already contain
        // the suffix.
        mDefaultUserAgent = webSettings.getUserAgentString();

        configureStorage(webSettings);

        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(false);
        webSettings.setLightTouchEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        // Wrapped so that a failure of this call, including a missing class, only prints a trace,
        // and the remaining settings and clients are still applied.
        try {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The final agent is the platform default followed directly by the device suffix, with no
        // separator added here.
        webSettings.setUserAgentString(mDefaultUserAgent + DeviceUtil.getUserAgentSuffix());
        // Goes through the overridden setters, so the fields webViewClient and webChromeClient
        // hold these defaults until a caller replaces them.
        setWebViewClient(new RootWebViewClient(context));
        setWebChromeClient(new RootWebChromeClient(context));
    }

    private void configureStorage(@NonNull WebSettings settings) {
        settings.setGeolocationEnabled(true);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);

        // getDir with mode 0 creates or returns a private directory in app storage, so databases,
        // geolocation data and the app cache each get their own folder.
        String databasePath = getContext().getDir("databases", 0).getPath();
        String geolocationPath = getContext().getDir("geolocation", 0).getPath();
        String appCachePath = getContext().getDir("appcache", 0).getPath();

        settings.setGeolocationDatabasePath(geolocationPath);
        settings.setDatabasePath(databasePath);
        settings.setAppCachePath(appCachePath);
    }

    @Override
    public void destroy() {
        ViewParent parent = this.getParent();
        // The view is removed from its parent first so it is no longer attached when the WebView
        // is destroyed; the cast expects the parent to be a ViewGroup.
        if (parent != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        // Any Throwable from the platform teardown is printed and swallowed, so destroy does not
        // throw to the caller.
        try {
            super.destroy();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public String getDefaultUserAgent() {
        return this.mDefaultUserAgent;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, @Nullable Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is notified before the superclass handles the change; with no listener set,
        // only the default handling runs.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrolled(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void setWebChromeClient(WebChromeClient chromeClient) {
        super.setWebChromeClient(chromeClient);
        webChromeClient = chromeClient;
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        super.setWebViewClient(webViewClient);
        this.webViewClient = webViewClient;
    }

    /**
     * Replaces any earlier listener; passing null stops scroll notifications.
     */
    public void setmOnScrollListener(OnScrollListener mOnScrollListener) {
        this.mOnScrollListener = mOnScrollListener;
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

}
