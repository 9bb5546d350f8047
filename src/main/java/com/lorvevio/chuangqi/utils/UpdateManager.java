/*
 * Downloads a new game package into app storage behind a progress dialog, then hands it to the
 * installer. A failed download shows a toast and closes the dialog.
 */
package com.lorvevio.chuangqi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanverix.download.Downloader;
import com.lanverix.download.ProgressListener;

import java.io.File;

public class UpdateManager {
    /**
     * The singleton is created lazily, and the class holds no other state, so each start call has
     * its own dialog, thread and file.
     */
    private static UpdateManager instance;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Builds and shows the dialog directly, so it belongs on the main thread; the download runs on
     * a new thread and posts every UI change back through main.
     */
    public void start(final Activity activity, final String url) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载新版本");
        // The dialog cannot be cancelled, so it stays up until the download either succeeds or
        // fails.
        dialog.setCancelable(false);
        dialog.show();
        final File dir = new File(activity.getFilesDir(), "update");
        // The name is whatever follows the last '/'; for example, ".../game_v2.apk" gives
        // "game_v2.apk", and any query string stays in the name.
        final String fileName = url.substring(url.lastIndexOf('/') + 1);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Downloader downloader = new Downloader(activity, url, dir, fileName, 1);
                    downloader.prepare();
                    final int size = downloader.getFileSize();
                    downloader.download(new ProgressListener() {
                        @Override
                        public void onProgress(final int done) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The maximum is set again on each update, so the bar always
                                    // shows the bytes done against the size read before
                                    // downloading began.
                                    dialog.setMax(size);
                                    dialog.setProgress(done);
                                }
                            });
                        }
                    });
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The installer receives the file that was just written to the update
                            // folder in app storage, under the name taken from the URL.
                            intent.setDataAndType(Uri.fromFile(new File(dir, fileName)),
                                    "application/vnd.android.package-archive");
                            activity.startActivity(intent);
                        }
                    });
                } catch (final Exception e) {
                    // An exception from preparing or downloading closes the dialog and shows a
                    // toast asking the user to retry; a partly written file is left where it is.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(activity, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
