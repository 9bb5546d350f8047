/*
 * Runs the SDK's login flow in one activity by swapping fragments into the content_layout
 * container: login, register, password recovery, phone binding and an update screen. Launch type 1
 * goes straight to login. Any other type waits for the start data fetched by DDGameInstace. Its
 * stop flag, its version against the local version, and the contents of the download directory
 * then decide between login, a fresh download, or offering to install a package already on disk.
 * Fragments reach back through the static instance, and currentFragment records the visible screen
 * so back can report success or cancel to the user callback.
 */
package com.lanverix.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lanverix.DDGameInstace;
import com.lanverix.account.BindPhoneFragment;
import com.lanverix.account.FindPwdFragment;
import com.lanverix.account.LoginFragment;
import com.lanverix.account.RegisterFragment;
import com.lanverix.account.UpdateFragment;
import com.lanverix.callback.InitCallBack;
import com.lanverix.config.AppConfig;
import com.lanverix.config.Const;
import com.lanverix.data.StartData;
import com.lanverix.utils.ActivityUtil;
import com.lanverix.utils.DialogUtil;
import com.lanverix.utils.FileUtils;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.StrUtil;
import com.lanverix.view.LoadingLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DDGameLoginActivity extends RootActivity {

    /**
     * Assigned in onCreate and never cleared here, so it refers to the most recently created
     * instance.
     */
    public static DDGameLoginActivity instance;
    private int loginType;
    /**
     * Filled from the download directory in handleStartData and read again by the install button
     * to build the package path.
     */
    private List<String> downloadedFiles = new ArrayList<>();
    private Fragment currentFragment;

    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;

    private LoadingLayout loadingLayout;

    /**
     * The value travels in the "type" extra; 1 shows login directly, and any other value runs the
     * start data check in onInitViewData.
     */
    public static void launch(Context context, int type) {

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        ActivityUtil.startActivity(context, DDGameLoginActivity.class, false, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RootActivity runs onInit, onFindViews and onInitViewData inside this call, so those
        // hooks run before instance is assigned below.
        setContentView(ResourceUtil.getResId(getPackageName(), "layout",
                "login_layout"));
        instance = this;
        currentFragment = null;

    }

    @Override
    protected void onDestroy() {
        // A screen closed while it waited for init is not told of it; a newer screen keeps its own
        // callback.
        if (instance == this) {
            DDGameInstace.mInitCallBack = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        loadingLayout = (LoadingLayout) findViewById(ResourceUtil.getResId(getPackageName(), "id",
                "loading_frame"));
    }

    @Override
    protected void onInit() {
        super.onInit();
        Bundle bundle = getIntent().getExtras();
        // With no extras loginType stays 0, which takes the start data path.
        if (bundle != null) {
            loginType = bundle.getInt("type");
        }
    }

    private void handleStartData(final StartData startData) {

        // A stop flag of 1 forces the update screen whatever the versions are.
        if (startData.isStop == 1) {
            showDownloadFragment(startData, false);

        } else {

            // The local version is stored as a string; parseInt throws NumberFormatException if it
            // is not a plain integer.
            int localVersion = Integer.parseInt(AppConfig.configStore
                    .getLocalVersion());
            int nowVersion = startData.nowVersion;

            // When the server version is not newer, login proceeds and any leftover downloaded
            // packages are deleted.
            if (nowVersion <= localVersion) {
                showLoginFragment();

                FileUtils.clearDir(AppConfig.getDownloadDir());

            } else {

                downloadedFiles = FileUtils.listFileNames(AppConfig.getDownloadDir(), downloadedFiles);

                // More than one file is treated as an unclear state, so everything is deleted and
                // the download starts over.
                if (downloadedFiles.size() > 1) {
                    FileUtils.clearDir(AppConfig.getDownloadDir());

                    showDownloadFragment(startData, false);

                } else if (downloadedFiles.size() == 1) {

                    // downloaded package names start with "<version>_"
                    String fileStr = downloadedFiles.get(0);
                    // A name such as "12_game.apk" yields "12", which is compared with nowVersion;
                    // a match means the package on disk is current.
                    String[] name = fileStr.split("_");
                    int version = StrUtil.str2int(name[0]);

                    if (nowVersion == version) {

                        final DialogUtil.ConfirmDialog confirmDialog = DialogUtil.createConfirmDialog(this);
                        // Outside taps are disabled here and back presses are swallowed below, so
                        // only the two buttons act on this dialog.
                        confirmDialog.setCanceledOnTouchOutside(false);
                        confirmDialog.show();
                        confirmDialog.setMessage("已经下载好最新安装包，请进行安装。");
                        confirmDialog.getLeftButton().setText("重新下载");
                        confirmDialog.getRightButton().setText("安装");
                        // Re-download clears the directory, then opens the update screen with
                        // downloaded set to true.
                        confirmDialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                confirmDialog.dismiss();
                                FileUtils.clearDir(AppConfig.getDownloadDir());

                                showDownloadFragment(startData, true);

                            }
                        });
                        confirmDialog.getRightButton().setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // Hands the stored APK to the system installer through ACTION_VIEW
                                // with the package-archive MIME type; the dialog and this activity
                                // stay open.
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                String type = "application/vnd.android.package-archive";

                                intent.setDataAndType(Uri.fromFile(new File(AppConfig.getDownloadDir(), downloadedFiles.get(0))),
                                        type);
                                startActivity(intent);

                            }
                        });

                        confirmDialog.getTitleView().setVisibility(View.GONE);
                        confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {

                                // Consumes the first back-key event so back cannot close the
                                // dialog; repeated events and other keys pass through.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                    return true;
                                }

                                return false;
                            }
                        });
                    } else {
                        // The package on disk belongs to another version, so it is deleted and
                        // downloaded again.
                        FileUtils.clearDir(AppConfig.getDownloadDir());
                        showDownloadFragment(startData, false);
                    }

                } else if (downloadedFiles.size() < 1) {
                    // An empty download directory leads to a plain download.
                    showDownloadFragment(startData, false);

                }
            }
        }

    }

    /**
     * Start data is passed serialized under "key" together with the downloaded flag.
     * commitAllowingStateLoss lets the swap run even after state was saved, for example from the
     * async init callback, but the change is lost if the activity is recreated.
     */
    private void showDownloadFragment(StartData startData, boolean downloaded) {

        UpdateFragment updateFragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key", startData);
        bundle.putBoolean("downloaded", downloaded);
        updateFragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceUtil.getResId(getPackageName(), "id", "content_layout"), updateFragment)
                .commitAllowingStateLoss();

        currentFragment = updateFragment;
    }

    @Override
    protected void onInitViewData() {
        super.onInitViewData();

        // Type 1 skips the update check entirely and also removes the floating view.
        if (loginType == 1) {
            showLoginFragment();
            DDGameInstace.removeFloatView();


        } else {
            // Null start data means SDK init has not finished yet; a non-null value with
            // isLoadSuccess false means init already failed.
            StartData startData = DDGameInstace.mStartData;

            if (startData != null) {

                if (startData.isLoadSuccess) {

                    handleStartData(startData);

                } else {
                    showInitFailure();
                }

            } else {

                // The loading view stays up until the registered callback fires; the callback
                // replaces any earlier one and rereads mStartData on success.
                loadingLayout.show();
                DDGameInstace.mInitCallBack = new InitCallBack() {

                    @Override
                    public void onSuccess() {

                        loadingLayout.hide();
                        StartData startData = DDGameInstace.mStartData;
                        handleStartData(startData);

                    }

                    @Override
                    public void onFail() {

                        loadingLayout.hide();
                        showInitFailure();
                    }
                };
            }

        }


    }

    //初始化失败
    private void showInitFailure() {
        // Reports INIT_FALIED to the user callback, shows a toast, and closes the activity.
        if (DDGameInstace.mUserCallback != null) {
            DDGameInstace.mUserCallback.Fail(Const.ERROR_CODE.INIT_FALIED.value);
        }
        Toast.makeText(DDGameLoginActivity.this, "请求失败了", Toast.LENGTH_SHORT).show();
        finish();
    }

    //登录
    private void showLoginFragment() {

        loginFragment = new LoginFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceUtil.getResId(getPackageName(), "id", "content_layout"),
                        loginFragment).commitAllowingStateLoss();
        currentFragment = loginFragment;
    }

    public void showRegisterFragment() {

        registerFragment = new RegisterFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceUtil.getResId(getPackageName(), "id", "content_layout"),
                        registerFragment).commitAllowingStateLoss();
        currentFragment = registerFragment;
    }

    public void reportFailure(int errCode) {
        // EXIT_APP and ACCOUNT_STOP are reported as ExistAPP, and any other code is passed to
        // Fail; the activity closes in every case.
        if (errCode == Const.ERROR_CODE.EXIT_APP.value || errCode == Const.ERROR_CODE.ACCOUNT_STOP.value) {
            if (DDGameInstace.mUserCallback != null) {
                DDGameInstace.mUserCallback.ExistAPP();
            }

        } else {
            if (DDGameInstace.mUserCallback != null) {
                DDGameInstace.mUserCallback.Fail(errCode);
            }
        }

        finish();
    }

    /**
     * 重新登录
     */

    public void showBackToLogin() {

        // Reuses the existing login fragment with the isBackToLogin argument, and does nothing if
        // login was never shown.
        if (loginFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isBackToLogin", true);
            loginFragment.setArguments(bundle);
            fragmentManager.beginTransaction()
                    .replace(ResourceUtil.getResId(getPackageName(), "id",
                            "content_layout"), loginFragment)
                    .commitAllowingStateLoss();

            currentFragment = loginFragment;
        }
    }

    public void showBindPhoneFragment() {
        // Shows the phone-binding screen; leaving it with back counts as a finished login in
        // onBackPressed.
        BindPhoneFragment bindPhoneFragment = new BindPhoneFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceUtil.getResId(getPackageName(), "id", "content_layout"),
                        bindPhoneFragment).commitAllowingStateLoss();
        currentFragment = bindPhoneFragment;
    }

    //找回密码
    public void showFindPwdFragment() {
        FindPwdFragment findPwdFragment = new FindPwdFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceUtil.getResId(getPackageName(), "id", "content_layout"),
                        findPwdFragment).commitAllowingStateLoss();
        currentFragment = findPwdFragment;
    }

    @Override
    public void onBackPressed() {

        // From the binding screen the login has already succeeded, so the float view and notice
        // are shown and the stored user id and token are reported as success. From any other
        // screen the stored user name is cleared and Cancel is reported. The activity then closes
        // either way.
        if (currentFragment instanceof BindPhoneFragment) {
            DDGameInstace.createFloatView();
            DDGameInstace.showNotice();
            if (DDGameInstace.mUserCallback != null) {
                DDGameInstace.mUserCallback.Success(AppConfig.configStore.getUserId(), AppConfig.configStore.getAuth());
            }
        } else {
            AppConfig.configStore.setUserName("");
            if (DDGameInstace.mUserCallback != null) {
                DDGameInstace.mUserCallback.Cancel();
            }
        }
        super.onBackPressed();
    }
}
