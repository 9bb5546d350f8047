/*
 * Stand-in for the channel framework (outside code, loaded as host): only the members the
 * adapter and the game call.
 */
package com.belsanex.cn.ganga.base;

import android.app.Activity;

import com.belsanex.cn.ganga.helper.SFOnlineUser;

public class ISFOnlineUserHoloder {

    /** A logged-in user of this channel, as the framework hands it to the game. */
    public static SFOnlineUser createUser(Activity activity, String channelUserId, String userName, String token) {
        return new SFOnlineUser(IUtils.getChannelId(activity), channelUserId, userName, token);
    }
}
