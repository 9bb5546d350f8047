/*
 * Drives the register screen of the login activity against the stub server: phone registration
 * with an SMS code, account registration with a password length check, quick registration, and a
 * lost network. openRegister opens the login activity for a Lua handle and switches it to the
 * register fragment. Each successful path must answer that handle with a login URL for the new
 * account and save the account locally.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanverix.account.RegisterFragment;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.data.AccountSaver;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends GameTestBase {

    private DDGameLoginActivity openRegister(int handle) throws Exception {
        DDGameLoginActivity login = openLogin(handle);
        click(login, "loginFirstRegisterLl");
        // Waiting for both the fragment and its confirm view avoids clicking before the register
        // layout is in place.
        waitFor(() -> screen(login) instanceof RegisterFragment && view(login, "registerDoTv") != null);
        return login;
    }

    @Test
    public void phoneRegistrationWithAnSmsCodeLogsIn() throws Exception {
        int handle = newHandle();
        DDGameLoginActivity login = openRegister(handle);
        // Asking for a code with an empty phone field only shows a toast.
        click(login, "registerRoundedTv");
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        type(login, "registerPhoneEt", phone);
        later(2);
        click(login, "registerRoundedTv");
        waitFor(() -> "验证码发送成功，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        click(login, "registerDoTv");
        // Confirming before a code is typed is rejected locally.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // server.codeFor returns the code the server issued for this phone.
        type(login, "registerRoundedEt", server.codeFor(phone));
        later(2);
        click(login, "registerDoTv");
        String url = waitForLua(handle);
        assertLoginOf(url, server.accounts.get(phone).userId, AppConfig.configStore.getAuth());
        // The phone number becomes the saved user name.
        assertEquals(phone, new AccountSaver(login).loadAccounts().get(0).userName);
    }

    @Test
    public void accountRegistrationChecksThePasswordLength() throws Exception {
        int handle = newHandle();
        DDGameLoginActivity login = openRegister(handle);
        click(login, "registerAccountTv");
        String name = "acc" + newPhone();
        type(login, "registerAccountEt", name);
        // Five characters and then 21 are both rejected and 6 is accepted, so the allowed range is
        // 6 to 20 inclusive.
        type(login, "registerPasswordEt", "abcde");
        click(login, "registerDoTv");
        assertEquals("密码长度应为6-20位", ShadowToast.getTextOfLatestToast());
        type(login, "registerPasswordEt", "abcdefghijklmnopqrstu");
        later(2);
        click(login, "registerDoTv");
        assertEquals("密码长度应为6-20位", ShadowToast.getTextOfLatestToast());
        // No account exists on the server after the rejected attempts.
        assertNull(server.accounts.get(name));

        type(login, "registerPasswordEt", "abcdef");
        later(2);
        click(login, "registerDoTv");
        String url = waitForLua(handle);
        assertLoginOf(url, server.accounts.get(name).userId, AppConfig.configStore.getAuth());
        // The saved entry records the password length, here 6.
        assertEquals(6, new AccountSaver(login).loadAccounts().get(0).pwdLength);
    }

    @Test
    public void aLostNetworkClosesTheRegisterDialogWithAMessage() throws Exception {
        DDGameLoginActivity login = openRegister(newHandle());
        offline(() -> {
            type(login, "registerPhoneEt", newPhone());
            click(login, "registerRoundedTv");
            awaitNetworkError();
            type(login, "registerRoundedEt", "123456");
            click(login, "registerDoTv");
            // Both the code request and the confirm must end in the network error.
            awaitNetworkError();
        });
    }

    @Test
    public void quickRegistrationLogsInWithTheServersAccount() throws Exception {
        int handle = newHandle();
        DDGameLoginActivity login = openRegister(handle);
        click(login, "registerFirstTryTv");
        String url = waitForLua(handle);
        String name = AppConfig.configStore.getUserName();
        assertNotNull(server.accounts.get(name));
        // Quick registration uses a server-made name starting with "dd" and stores it as the
        // current user name.
        assertTrue(name.startsWith("dd"));
        assertLoginOf(url, server.accounts.get(name).userId, AppConfig.configStore.getAuth());
    }
}
