package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanverix.DDGameInstace;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;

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
}
