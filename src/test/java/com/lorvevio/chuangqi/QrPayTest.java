/*
 * Checks the QR-code pay path: choosing WeChat without the app installed opens a dialog with the
 * server's QR image, and the dialog polls the order status until it is closed. Polls are counted
 * from the stub server's log on standard output, which the test redirects into a buffer while it
 * runs.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.lanverix.activity.PayCenterActivity;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class QrPayTest extends GameTestBase {

    /** How many order-status requests the server has logged so far. */
    private static int polls(ByteArrayOutputStream log) {
        // Limit -1 keeps trailing empty pieces, so a log ending in the path still counts:
        // "x/pay/orderstatus" splits into two pieces, giving 1.
        return log.toString().split("/pay/orderstatus", -1).length - 1;
    }

    @Test
    public void qrDialogShowsTheServersImageAndPollsUntilClosed() throws Exception {
        loginAs(phoneAccount());
        ChannelApiHelper.pay(600, "60元宝", 1, "cb", newHandle());
        PayCenterActivity pay = startNext(PayCenterActivity.class);
        waitFor(() -> view(pay, "content_layout").getVisibility() == View.VISIBLE);
        click(pay, "payCenterWeiXinIv");

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line show up in the buffer at once.
        System.setOut(new PrintStream(log, true));
        try {
            click(pay, "payCenterDoTv");
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id("qrcodeIv")) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView qr = dialog.findViewById(id("qrcodeIv"));
            // 64 pixels is the width of the image the stub server serves.
            assertEquals(64, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());

            dialog.findViewById(id("qrcodequeryTv")).performClick();
            waitFor(() -> "等待支付".equals(ShadowToast.getTextOfLatestToast()));
            // 2.5 seconds of polling must produce at least three status requests.
            settle(2500);
            assertTrue(polls(log) >= 3);

            dialog.findViewById(id("qrcodeCloseIv")).performClick();
            assertFalse(dialog.isShowing());
            // The 1.5 second pause lets any request already under way finish before the baseline
            // count is taken.
            settle(1500);
            int afterClose = polls(log);
            settle(2500);
            assertEquals(afterClose, polls(log));
        } finally {
            // Restored in finally so a failing assertion does not leave later output going into
            // the buffer.
            System.setOut(out);
        }
    }
}
