/*
 * Covers the account login screen up to the moment Lua receives the login URL. It tests the
 * empty-field toasts, the success path with its URL, stored user id and floating icon, a lost
 * network, and the start-data notice shown after login.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.utils.DialogUtil;
import com.lanverix.view.floatview.FloatView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameTestBase {

    @Test
    public void accountLoginHandsLuaTheLoginUrlAndShowsTheFloat() throws Exception {
        String phone = phoneAccount();
        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);

        click(login, "loginEnterGameTv");
        assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());

        type(login, "loginUserEt", phone);
        // Two seconds of looper time between clicks get past the duplicate-click guard, so the
        // next click is handled.
        later(2);
        click(login, "loginEnterGameTv");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        type(login, "loginPwdEt", "secret1");
        later(2);
        click(login, "loginEnterGameTv");
        String url = waitForLua(handle);

        String userId = server.accounts.get(phone).userId;
        // The URL must begin with the game's login address and carry sid and pwd, then the fixed
        // v, aid and cps fields.
        assertTrue(url, url.startsWith("http://login.game.example/chuanqi/index.php/Home/Login/login?plat="));
        assertLoginOf(url, userId, AppConfig.configStore.getAuth());
        assertTrue(url, url.contains("&v=1.0.0&aid=4F1A2C3D5E6F4A7B8C9D0E1F2A3B4C5D&cps=1001&"));
        assertEquals(userId, AppConfig.configStore.getUserId());
        // A finishing login activity and a floating icon window show that control went back to the
        // game.
        assertTrue(login.isFinishing());
        assertNotNull(window(FloatView.class));
    }

    @Test
    public void aLostNetworkClosesTheLoginDialogWithAMessage() throws Exception {
        DDGameLoginActivity login = openLogin(newHandle());
        offline(() -> {
            type(login, "loginUserEt", "someone");
            type(login, "loginPwdEt", "secret1");
            click(login, "loginEnterGameTv");
            awaitNetworkError();
        });
    }

    @Test
    public void loginShowsTheStartDatasNotice() throws Exception {
        // The notice is set on the server before relaunch, so that the start data the game reads
        // at launch carries it.
        server.startData.notice = "今晚22点停服维护";
        relaunch();
        loginAs(phoneAccount());
        DialogUtil.ConfirmDialog notice = (DialogUtil.ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("今晚22点停服维护", ((TextView) notice.findViewById(id("dialog_message_tv"))).getText().toString());
        notice.getRightButton().performClick();
        assertFalse(notice.isShowing());
    }
}
