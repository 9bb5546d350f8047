/*
 * Checks that logging in to an account flagged as stopped on the server swaps the account form for
 * a stop notice, and that its exit button reports ExistAPP to the adapter, closes the activity and
 * never answers Lua.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanverix.activity.DDGameLoginActivity;

import org.junit.Test;

public class StoppedAccountTest extends GameTestBase {

    @Test
    public void stoppedAccountSeesTheNoticeAndItsExitReportsExistApp() throws Exception {
        String phone = phoneAccount();
        // The flag is set before login so the server refuses this account.
        server.accounts.get(phone).stopped = true;
        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);
        type(login, "loginUserEt", phone);
        type(login, "loginPwdEt", "secret1");
        click(login, "loginEnterGameTv");
        waitFor(() -> view(login, "account_stop_layout").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(login, "account_layout").getVisibility());

        click(login, "exit");
        assertTrue(adapterSaid("login ExistAPP"));
        assertTrue(login.isFinishing());
        assertNull(luaArg(handle));
    }
}
