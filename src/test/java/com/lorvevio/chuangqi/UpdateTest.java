/*
 * Covers version updates served by the stub platform server. A higher server version forces a
 * download with progress and then an install prompt; a stop flag shows the stop reason; an apk
 * already on disk offers install or a fresh download; and Downloader resumes from a partial file.
 * Package files are named by version, so version 2 uses 2_ddgame.apk in the download directory.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.download.Downloader;
import com.lanverix.utils.DialogUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends GameTestBase {

    private DDGameLoginActivity openWithServerVersion2() throws Exception {
        // Raising the server's version before relaunch makes the start data report an update.
        server.startData.nowVersion = 2;
        relaunch();
        return openLoginActivity(newHandle());
    }

    private void assertInstallIntentFor(File apk) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install prompt is a VIEW intent with the apk MIME type pointing at the downloaded
        // file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void mustUpdateDownloadsWithProgressThenOffersInstall() throws Exception {
        DDGameLoginActivity login = openWithServerVersion2();
        waitFor(() -> view(login, "must_update_layout") != null);
        assertEquals(View.VISIBLE, view(login, "must_update_layout").getVisibility());
        click(login, "right_update_bt");
        // The confirm dialog appears only once the download has finished, so progress must read
        // 100% by then.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogUtil.ConfirmDialog);
        assertEquals("100%", ((TextView) view(login, "progress_tv")).getText().toString());
        File apk = new File(AppConfig.getDownloadDir(), "2_ddgame.apk");
        // The served package is 64 KiB, 65536 bytes.
        assertEquals(64 * 1024, apk.length());

        ((DialogUtil.ConfirmDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
        assertInstallIntentFor(apk);
    }

    @Test
    public void stopFlagShowsTheStopReasonAndExitReportsExistApp() throws Exception {
        server.startData.isStop = 1;
        server.startData.stopReason = "服务器维护中";
        relaunch();
        DDGameLoginActivity login = openLoginActivity(newHandle());
        waitFor(() -> view(login, "stop_layout") != null);
        assertEquals(View.VISIBLE, view(login, "stop_layout").getVisibility());
        assertEquals("服务器维护中", ((TextView) view(login, "message_tv")).getText().toString());
        click(login, "left_bt");
        assertTrue(adapterSaid("login ExistAPP"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void packageAlreadyDownloadedOffersInstallOrDownloadAgain() throws Exception {
        File apk = new File(AppConfig.getDownloadDir(), "2_ddgame.apk");
        // An empty file is enough to count as already downloaded.
        assertTrue(apk.createNewFile());
        openWithServerVersion2();
        DialogUtil.ConfirmDialog dialog = (DialogUtil.ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("安装", dialog.getRightButton().getText().toString());
        assertEquals("重新下载", dialog.getLeftButton().getText().toString());
        dialog.getRightButton().performClick();
        assertInstallIntentFor(apk);

        dialog.getLeftButton().performClick();
        // Choosing to download again deletes the file on disk.
        assertTrue(!apk.exists());
    }

    @Test
    public void downloadGoesOnFromWhatIsOnDisk() throws Exception {
        File dir = new File(AppConfig.getDownloadDir());
        byte[] head = new byte[1000];
        for (int i = 0; i < head.length; i++) {
            // Each byte is i*31 masked to 8 bits, e.g. byte 9 is 279 & 0xff = 23; the served
            // package must follow the same pattern for the check below to pass.
            head[i] = (byte) (i * 31 & 0xff);
        }
        Files.write(new File(dir, "5_ddgame.apk").toPath(), head);
        Downloader downloader = new Downloader(app, "http://127.0.0.1:" + PORT + "/package/5_ddgame.apk", dir, "5_ddgame.apk", 1);
        List<Integer> progress = new ArrayList<>();
        downloader.download(progress::add);
        // The first progress value is the 1000 bytes already on disk, so the download resumes
        // rather than restarts.
        assertEquals(1000, (int) progress.get(0));
        assertEquals(64 * 1024, (int) progress.get(progress.size() - 1));
        byte[] whole = Files.readAllBytes(new File(dir, "5_ddgame.apk").toPath());
        assertEquals(64 * 1024, whole.length);
        for (int i = 0; i < whole.length; i++) {
            // Comparing every byte shows the head on disk and the fetched tail join with no gap or
            // overlap.
            assertEquals(i * 31 & 0xff, whole[i] & 0xff);
        }
    }
}
