/*
 * Shows a start-up gate screen that either blocks play with a stop message or makes the player
 * download and install a newer package. initData reads a serialized StartData and a "downloaded"
 * flag from the fragment arguments, compares the server's nowVersion with the locally stored
 * version, and picks the stop panel, the must-update prompt or an immediate download. Downloads
 * run on a plain thread through DownloadTask, which posts progress and failure messages to
 * UpdateHandler. The handler moves the progress bar, renames the finished file to .apk and offers
 * to install it. The fields usingUrlFileName, fileName, handler and toastShown are shared by the
 * worker thread and the handler.
 */
package com.lanverix.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.config.Const;
import com.lanverix.config.LogUtil;
import com.lanverix.data.StartData;
import com.lanverix.download.Downloader;
import com.lanverix.download.ProgressListener;
import com.lanverix.utils.DialogUtil;
import com.lanverix.utils.FileUtils;
import com.lanverix.utils.NetworkUtils;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.view.LoadingLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * packageName is set in createContentView and used by every resource lookup in initViews, so
 * createContentView has to run before initViews.
 */
public class UpdateFragment extends BaseFragment {

    private String packageName;
    private LinearLayout stopLayout;
    private LinearLayout mustUpdateLayout;
    private TextView messageView;
    private TextView messageUpdateView;
    private Button leftButton;
    private Button rightButton;
    private Button leftUpdateButton;
    private Button rightUpdateButton;
    private LoadingLayout loadingLayout;
    /**
     * True when the name was taken from the URL for a fresh download, which makes DownloadTask
     * call prepare() once; false when a single leftover file in the download directory is being
     * reused.
     */
    private boolean usingUrlFileName;
    /**
     * Name of the file inside the download directory; the installable name is built from the text
     * before its first dot plus ".apk".
     */
    private String fileName;
    private ProgressBar progressBar;
    private TextView progressText;

    private DDGameLoginActivity loginActivity;
    private Handler handler;
    private DownloadTask downloadTask;

    /**
     * Limits the "network unavailable" toast to one per outage; it is cleared when the network is
     * back or a download run starts.
     */
    private boolean toastShown;
    private StartData startData;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        packageName = getActivity().getPackageName();
        // Layout and view ids are resolved by name through ResourceUtil with the host package
        // name, not through generated R constants.
        return inflater.inflate(ResourceUtil.getResId(packageName, "layout", "init_layout"), container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        usingUrlFileName = true;
        int stopId = ResourceUtil.getResId(packageName, "id", "stop_layout");
        stopLayout = (LinearLayout) rootView.findViewById(stopId);
        int mustUpdateId = ResourceUtil.getResId(packageName, "id", "must_update_layout");
        mustUpdateLayout = (LinearLayout) rootView.findViewById(mustUpdateId);
        int messageId = ResourceUtil.getResId(packageName, "id", "message_tv");
        messageView = (TextView) rootView.findViewById(messageId);
        int messageUpdateId = ResourceUtil.getResId(packageName, "id", "message_update_tv");
        messageUpdateView = (TextView) rootView.findViewById(messageUpdateId);
        int leftId = ResourceUtil.getResId(packageName, "id", "left_bt");
        leftButton = (Button) rootView.findViewById(leftId);
        int rightId = ResourceUtil.getResId(packageName, "id", "right_bt");
        rightButton = (Button) rootView.findViewById(rightId);
        int leftUpdateId = ResourceUtil.getResId(packageName, "id", "left_update_bt");
        leftUpdateButton = (Button) rootView.findViewById(leftUpdateId);
        int rightUpdateId = ResourceUtil.getResId(packageName, "id", "right_update_bt");
        rightUpdateButton = (Button) rootView.findViewById(rightUpdateId);
        int loadingId = ResourceUtil.getResId(packageName, "id", "loading_frame");
        loadingLayout = (LoadingLayout) rootView.findViewById(loadingId);
        int progressBarId = ResourceUtil.getResId(packageName, "id", "progressBar04_id");
        progressBar = (ProgressBar) rootView.findViewById(progressBarId);
        int progressTextId = ResourceUtil.getResId(packageName, "id", "progress_tv");
        progressText = (TextView) rootView.findViewById(progressTextId);
    }

