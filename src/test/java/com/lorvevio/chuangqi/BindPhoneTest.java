/*
 * Drives the bind-phone flow for a quick-registered account that has no phone. After login, a
 * confirm tip appears before Lua gets any login string, and each test takes a different way out of
 * it. The helpers share the name, handle and login fields, so they must run in order:
 * loginUnbound, then toBindScreen, then bindNewPhone. Results are read from the platform server's
 * account record, the latest toast and the Lua bridge log.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanverix.account.BindPhoneFragment;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.utils.DialogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BindPhoneTest extends GameTestBase {
    private String name;
    private int handle;
    private DDGameLoginActivity login;

    /** An account with no phone logs in: the bind tip comes up before the game hears anything. */
    private DialogUtil.ConfirmDialog loginUnbound() throws Exception {
        // The name parsed from the quick-register JSON is the key the tests later use in
        // server.accounts.
        name = field(post("user/quickregister", ""), "UserName");
        handle = newHandle();
        login = openLogin(handle);
        type(login, "loginUserEt", name);
        type(login, "loginPwdEt", "secret1");
        click(login, "loginEnterGameTv");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogUtil.ConfirmDialog);
        // No logged call for the handle yet means the game has not been given the login while the
        // tip is showing.
        assertNull(luaArg(handle));
        return (DialogUtil.ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private void toBindScreen() throws Exception {
        // The tip's left button leads to the bind screen, and the right one enters the game (see
        // the last test).
        loginUnbound().getLeftButton().performClick();
        waitFor(() -> screen(login) instanceof BindPhoneFragment && view(login, "bindPhoneDoTv") != null);
    }

    /** Asks for a code for a new number and sends the bind with it; returns the number. */
    private String bindNewPhone() throws Exception {
        String phone = newPhone();
        type(login, "bindPhoneEt", phone);
        click(login, "bindPhoneGetRoundedTv");
        // The test waits until the server has recorded a code for this number and types that code,
        // so it never guesses one.
        waitFor(() -> server.codeFor(phone) != null);
        type(login, "bindPhoneCodeEt", server.codeFor(phone));
        click(login, "bindPhoneDoTv");
        return phone;
    }

    @Test
    public void bindsWithACodeAndHandsTheGameTheLogin() throws Exception {
        toBindScreen();
        String phone = bindNewPhone();
        String url = waitForLua(handle);
        assertEquals("绑定手机号码成功", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, server.accounts.get(name).phone);
        assertLoginOf(url, server.accounts.get(name).userId, AppConfig.configStore.getAuth());
    }

    @Test
    public void leavingBeforeTheBindAnswerKeepsTheBackReport() throws Exception {
        toBindScreen();
        String phone = bindNewPhone();
        // Cancelling the latest dialog and pressing back leaves the screen before the bind answer
        // arrives.
        ShadowDialog.getLatestDialog().cancel();
        login.onBackPressed();
        nextController.pause().stop().destroy();
        String back = waitForLua(handle);
        waitFor(() -> phone.equals(server.accounts.get(name).phone));
        // Once the bind is on the server, 300 ms of real time lets any late answer reach the main
        // looper. The last Lua call must still be the back report.
        settle(300);
        assertEquals(back, luaArg(handle));
    }

    @Test
    public void skipHandsTheGameTheSameUserIdAndToken() throws Exception {
        toBindScreen();
        click(login, "bindPhoneFirstTryTv");
        assertLoginOf(waitForLua(handle), server.accounts.get(name).userId, AppConfig.configStore.getAuth());
    }

    @Test
    public void backFromTheBindScreenReportsTheUserId() throws Exception {
        toBindScreen();
        login.onBackPressed();
        assertLoginOf(waitForLua(handle), server.accounts.get(name).userId, AppConfig.configStore.getAuth());
    }

    @Test
    public void untickingTheTipEntersTheGameAndStopsTheTip() throws Exception {
        DialogUtil.ConfirmDialog dialog = loginUnbound();
        dialog.getCheckImage().performClick();
        assertFalse(AppConfig.configStore.isBindTipEnabled());
        dialog.getRightButton().performClick();
        assertLoginOf(waitForLua(handle), server.accounts.get(name).userId, AppConfig.configStore.getAuth());

        int next = newHandle();
        DDGameLoginActivity again = openLogin(next);
        // Four seconds of looper time pass any delays. The latest dialog still being the old one
        // shows that no new tip came up after unticking.
        later(4);
        waitForLua(next);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
