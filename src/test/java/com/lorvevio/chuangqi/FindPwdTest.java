/*
 * Covers the forgotten-password screen, reached from the login screen's link. It tests sending a
 * code, the local and server checks on reset, a lost network, and an account with no phone. Each
 * test reads the latest toast and the fragment shown in content_layout.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanverix.account.FindPwdFragment;
import com.lanverix.account.LoginFragment;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class FindPwdTest extends GameTestBase {

    private DDGameLoginActivity openFindPwd() throws Exception {
        DDGameLoginActivity login = openLogin(newHandle());
        click(login, "loginFogetPwdIv");
        waitFor(() -> screen(login) instanceof FindPwdFragment && view(login, "findPwdDoTv") != null);
        return login;
    }

    @Test
    public void codeThenResetLeadsBackToLogin() throws Exception {
        String phone = phoneAccount();
        DDGameLoginActivity login = openFindPwd();
        type(login, "findPwdPhoneEt", phone);
        click(login, "findPwdRoundedTv");
        waitFor(() -> "验证码发送成功，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        // No wait is needed here because the empty-code check answers at once, before any request.
        click(login, "findPwdDoTv");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // This picks a code that must differ from the server's: 111111 when the real one is
        // 000000, and 000000 otherwise.
        type(login, "findPwdRoundedEt", "000000".equals(server.codeFor(phone)) ? "111111" : "000000");
        type(login, "findPwdNewEt", "newpass1");
        click(login, "findPwdDoTv");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(login, "findPwdRoundedEt", server.codeFor(phone));
        click(login, "findPwdDoTv");
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> screen(login) instanceof LoginFragment);
        assertTrue(screen(login).getArguments().getBoolean("isBackToLogin"));
        // The saved account file for the number must start with 8: and must not hold the new
        // password as plain text.
        String record = new String(Files.readAllBytes(new File(AppConfig.getAccountDir(), phone + ".txt").toPath()));
        assertTrue(record, record.startsWith("8:") && !record.contains("newpass1"));
    }

    @Test
    public void aLostNetworkClosesTheDialogWithAMessage() throws Exception {
        DDGameLoginActivity login = openFindPwd();
        // Both the code request and the reset run with the server down. Each must end in the
        // network toast with its dialog closed.
        offline(() -> {
            type(login, "findPwdPhoneEt", newPhone());
            click(login, "findPwdRoundedTv");
            awaitNetworkError();
            type(login, "findPwdRoundedEt", "123456");
            type(login, "findPwdNewEt", "newpass1");
            click(login, "findPwdDoTv");
            awaitNetworkError();
        });
    }

    @Test
    public void accountWithoutPhoneGetsTheWarningPanel() throws Exception {
        String name = field(post("user/quickregister", ""), "UserName");
        DDGameLoginActivity login = openFindPwd();
        // The account name, not a phone number, goes into the phone field.
        type(login, "findPwdPhoneEt", name);
        click(login, "findPwdRoundedTv");
        waitFor(() -> view(login, "warning_layout").getVisibility() == View.VISIBLE);
        click(login, "know_tv");
        assertEquals(View.GONE, view(login, "warning_layout").getVisibility());
    }
}
