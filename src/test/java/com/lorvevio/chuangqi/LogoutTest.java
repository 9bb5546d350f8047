/*
 * Checks logout from two sides: a direct logout call must answer the registered Lua handle with an
 * empty string, and tearing down the game activity after a login must clear the stored auth and
 * remove the floating window.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanverix.config.AppConfig;
import com.lanverix.view.floatview.FloatView;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;

public class LogoutTest extends GameTestBase {

    @Test
    public void logoutReachesLuasLogoutCallback() throws Exception {
        int handle = newHandle();
        ChannelApiHelper.setLogoutCallbackHandler(handle);
        ChannelApiHelper.logout();
        assertEquals("", waitForLua(handle));
    }

    @Test
    public void destroyingTheGameLogsTheSdkOut() throws Exception {
        loginAs(phoneAccount());
        // The float view must exist before teardown, so its absence afterwards shows the teardown
        // removed it.
        assertNotNull(window(FloatView.class));
        gameController.pause().stop().destroy();
        assertEquals("", AppConfig.configStore.getAuth());
        assertNull(window(FloatView.class));
    }
}
