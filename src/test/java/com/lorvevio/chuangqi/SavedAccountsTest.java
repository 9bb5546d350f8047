/*
 * Covers the saved-account login panel. After one login, reopening the login activity shows an
 * auto-login panel that logs in after three seconds unless the player switches account or the
 * network is down. Accounts saved by AccountSaver feed the drop-down, where picking one fills the
 * user field and deleting one waits for a confirm dialog.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.data.AccountInfo;
import com.lanverix.data.AccountSaver;
import com.lanverix.utils.DialogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SavedAccountsTest extends GameTestBase {

    @Test
    public void nextLoginAutoLogsInAfterHoldingThePanelThreeSeconds() throws Exception {
        String phone = phoneAccount();
        loginAs(phone);
        String firstAuth = AppConfig.configStore.getAuth();

        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);
        assertEquals(View.VISIBLE, view(login, "auto_login_layout").getVisibility());
        // After one second the handle must still be empty, which shows the login waits rather than
        // answering at once.
        settle(1000);
        assertNull("answered before three seconds", luaArg(handle));
        later(3);
        String url = waitForLua(handle);
        assertLoginOf(url, server.accounts.get(phone).userId, AppConfig.configStore.getAuth());
        // The auto login gets a new token from the server instead of reusing the stored one.
        assertTrue(!firstAuth.equals(AppConfig.configStore.getAuth()));
        // Logging in to the same account again does not add a second saved entry.
        assertEquals(1, new AccountSaver(login).loadAccounts().size());
    }

    @Test
    public void aLostNetworkEndsTheAutoLoginAtTheAccountInput() throws Exception {
        loginAs(phoneAccount());
        int handle = newHandle();
        offline(() -> {
            DDGameLoginActivity login = openLogin(handle);
            waitFor(() -> view(login, "account_layout").getVisibility() == View.VISIBLE);
            // The failed auto login falls back to the account form with a toast and never answers
            // Lua.
            assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
            assertNull(luaArg(handle));
        });
    }

    @Test
    public void changeAccountStopsTheAutoLogin() throws Exception {
        String phone = phoneAccount();
        loginAs(phone);

        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);
        click(login, "changeAccountTv");
        // Waiting past the three seconds shows the cancelled timer never fires.
        settle(1000);
        later(4);
        assertNull(luaArg(handle));
        assertEquals(View.VISIBLE, view(login, "account_layout").getVisibility());
        assertEquals(phone, ((TextView) view(login, "loginUserEt")).getText().toString());
        // The password field shows a mask of seven asterisks, not the saved password.
        assertEquals("*******", ((TextView) view(login, "loginPwdEt")).getText().toString());
    }

    @Test
    public void dropDownPicksAnAccountAndDeletingOneAsksFirst() throws Exception {
        String first = phoneAccount();
        String second = phoneAccount();
        loginAs(first);
        loginAs(second);

        DDGameLoginActivity login = openLogin(newHandle());
        click(login, "changeAccountTv");
        // The most recent login is offered first.
        assertEquals(second, ((TextView) view(login, "loginUserEt")).getText().toString());
        click(login, "loginPullUserIv");
        ListView list = view(login, "account_list_spinner");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // The list puts the latest account at index 0, so index 1 is the first login.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(first, ((TextView) view(login, "loginUserEt")).getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(id("delete_img")).performClick();
        DialogUtil.ConfirmDialog dialog = (DialogUtil.ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is removed until the dialog is confirmed.
        assertEquals(2, new AccountSaver(login).loadAccounts().size());
        dialog.getRightButton().performClick();
        List<AccountInfo> saved = new AccountSaver(login).loadAccounts();
        assertEquals(1, saved.size());
        // Deleting the second account at index 0 leaves only the first, which stays in the user
        // field.
        assertEquals(first, saved.get(0).userName);
        assertEquals(first, ((TextView) view(login, "loginUserEt")).getText().toString());
    }
}
