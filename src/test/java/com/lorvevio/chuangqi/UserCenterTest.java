/*
 * Checks that the user centre web page opens from the floating menu and from the framework's
 * setData call, at the stub server's usercenter URL with AUTH, DEVICEID and APPID headers. Without
 * a login, setData only shows a toast and starts nothing.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.lanverix.activity.WebViewActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.view.floatview.FloatView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class UserCenterTest extends GameTestBase {

    /** The page that the started WebViewActivity loads, with the headers it sends. */
    private ShadowWebView openedPage() {
        WebViewActivity page = startNext(WebViewActivity.class);
        // The WebViewActivity's WebView is taken as the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web);
    }

    private static void assertUserCentreWithHeaders(ShadowWebView page) {
        assertEquals("http://127.0.0.1:" + PORT + "/page/usercenter", page.getLastLoadedUrl());
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        assertEquals(AppConfig.configStore.getAuth(), headers.get("AUTH"));
        assertEquals(AppConfig.configStore.getDeviceImei(), headers.get("DEVICEID"));
        // APPID is the manifest app id written in braces with hyphens.
        assertEquals("{4F1A2C3D-5E6F-4A7B-8C9D-0E1F2A3B4C5D}", headers.get("APPID"));
    }

    @Test
    public void userCentreOpensFromTheFloatMenu() throws Exception {
        loginAs(phoneAccount());
        tap(window(FloatView.class));
        // A short wait lets the float menu's popup appear before its item is clicked.
        later(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id("user_center_tv")).performClick();
        assertUserCentreWithHeaders(openedPage());
    }

    @Test
    public void userCentreOpensFromTheFrameworksData() throws Exception {
        loginAs(phoneAccount());
        SFOnlineHelper.setData(game, "usercenter", "{}");
        assertUserCentreWithHeaders(openedPage());
        WebView web = (WebView) ((ViewGroup) nextController.get().findViewById(android.R.id.content)).getChildAt(0);
        // Password saving must be off in the web view.
        assertFalse(web.getSettings().getSavePassword());
        assertTrue(adapterSaid("UserCenterPanel openUserCenter"));
    }

    @Test
    public void withoutLoginItAsksToLogInFirst() {
        SFOnlineHelper.setData(game, "usercenter", "{}");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // No activity is started when the user is not logged in.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(adapterSaid("UserCenterPanel loginFailed"));
    }
}
