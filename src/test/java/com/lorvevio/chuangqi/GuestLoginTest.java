/*
 * Checks that the try-first button creates a guest account on the platform server and logs Lua in
 * with that account's user id and session. It also checks that the account is saved locally as the
 * first record.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.data.AccountSaver;
import com.lanverix.stubserver.PlatformServer;

import org.junit.Test;

public class GuestLoginTest extends GameTestBase {

    @Test
    public void guestLoginMakesAStoredAccountAndLogsIn() throws Exception {
        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);
        click(login, "loginFirstTryTv");
        String url = waitForLua(handle);

        String name = AppConfig.configStore.getUserName();
        PlatformServer.Account account = server.accounts.get(name);
        assertTrue(account.guest);
        assertLoginOf(url, account.userId, AppConfig.configStore.getAuth());
        assertEquals(name, new AccountSaver(login).loadAccounts().get(0).userName);
        // The first saved record must hold a password length of 6.
        assertEquals(6, new AccountSaver(login).loadAccounts().get(0).pwdLength);
    }
}
