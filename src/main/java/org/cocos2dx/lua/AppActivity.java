/*
 * The game's main activity and the program's start. It hands itself to the Lua bridge
 * (ChannelApiHelper) and to the channel framework, which loads the SDK adapter, and forwards the
 * framework's login events to Lua.
 */
package org.cocos2dx.lua;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChannelApiHelper.init(this);
        SFOnlineHelper.onCreate(this);
        SFOnlineHelper.setLoginListener(this, new SFOnlineLoginListener() {
            @Override
            public void onLoginSuccess(SFOnlineUser user, Object session) {
                ChannelApiHelper.onLoginCallback(String.format(ChannelApiHelper.SERVICE_URL,
                        ChannelApiHelper.getYijieValue(user.getChannelId()), user.getChannelUserId(), user.getToken(),
                        getVersion(), ChannelApiHelper.getAppId(), ChannelApiHelper.getSubChannelId(),
                        user.getUserName()));
            }

            @Override
            public void onLoginFailed(String message, Object session) {
            }

            @Override
            public void onLogout(Object session) {
                ChannelApiHelper.onLogoutCallback();
            }
        });
        ChannelApiHelper.initCompleted();
    }

    @Override
    protected void onDestroy() {
        SFOnlineHelper.onDestroy(this);
        super.onDestroy();
    }

    /** The app's version name. */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
