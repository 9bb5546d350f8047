/*
 * Checks that ChannelApiHelper.exit calls the Lua handler registered under the given handle with
 * an empty string.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;

import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;

public class ExitTest extends GameTestBase {

    @Test
    public void exitCallsLuasExitHandler() throws Exception {
        int handle = newHandle();
        ChannelApiHelper.exit(handle);
        assertEquals("", waitForLua(handle));
    }
}
