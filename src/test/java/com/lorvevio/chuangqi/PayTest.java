/*
 * Exercises the pay flow against the stub platform server. A Lua pay call becomes a pay-center
 * launch whose extras carry coin count, coin name, price and an MD5 sign, and each pay way is then
 * driven through its screen. Most tests share openPayCenter, which logs a fresh phone account in,
 * requests one unit and waits for the content layout; payWith then picks a way, confirms and reads
 * the Lua answer. The tests expect "1" for a completed payment and "0" for the unpaid ends, and
 * read server-side account fields to check balances and orders.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsanex.cn.ganga.dongdong.config.GameConfig;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.activity.PayCenterActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.utils.Md5Util;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends GameTestBase {
    /**
     * Set by openPayCenter so a test can look up the same server account afterwards.
     */
    private String phone;
    /**
     * Handle whose Lua callback receives the pay result; payWith waits on it.
     */
    private int payHandle;

    private PayCenterActivity openPayCenter(String item, int unitPrice) throws Exception {
        phone = phoneAccount();
        loginAs(phone);
        payHandle = newHandle();
        // Quantity 1 and callback name "cb" are fixed; unitPrice is in fen, so 600 shows as 6.0元
        // on the pay screen.
        ChannelApiHelper.pay(unitPrice, item, 1, "cb", payHandle);
        PayCenterActivity pay = startNext(PayCenterActivity.class);
        // Waiting for the content layout keeps later clicks from landing on a screen that is not
        // yet shown.
        waitFor(() -> view(pay, "content_layout").getVisibility() == View.VISIBLE);
        return pay;
    }

    /** Picks a pay way and pays; returns what Lua's pay callback got. */
    private String payWith(PayCenterActivity pay, String wayIcon) throws Exception {
        click(pay, wayIcon);
        click(pay, "payCenterDoTv");
        String result = waitForLua(payHandle);
        // Whichever way is used, the pay center must be closing once Lua has been answered.
        assertTrue(pay.isFinishing());
        return result;
    }

    @Test
    public void payReachesThePayCenterWithGoodsIdPriceAndSign() throws Exception {
        phone = phoneAccount();
        loginAs(phone);
        ChannelApiHelper.setRoleData("r9", "战士", "10", "z3", "三区");
        // Waits for the role report to land on the server so the pay extras pick up role r9 and
        // zone z3.
        waitFor(() -> "r9".equals(server.accounts.get(phone).lastRoleId));
        ChannelApiHelper.pay(600, "60元宝", 1, "cb", newHandle());
        // peekNextStartedActivity reads the launch intent without consuming it, so startNext below
        // can still open the same pay center.
        Bundle extras = shadowOf(app).peekNextStartedActivity().getExtras();
        // The item name "60元宝" is split into a count of 60 and the coin name 元宝, while paymoney
        // keeps the raw price 600.
        assertEquals("60", extras.getString("gamecoin"));
        assertEquals("元宝", extras.getString("gamecoinname"));
        assertEquals("600", extras.getString("paymoney"));
        assertEquals("z3", extras.getString("cpserverid"));
        assertEquals("r9", extras.getString("cproleid"));
        assertEquals("传奇", extras.getString("gamename"));
        String orderId = extras.getString("gameorderid");
        // The sign is the MD5 of appKey, the order id, the item name and the price joined
        // together; here the tail is "60元宝" followed by "600".
        assertEquals(Md5Util.md5(GameConfig.instance().appKey + orderId + "60元宝600"), extras.getString("cpsign"));

        PayCenterActivity pay = startNext(PayCenterActivity.class);
        waitFor(() -> view(pay, "content_layout").getVisibility() == View.VISIBLE);
        for (String way : new String[]{"payCenterAplayLl", "payCenterWeiXinLl", "payCenterOnlineLl", "payCenterPlatMoneyLl"}) {
            assertEquals(way, View.VISIBLE, view(pay, way).getVisibility());
        }
        // 600 fen divided by 100 gives the 6.0元 shown.
        assertEquals("6.0元", ((TextView) view(pay, "payCenterRmbValueTv")).getText().toString());
        click(pay, "payCenterDoTv");
        // Confirming with no way chosen only shows a toast.
        assertEquals("请选择支付方式！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemWithAnyPricePointGetsGoodsIdOne() throws Exception {
        loginAs(phoneAccount());
        ChannelApiHelper.pay(2500, "月卡", 1, "cb", newHandle());
        Bundle extras = shadowOf(app).peekNextStartedActivity().getExtras();
        // A 2500-fen 月卡 has no coin count in its name and is sent with gamecoin "1".
        assertEquals("1", extras.getString("gamecoin"));
        assertEquals("2500", extras.getString("paymoney"));
    }

    @Test
    public void itemWithNoPayPointOpensNothing() throws Exception {
        loginAs(phoneAccount());
        // Both calls pair an item with the wrong price, 600元宝 at 600 and 60元宝 at 700, so neither
        // starts any activity.
        ChannelApiHelper.pay(600, "600元宝", 1, "cb", newHandle());
        ChannelApiHelper.pay(700, "60元宝", 1, "cb", newHandle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alipayEndsUnpaid() throws Exception {
        PayCenterActivity pay = openPayCenter("60元宝", 600);
        assertEquals("0", payWith(pay, "payCenterAplayIv"));
        String userId = server.accounts.get(phone).userId;
        // The order update happens on the server side, so the test polls for an order of this user
        // with status 2 rather than checking once.
        waitFor(() -> server.orders.values().stream().anyMatch(o -> o.userId.equals(userId) && o.status == 2));
    }

    @Test
    public void aLostNetworkClosesThePayDialogWithAMessage() throws Exception {
        PayCenterActivity pay = openPayCenter("60元宝", 600);
        offline(() -> {
            click(pay, "payCenterAplayIv");
            click(pay, "payCenterDoTv");
            awaitNetworkError();
            // After the network error the confirm button is enabled again so the player can retry.
            assertTrue(view(pay, "payCenterDoTv").isEnabled());
        });
    }

    @Test
    public void weChatWithTheAppInstalledEndsUnpaid() throws Exception {
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        // Registering the package makes the WeChat app look installed; without it, QrPayTest shows
        // this way opening a QR dialog instead.
        shadowOf(app.getPackageManager()).installPackage(weixin);
        PayCenterActivity pay = openPayCenter("60元宝", 600);
        assertEquals("0", payWith(pay, "payCenterWeiXinIv"));
    }

    @Test
    public void unionPayEndsUnpaid() throws Exception {
        PayCenterActivity pay = openPayCenter("300元宝", 3000);
        assertEquals("0", payWith(pay, "payCenterOnlineIv"));
        assertEquals("用户取消了支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void platformMoneyWithNoBalanceIsNotEnough() throws Exception {
        PayCenterActivity pay = openPayCenter("60元宝", 600);
        click(pay, "payCenterPlatMoneyIv");
        waitFor(() -> view(pay, "payCenterPlatMoneyInfoLl").getVisibility() == View.VISIBLE);
        assertEquals("余额不足，请选择其他方式支付", ((TextView) view(pay, "payCenterPlatMoneyInfoPromptTv")).getText().toString());
        // With a zero balance the confirm button stays disabled, so no payment request can be
        // sent.
        assertFalse(view(pay, "payCenterDoTv").isEnabled());
        assertEquals("0", ((TextView) view(pay, "payCenterPlatMoneyInfoBalanceTv")).getText().toString());
    }

    @Test
    public void platformMoneyWithEnoughBalancePays() throws Exception {
        PayCenterActivity pay = openPayCenter("60元宝", 600);
        // The balance is set in fen before the way is chosen, so the balance lookup sees 1000.
        server.accounts.get(phone).balanceFen = 1000;
        click(pay, "payCenterPlatMoneyIv");
        // The button text names the item's 60 coins once the balance check passes.
        waitFor(() -> view(pay, "payCenterDoTv").isEnabled()
                && "支付东东币60".equals(((TextView) view(pay, "payCenterDoTv")).getText().toString()));
        later(2);
        click(pay, "payCenterDoTv");
        assertEquals("1", waitForLua(payHandle));
        // 1000 fen minus the 600 paid leaves 400.
        assertEquals(400, server.accounts.get(phone).balanceFen);
        assertEquals(View.VISIBLE, view(pay, "payCenterPlatMoneySuccessLl").getVisibility());
    }

    @Test
    public void expiredSessionSendsThePlayerBackToLogin() throws Exception {
        loginAs(phoneAccount());
        // Replacing the stored token simulates an expired session.
        AppConfig.configStore.setAuth("expired");
        payHandle = newHandle();
        ChannelApiHelper.pay(600, "60元宝", 1, "cb", payHandle);
        PayCenterActivity pay = startNext(PayCenterActivity.class);
        waitFor(pay::isFinishing);
        assertEquals("0", waitForLua(payHandle));
        Intent relogin = shadowOf(app).getNextStartedActivity();
        assertEquals(DDGameLoginActivity.class.getName(), relogin.getComponent().getClassName());
        // The login activity is reopened with type 1, and the stored auth has been cleared.
        assertEquals(1, relogin.getIntExtra("type", 0));
        assertEquals("", AppConfig.configStore.getAuth());
    }
}
