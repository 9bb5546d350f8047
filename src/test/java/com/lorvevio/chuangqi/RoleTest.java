/*
 * Checks role reporting through the channel helper. After login, enter-game and level-up reports
 * reach the server account; create-role and enter-server calls store the role in the adapter's
 * extend object; and a report with no login gets a failure logged by the adapter.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;

import com.belsanex.cn.ganga.base.IAdapterFactory;
import com.belsanex.cn.ganga.dongdong.stub.ExtendImpl;
import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.lanverix.stubserver.PlatformServer;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;

import java.lang.reflect.Field;

public class RoleTest extends GameTestBase {

    /** The adapter's extend part, which the framework created at the start. */
    private static ExtendImpl extend() throws Exception {
        // The factory is a private static field of SFOnlineHelper, so it is read by reflection
        // with get(null).
        Field factory = SFOnlineHelper.class.getDeclaredField("factory");
        factory.setAccessible(true);
        return (ExtendImpl) ((IAdapterFactory) factory.get(null)).extend();
    }

    @Test
    public void roleReportsReachTheServer() throws Exception {
        String phone = phoneAccount();
        loginAs(phone);
        PlatformServer.Account account = server.accounts.get(phone);

        ChannelApiHelper.setRoleData("r1", "战士", "10", "z1", "一区");
        // The adapter's log line signals that the request finished, so the account fields are read
        // only after it.
        waitFor(() -> adapterSaid("EnterGame HttpSuccess"));
        assertEquals("r1", account.lastRoleId);
        assertEquals("z1", account.lastZoneId);

        ChannelApiHelper.setLevelUpgrade("r1", "战士", "11", "z1", "一区", "0", "1", "无帮派", "1700000000");
        waitFor(() -> adapterSaid("UserUpLevel HttpSuccess"));
        assertEquals("11", account.lastRoleLevel);
    }

    @Test
    public void createRoleAndEnterServerStoreTheRole() throws Exception {
        ChannelApiHelper.setCreateRole("r2", "法师", "z2", "二区", "1700000000");
        assertEquals("r2", extend().roleId);
        // A created role gets no level argument and starts at "1".
        assertEquals("1", extend().roleLevel);
        ChannelApiHelper.setEnterServerData("r3", "道士", "7", "z4", "四区", "0", "1", "无帮派", "1700000000");
        assertEquals("r3", extend().roleId);
        assertEquals("四区", extend().zoneName);
    }

    @Test
    public void roleReportWithoutLoginFails() throws Exception {
        ChannelApiHelper.setRoleData("r5", "战士", "1", "z1", "一区");
        // Error 551 is what the adapter logs for a report sent with no session.
        waitFor(() -> adapterSaid("EnterGame HttpFail,errorCode= 551,errormsg= 登录已失效，请重新登录"));
    }
}
