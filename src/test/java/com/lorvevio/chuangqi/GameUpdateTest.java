/*
 * Checks ChannelApiHelper.updateApp. A store URL becomes a view intent, while an empty URL makes
 * the app download the game's package itself behind a progress dialog.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameUpdateTest extends GameTestBase {

    @Test
    public void storeUrlOpensAViewIntent() {
        ChannelApiHelper.updateApp("https://store.example/app/chuangqi");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://store.example/app/chuangqi", intent.getDataString());
    }

    @Test
    public void emptyUrlWithoutThePackageHostEndsInTheFailureToast() throws Exception {
        ChannelApiHelper.updateApp("");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Without a proxy the package host cannot be reached, so the download ends with the
        // failure toast and a closed dialog.
        waitFor(() -> "下载失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyUrlDownloadsTheGamesPackageFromThePackageHostAndInstallsIt() throws Exception {
        // The HTTP proxy properties send the package request to the local platform server. The
        // finally block clears them even if the wait fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        try {
            ChannelApiHelper.updateApp("");
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the saved file, which must be exactly 64 KiB long.
        assertEquals(64 * 1024, new java.io.File(install.getData().getPath()).length());
    }
}
