package com.lanverix.view;

import android.content.Context;
import android.webkit.WebChromeClient;

/** The chrome client that RootWebView sets; it keeps the platform's behaviour. */
public class RootWebChromeClient extends WebChromeClient {

    public RootWebChromeClient(Context context) {
    }
}
