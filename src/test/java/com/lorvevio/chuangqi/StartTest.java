/*
 * Checks the start sequence. Launching the game fetches start data and reads channel ids from the
 * manifest; a login screen closed while start data is still missing hears nothing when init ends;
 * and a failed init makes a waiting login screen close with error 1001.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanverix.DDGameInstace;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.stubserver.PlatformServer;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GameTestBase {

    @Test
    public void launchFetchesStartDataAndReadsTheManifest() {
        assertTrue(DDGameInstace.mStartData.isLoadSuccess);
        assertEquals(1, DDGameInstace.mStartData.nowVersion);
        assertEquals("{7A8B9C0D-1E2F-4A3B-9C4D-5E6F7A8B9C0D}", ChannelApiHelper.getChannelId());
        assertEquals(1001, ChannelApiHelper.getSubChannelId());
        assertEquals("4F1A2C3D5E6F4A7B8C9D0E1F2A3B4C5D", ChannelApiHelper.getAppId());
        assertFalse(game.isFinishing());
    }

    @Test
    public void aLoginScreenClosedWhileInitRunsIsNotToldWhenItEnds() throws Exception {
        // Clearing the start data makes the login screen behave as if init were still running.
        DDGameInstace.mStartData = null;
        openLoginActivity(newHandle()).onBackPressed();
        nextController.pause().stop().destroy();
        assertTrue(adapterSaid("login cancel"));
        // Relaunching runs init again; the closed screen must not report a login failure.
        relaunch();
        settle(300);
        assertFalse(adapterSaid("login fail,errorCode= 1001"));
    }

    @Test
    public void failedInitTellsTheWaitingLoginScreenThatTheRequestFailed() throws Exception {
        server.stop();
        server = null;
        // The server is restarted on the same port in finally, even when an assertion fails.
        try {
            gameController = Robolectric.buildActivity(AppActivity.class).create();
            assertNull(DDGameInstace.mStartData);
            DDGameLoginActivity login = openLoginActivity(newHandle());
            waitFor(login::isFinishing);
            assertFalse(DDGameInstace.mStartData.isLoadSuccess);
            assertEquals("请求失败了", ShadowToast.getTextOfLatestToast());
            assertTrue(adapterSaid("login fail,errorCode= 1001"));
        } finally {
            server = PlatformServer.start(PORT);
        }
    }
}
