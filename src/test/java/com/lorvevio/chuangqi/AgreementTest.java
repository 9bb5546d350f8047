/*
 * Checks, under Robolectric, that tapping the register screen's warning link starts
 * WebViewActivity and that its WebView loads the agreement page from the local platform server on
 * PORT.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanverix.account.RegisterFragment;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.activity.WebViewActivity;

import org.junit.Test;

public class AgreementTest extends GameTestBase {

    @Test
    public void agreementOpensFromTheRegisterScreen() throws Exception {
        DDGameLoginActivity login = openLogin(newHandle());
        click(login, "loginFirstRegisterLl");
        waitFor(() -> screen(login) instanceof RegisterFragment && view(login, "register_warning") != null);
        click(login, "register_warning");
        WebViewActivity page = startNext(WebViewActivity.class);
        // The cast takes the content frame's first child, so it works only while the page puts its
        // WebView there directly.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + PORT + "/page/agreement", shadowOf(web).getLastLoadedUrl());
    }
}