    @Override
    protected void initData() {
        super.initData();
        // The arguments must exist and hold a StartData under "key", otherwise the reads below
        // fail.
        startData = (StartData) getArguments().getSerializable("key");
        boolean downloaded = getArguments().getBoolean("downloaded");

        // A stop flag of 1 wins over the version check, so a stopped game never reaches the update
        // path.
        if (startData.isStop == 1) {
            showStopReason();
        } else {
            String versionCode = AppConfig.configStore.getLocalVersion();
            // parseInt throws NumberFormatException if the stored local version is not a plain
            // integer.
            int localVersionCode = Integer.parseInt(versionCode);
            // Only a strictly newer server version shows anything: nowVersion 12 with local "11"
            // updates, while local "12" leaves both panels hidden.
            if (startData.nowVersion > localVersionCode) {
                // The downloaded flag skips the prompt and starts the download at once.
                if (downloaded) {
                    startUpdateDownload();
                } else {
                    showMustUpdate();
                }
            }
        }
    }

    private void showMustUpdate() {
        mustUpdateLayout.setVisibility(View.VISIBLE);
        messageUpdateView.setText("亲爱的玩家: \n       全新版本现已发布，请更新后再进行游戏。");

        leftUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports EXIT_APP to the activity but, unlike the stop panel's button, does not
                // finish the activity here.
                if (loginActivity != null)
                    loginActivity.reportFailure(Const.ERROR_CODE.EXIT_APP.value);
            }
        });

        rightUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateDownload();
            }
        });
    }


    /**
     * 开始下载更新包
     */
    private void startUpdateDownload() {
        // Swaps the prompt for the progress bar and percentage text.
        mustUpdateLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        String downloadUrl = startData.PackageUrl;
        // The handler is created before the thread starts, so the progress listener and the error
        // path in DownloadTask always have a target.
        handler = new UpdateHandler();
        //获取文件名
        fileName = resolveFileName(downloadUrl);
        File downloadDir = new File(AppConfig.getDownloadDir());
        startDownload(downloadUrl, downloadDir, fileName);
    }


    private void showStopReason() {
        stopLayout.setVisibility(View.VISIBLE);
        messageView.setText(startData.stopReason);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginActivity != null)
                    loginActivity.reportFailure(Const.ERROR_CODE.EXIT_APP.value);
                // finish runs even when loginActivity is null, so the screen closes either way.
                getActivity().finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chat through QqUtil with a fixed string argument.
                QqUtil.openQqChat(getActivity(), "800000000");
            }
        });
    }

    // 下载文件
    private void startDownload(String downloadUrl, File dir, String filename) {
        // Each call builds a new task on a new thread; the retry button in the failure dialog
        // calls this again with the same fileName.
        downloadTask = new DownloadTask(downloadUrl, filename, dir);
        new Thread(downloadTask).start();
    }

    // 对文件名进行解析
    private String resolveFileName(String url) {
        LogUtil.log("--->>url=" + url);
        List<String> filenameList = new ArrayList<String>();
        // The returned list is what decides the name; the passed-in filenameList is not read
        // afterwards.
        List<String> filepathList = FileUtils.listFileNames(AppConfig.getDownloadDir(), filenameList);
        // 下载目录下恰好只有一个文件时沿用该文件，否则从url中获取名称
        String filename = "";
        // Null or empty listing uses the URL name; more than one file clears the directory and
        // then uses the URL name; exactly one file is reused.
        if (filepathList == null || filepathList.size() != 1) {
            // 下载目录下有多个文件，则清空该目录
            if (filepathList != null && filepathList.size() > 1) {
                FileUtils.clearDir(AppConfig.getDownloadDir());
            }
            usingUrlFileName = true;
            // Takes the text after the last slash, e.g. ".../pkg/game_v2.apk" gives "game_v2.apk";
            // a URL ending in "/" gives an empty name.
            filename = url.substring(url.lastIndexOf('/') + 1);
            LogUtil.log("--->>filename=" + filename);
            if ("".equals((filename.trim()))) {//如果获取的文件名为空，重新给它起个名字
                // Fallback name example: nowVersion 12 gives "12_ddgame_<current
                // millis>.download".
                filename = startData.nowVersion + "_ddgame_" + System.currentTimeMillis() + ".download";
            }
        } else {
            // 读取未下载的临时文件名
            usingUrlFileName = false;
            // Reusing the leftover file keeps its name, and prepare() is skipped because the flag
            // is false.
            filename = filepathList.get(0);
        }

        return filename;
    }


    // 文件下载的任务
    private final class DownloadTask implements Runnable {
        private String url;
        private File dir;
        private Downloader downloader;
        private String fileName;

        public DownloadTask(String url, String fileName, File dir) {
            this.url = url;
            this.dir = dir;
            this.fileName = fileName;
        }

        /**
         * Each progress callback becomes a what=1 message carrying the size under "size", so UI
         * work happens in UpdateHandler.
         */
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int size) {
                Message message = new Message();
                message.what = 1;
                message.getData().putInt("size", size);
                handler.sendMessage(message);
            }
        };

        @Override
        public void run() {
            try {
                downloader = new Downloader(getActivity().getApplicationContext(), url, dir, fileName, 1);
                // prepare() runs only for a fresh URL-based name; the flag is cleared afterwards
                // so a retry skips it, but if prepare throws the flag stays true and a retry
                // prepares again.
                if (usingUrlFileName) {
                    // 仅在使用新文件名时执行一次准备
                    downloader.prepare();
                    usingUrlFileName = false;
                }
                // The handler treats progress equal to this maximum as completion.
                progressBar.setMax(downloader.getFileSize());//设置进度条最大值
                // Resets the toast limit so a new run can warn about the network again.
                toastShown = false;
                downloader.download(progressListener);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log("--->>DownloadTask e=" + e.toString());
                // Any exception, including from construction or prepare, becomes a what=-1 message
                // that opens the failure dialog.
                handler.sendMessage(handler.obtainMessage(-1));
            }
        }
    }

    // 更新进度
    private final class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LogUtil.log("--->>PROCESSING");
                    //检测网络
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        toastShown = false;
                    } else {
                        if (!toastShown) {
                            toastShown = true;
                            //通知检查网络
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // After the toast check, nothing touches the views once the activity is gone
                    // or finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    progressBar.setProgress(msg.getData().getInt("size"));
                    // Percentage example: size 512 with max 2048 gives 0.25, shown as "25%".
                    float fraction = (float) progressBar.getProgress() / (float) progressBar.getMax();

                    int percent = (int) (fraction * 100);
                    progressText.setText(percent + "%");
                    // Completion is detected only when progress equals the maximum exactly.
                    if (progressBar.getProgress() == progressBar.getMax()) {
                        File file = new File(AppConfig.getDownloadDir(), fileName);
                        // 下载完成后将文件重命名为 .apk
                        boolean renamed = FileUtils.renameFile(AppConfig.getDownloadDir(), file.getName(), file.getName().split("\\.")[0] + ".apk");
                        if (renamed) {
                            final DialogUtil.ConfirmDialog dialog = DialogUtil.createConfirmDialog(getActivity());
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            dialog.setMessage("下载完成，请进行安装。");
                            dialog.getLeftButton().setText("关闭");
                            dialog.getRightButton().setText("安装");
                            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    if (loginActivity != null)
                                        loginActivity.reportFailure(Const.ERROR_CODE.EXIT_APP.value);
                                    getActivity().finish();
                                }
                            });
                            dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    // Starts the installer for a file URI built from the same .apk
                                    // name as the rename above.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    LogUtil.log("--->>mFileName=" + fileName);
                                    LogUtil.log("--->>mFileName.split(\"\\\\.\")[0] + \".apk\"=" + fileName.split("\\.")[0] + ".apk");
                                    intent.setDataAndType(Uri.fromFile(new File(AppConfig.getDownloadDir(), fileName.split("\\.")[0] + ".apk")),
                                            "application/vnd.android.package-archive");
                                    startActivity(intent);
                                }
                            });
                            dialog.getTitleView().setVisibility(View.GONE);
                        } else {
                            // A failed rename goes through the same what=-1 path, so the user gets
                            // the exit/retry dialog.
                            handler.sendMessage(handler.obtainMessage(-1));
                        }
                    }
                    break;
                case -1: {
                    final DialogUtil.ConfirmDialog dialog = DialogUtil.createConfirmDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    dialog.setMessage("对不起，下载失败，请检查网络后重试。");
                    dialog.getLeftButton().setText("退出");
                    dialog.getRightButton().setText("重试");
                    dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (loginActivity != null)
                                loginActivity.reportFailure(Const.ERROR_CODE.EXIT_APP.value);
                            getActivity().finish();
                        }
                    });
                    dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String downloadUrl = startData.PackageUrl;
                            // Retry reuses the current fileName and usingUrlFileName instead of
                            // resolving the name again.
                            startDownload(downloadUrl, new File(AppConfig.getDownloadDir()), fileName);
                        }
                    });
                    dialog.getTitleView().setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DDGameLoginActivity or the cast throws; before attach loginActivity
        // is null, which is why the click handlers check it.
        this.loginActivity = (DDGameLoginActivity) activity;
    }
}
