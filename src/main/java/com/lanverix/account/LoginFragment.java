/*
 * Drives the SDK login screen: it pre-fills the most recent saved account or auto-logs-in with
 * stored credentials, sends username/password or guest login requests, and on success writes the
 * session to AppConfig.configStore, an account file and AccountSaver before handing userId and
 * auth to DDGameInstace.mUserCallback. initData picks between the auto-login panel and the
 * account-input panel. Both manual and automatic logins go through requestLogin and then
 * onLoginSuccess, which may insert a bind-tip dialog. The flags autoInsertUser and autoLoginMode
 * are shared by the text watchers, the request callbacks and the delayed auto-login runnable, so
 * they decide whether a saved account is still in use and whether a late response is dropped.
 */
package com.lanverix.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.DDGameInstace;
import com.lanverix.accountlist.AccountSpinnerAdapter;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.config.Const;
import com.lanverix.config.LogUtil;
import com.lanverix.data.AccountInfo;
import com.lanverix.data.AccountSaver;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.utils.DialogUtil;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.RsaUtils;
import com.lanverix.utils.TaskUtil;
import com.lanverix.view.ExpandListView;
import com.lanverix.view.floatview.NoDuplicateClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Start of the current auto-login attempt in milliseconds, used to hold the auto-login panel
     * on screen for at least three seconds.
     */
    private long loginStartTime;
    private RelativeLayout accountLayout;
    private ExpandListView accountListView;
    /**
     * True only while the auto-login panel is active; cleared by showAccountInput and
     * showAccountStop so that pending auto-login responses are discarded.
     */
    private boolean autoLoginMode;
    private AccountSpinnerAdapter accountAdapter;
    /**
     * Saved accounts shown in the drop-down; loaded from AccountSaver only when null or empty, and
     * changed in place when an entry is deleted.
     */
    private ArrayList<AccountInfo> accountList;
    /**
     * Saved account whose stored password will be sent; non-null whenever autoInsertUser is true,
     * because every path that sets the flag first assigns this field.
     */
    private AccountInfo selectedAccount;
    private String packageName;
    /**
     * True while the inputs still hold selectedAccount's name and masked password untouched;
     * submitLogin then sends the stored password instead of the field text.
     */
    private boolean autoInsertUser;

    EditText accountInput;

    ImageView pullUserIcon;

    EditText passwordInput;

    TextView forgetPwdIcon;

    TextView enterGameView;

    LinearLayout registerLayout;

    LinearLayout firstTryLayout;

    private LinearLayout autoLoginLayout;
    private TextView userNameTv;
    private TextView changeAccountTv;
    private ImageView logoImg;
    /**
     * Row of '*' as long as the selected account's pwdLength, shown in the password field; the
     * password watcher compares the field against it to detect edits.
     */
    private String maskedPassword;
    private ProgressDialog progressDialog;
    /**
     * Host activity captured in onAttach; used for fragment navigation and for reporting the
     * account-stop failure.
     */
    private DDGameLoginActivity loginActivity;
    /**
     * Set after a rejected login so that the next touch on the password field empties it once.
     */
    private boolean pwdClearPending;
    private LinearLayout accountStopLayout;
    private TextView errorContentTv;
    private TextView exitTv;
    private TextView connectTv;
    private TextView qqNumTv;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        packageName = getActivity().getPackageName();
        return inflater.inflate(ResourceUtil.getResId(packageName, "layout", "fragment_login"), container, false);
    }

    /**
     * 找到各个控件
     */
    @Override
    protected void initViews() {
        // Views are looked up by name through ResourceUtil.getResId with the host package, so
        // the layout ids must exist in the host app's resources.
        super.initViews();
        accountStopLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "account_stop_layout"));
        errorContentTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "error_content_tv"));
        exitTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "exit"));
        connectTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "connect"));
        qqNumTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "qq_num_tv"));
        // The label and the click handler both use the same number passed to QqUtil.openQqChat.
        qqNumTv.setText("123456789");
        qqNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QqUtil.openQqChat(getActivity(), "123456789");
            }
        });
        accountLayout = (RelativeLayout) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "account_layout"));
        autoLoginLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "auto_login_layout"));
        userNameTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "user_name_tv"));
        changeAccountTv = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "changeAccountTv"));
        accountListView = (ExpandListView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "account_list_spinner"));
        // Removes the dividers between saved-account rows in the drop-down list.
        accountListView.setDividerHeight(0);
        logoImg = (ImageView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "logo_img"));
        accountInput = (EditText) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginUserEt"));
        pullUserIcon = (ImageView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginPullUserIv"));
        pullUserIcon.setOnClickListener(this);
        passwordInput = (EditText) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginPwdEt"));
        forgetPwdIcon = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginFogetPwdIv"));
        forgetPwdIcon.setOnClickListener(this);
        enterGameView = (TextView) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginEnterGameTv"));
        // NoDuplicateClickListener keeps rapid repeated taps from sending several login requests.
        enterGameView.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                submitLogin();
            }
        });
        registerLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginFirstRegisterLl"));
        registerLayout.setOnClickListener(this);
        firstTryLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getResId(packageName, "id", "loginFirstTryTv"));
        firstTryLayout.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                tryGuestLogin();
            }
        });

        // Returning false lets the EditText still handle the touch (focus, cursor) after the
        // drop-down is hidden.
        accountInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                accountListView.setVisibility(View.GONE);
                return false;
            }
        });
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.log("login loginUserEt afterTextChanged1  mAutoInsertUser = " + autoInsertUser);
                // Changing the username away from the selected account drops the selection and
                // empties the password; that setText reaches the password watcher with the flag
                // already false, so it does nothing there.
                if (autoInsertUser && !s.toString().trim().equals(selectedAccount.userName)) {
                    autoInsertUser = false;
                    selectedAccount = null;
                    passwordInput.setText("");
                    LogUtil.log("login loginUserEt afterTextChanged 2 mAutoInsertUser = " + autoInsertUser);
                }
            }
        });
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After a failed login, the first touch removes the rejected (or masked) password
                // so the user starts from an empty field.
                if (pwdClearPending) {
                    pwdClearPending = false;
                    passwordInput.setText("");
                }
                return false;
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.log("login loginUserEt loginPwdEt 1  mAutoInsertUser = " + autoInsertUser);
                if (autoInsertUser) {
                    // If the field still equals maskedPassword (for example "******" for pwdLength
                    // 6), the saved account is kept; any edit makes submitLogin send the typed
                    // text instead.
                    if (!s.toString().trim().equals(maskedPassword)) {
                        autoInsertUser = false;
                        selectedAccount = null;
                    } else {
                        return;
                    }
                }
                LogUtil.log("login loginUserEt loginPwdEt2  mAutoInsertUser = " + autoInsertUser);
            }
        });
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // Reads the isBackToLogin argument; when it is true, auto-login is skipped even if it is
        // enabled.
        super.initData();
        boolean isBackToLogin = false;
        Bundle args = getArguments();
        if (args != null) {
            isBackToLogin = args.getBoolean("isBackToLogin", false);
        }
        LogUtil.log("login onInitViewData  isBackToLogin = " + isBackToLogin);
        // Returning to login, disabled auto-login (state not 1) or an empty stored auth all show
        // the input panel; only state 1 with a non-empty auth starts autoLogin.
        if (isBackToLogin) {
            accountLayout.setVisibility(View.VISIBLE);
            autoLoginLayout.setVisibility(View.GONE);
            loadAccountList();
        } else {
            int autoLoginState = AppConfig.configStore.getAutoLoginState();
            if (autoLoginState == 1) {
                if (TextUtils.isEmpty(AppConfig.configStore.getAuth())) {
                    accountLayout.setVisibility(View.VISIBLE);
                    autoLoginLayout.setVisibility(View.GONE);
                    loadAccountList();
                } else {
                    autoLoginLayout.setVisibility(View.VISIBLE);
                    accountLayout.setVisibility(View.GONE);
                    autoLogin();
                }
            } else {
                accountLayout.setVisibility(View.VISIBLE);
                autoLoginLayout.setVisibility(View.GONE);
                loadAccountList();
            }
        }


    }

    public TranslateAnimation getShowAnimation() {
        // Moves the view from its own position up by 20% of its height over 200 ms; it is attached
        // when the account list is hidden.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2f);
        translateAnimation.setDuration(200);
        // With fill-after off and fill enabled, the view goes back to its laid-out position when
        // the animation ends.
        translateAnimation.setFillAfter(false);
        translateAnimation.setFillEnabled(true);
        return translateAnimation;
    }

    public TranslateAnimation getHideAnimation() {
        // Moves the view from 20% of its height above into place over 200 ms; it is attached when
        // the account list is shown.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);
        translateAnimation.setFillEnabled(true);
        return translateAnimation;
    }

    private void loadAccountList() {
        // A list that is already filled is kept, so deletions made in this fragment persist when
        // the method runs again after switching away from auto-login.
        if (accountList == null || accountList.size() == 0) {
            accountList = (ArrayList<AccountInfo>) new AccountSaver(getActivity()).loadAccounts();
        }
        // A new adapter is built on every call and its listener is attached below before it is set
        // on the list view.
        accountAdapter = new AccountSpinnerAdapter(getActivity(), accountList);
        if (accountAdapter.getCount() == 0) {
            pullUserIcon.setVisibility(View.GONE);
        } else {
            // The flag is lowered around both setText calls so the text watchers do not treat this
            // programmatic fill as a user edit, then raised to mark the saved account as active.
            autoInsertUser = false;
            selectedAccount = accountList.get(0);
            String temp = "";
            // Builds maskedPassword from pwdLength; for pwdLength 4 the field shows "****" and no
            // real password is placed in the view.
            for (int i = 0; i < selectedAccount.pwdLength; i++) {
                temp += "*";
            }
            maskedPassword = temp;
            accountInput.setText(selectedAccount.userName);
            passwordInput.setText(temp);
            autoInsertUser = true;
        }
        LogUtil.log("login onInitViewData loadAccountList  mAutoInsertUser = " + autoInsertUser);
        // The selection and delete callbacks update the same fields that submitLogin and the text
        // watchers read.
        accountAdapter.setListener(new AccountSpinnerAdapter.ItemActionListener() {
            @Override
            public void onItemSelected(int position) {
                // Same fill sequence as the first-account prefill: the flag stays false during
                // setText, and the list is hidden once a row is chosen.
                autoInsertUser = false;
                selectedAccount = accountList.get(position);
                String temp = "";
                for (int i = 0; i < selectedAccount.pwdLength; i++) {
                    temp += "*";
                }
                maskedPassword = temp;
                accountInput.setText(selectedAccount.userName);
                passwordInput.setText(temp);
                accountListView.setVisibility(View.GONE);
                accountListView.setAnimation(getShowAnimation());
                autoInsertUser = true;
            }

            @Override
            public void onItemDelete(final int position) {
                // Deletion waits for confirmation; touching outside the dialog does not dismiss
                // it.
                final DialogUtil.ConfirmDialog dialog = DialogUtil.createDeleteAccountDialog(getActivity());
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The entry is removed from the in-memory list, from AccountSaver and from
                        // its account file; a file failure is only printed and does not stop the
                        // list update.
                        AccountInfo info = accountList.remove(position);
                        new AccountSaver(getActivity()).deleteAccount(info.userName);
                        try {
                            removeAccountFile(info.userName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        accountAdapter.notifyDataSetChanged();
                        // After the deletion the first remaining account is always selected and
                        // filled, whichever row was removed; an empty list hides the drop-down and
                        // clears both inputs.
                        if (accountList.size() == 0) {
                            accountListView.setVisibility(View.GONE);
                            accountListView.setAnimation(getShowAnimation());
                        }
                        if (accountAdapter.getCount() == 0) {
                            pullUserIcon.setVisibility(View.GONE);
                            accountInput.setText("");
                            passwordInput.setText("");
                        } else {
                            autoInsertUser = false;
                            selectedAccount = accountList.get(0);
                            String temp = "";
                            for (int i = 0; i < selectedAccount.pwdLength; i++) {
                                temp += "*";
                            }
                            maskedPassword = temp;
                            accountInput.setText(selectedAccount.userName);
                            passwordInput.setText(temp);
                            autoInsertUser = true;
                        }
                    }
                });
                dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        accountListView.setAdapter(accountAdapter);
    }

    private void autoLogin() {
        // Records auto-login mode and the start time that requestLogin uses for the three-second
        // minimum.
        autoLoginMode = true;
        loginStartTime = System.currentTimeMillis();
        userNameTv.setText(Html.fromHtml("欢迎您:<font color=\"#f5b230\">" + AppConfig.configStore.getUserName() + "</font>"));
        // Switching account clears the stored auth and leaves auto-login mode, so the in-flight
        // request's result is ignored both in requestLogin and in onLoginSuccess.
        changeAccountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountInput();
                loadAccountList();
            }
        });
        // Sends the stored password unchanged (encryptPassword false) without a progress dialog,
        // with checkMode on so the response is dropped if the user switched account meanwhile.
        requestLogin(AppConfig.configStore.getUserName(), AppConfig.configStore.getPassword(), AppConfig.configStore.getPwdLength(), false, false, true);
    }

    private void showAccountInput() {
        // Emptying the stored auth is what makes onLoginSuccess abandon a pending auto-login; it
        // also stops initData from choosing auto-login on the next start.
        AppConfig.configStore.setAuth("");
        autoLoginMode = false;
        accountLayout.setVisibility(View.VISIBLE);
        autoLoginLayout.setVisibility(View.GONE);
    }

    private void tryGuestLogin() {
        // The indeterminate dialog can be cancelled with Back but not by touching outside it.
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(HttpJSONData data) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (data.getStatus() == 200) {
                    // A 200 status carries the new guest account's Auth, UserId, UserName and
                    // plain Pwd in the result object.
                    String auth = data.getResult().optString("Auth");
                    String userId = data.getResult().optString("UserId");
                    String tempUsername = data.getResult().optString("UserName");
                    String tempPassword = data.getResult().optString("Pwd");
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.userId = userId;
                    accountInfo.auth = auth;
                    accountInfo.userName = tempUsername;
                    // Stored in the same form as other saved passwords, RsaUtils.encrypt("0|" +
                    // pwd), and pwdLength comes from the plain text, so a 6-character Pwd later
                    // shows "******".
                    accountInfo.password = RsaUtils.encrypt("0|" + tempPassword);
                    accountInfo.pwdLength = tempPassword.length();
                    // Marked as bound, so onLoginSuccess never shows the bind-tip dialog for a
                    // guest login.
                    accountInfo.mobileBinded = 1;
                    onLoginSuccess(accountInfo);
                } else {
                    Toast.makeText(getActivity(), data.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData data) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), data.getErrormsg(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setLoading(false);
        HashMap param = new HashMap();
        // The guest request sends only device and app identifiers from configStore, with no
        // username or password.
        param.put("deviceimei", AppConfig.configStore.getDeviceImei());
        param.put("hasapp", AppConfig.configStore.getHasApp());
        param.put("appparam", AppConfig.configStore.getAppParam());
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getGuestLoginUrl(getActivity()), param);
    }

    private void showAccountStop() {
        // Leaving auto-login mode here makes any later auto-login callbacks return early; every
        // login panel and the logo are replaced by the account-stop notice.
        autoLoginMode = false;
        logoImg.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        autoLoginLayout.setVisibility(View.GONE);
        accountStopLayout.setVisibility(View.VISIBLE);
        String errorContent = "尊敬的玩家:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;由于您的帐号存在异常，现已被封停!如有任何疑问请联系客服QQ: <font color=\"#0093E3\">123456789</font>";
        errorContentTv.setText(Html.fromHtml(errorContent));
        connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QqUtil.openQqChat(getActivity(), "123456789");
            }
        });
        // Exit reports ACCOUNT_STOP to the host activity; nothing is reported if onAttach has not
        // set loginActivity.
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginActivity != null) {
                    loginActivity.reportFailure(Const.ERROR_CODE.ACCOUNT_STOP.value);
                }
            }
        });
    }

    /**
     * showDialog dismisses progressDialog when the response arrives, encryptPassword says the
     * password is plain text that must be encrypted before sending and storing, and checkMode
     * drops the response once auto-login mode has ended.
     */
    private void requestLogin(final String mobile, final String password, final int pwdLength, final boolean showDialog, final boolean encryptPassword, final boolean checkMode) {
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData data) {
                if (getActivity() == null) return;
                // progressDialog is created by submitLogin, so only calls with showDialog true
                // dismiss it.
                if (showDialog) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // With checkMode, a response that arrives after the user switched account or after
                // an account stop is ignored completely.
                if (checkMode) {
                    if (!autoLoginMode) {
                        return;
                    }
                }
                if (data.getStatus() == 200) {
                    final String auth = data.getResult().optString("Auth");
                    final String userId = data.getResult().optString("UserId");
                    int mobileBinded = data.getResult().optInt("MobileBinded");
                    final AccountInfo accountInfo = new AccountInfo();
                    accountInfo.userId = userId;
                    accountInfo.auth = auth;
                    accountInfo.userName = mobile;
                    accountInfo.password = password;
                    accountInfo.pwdLength = pwdLength;
                    accountInfo.mobileBinded = mobileBinded;
                    // In auto-login mode the password is already in stored form and is saved
                    // unchanged; the panel stays up at least 3000 ms, so a reply after 1200 ms
                    // waits another 1800 ms.
                    if (autoLoginMode) {
                        long current = System.currentTimeMillis();
                        long passedTime = current - loginStartTime;
                        // keep the auto-login screen visible for at least three seconds
                        if (passedTime < 3000) {
                            // The delayed run checks autoLoginMode again because the user may
                            // switch account during the wait; onLoginSuccess also rechecks the
                            // stored auth.
                            autoLoginLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (checkMode) {
                                        if (!autoLoginMode) {
                                            return;
                                        }
                                    }
                                    onLoginSuccess(accountInfo);
                                }
                            }, 3000 - passedTime);
                        } else {
                            onLoginSuccess(accountInfo);
                        }
                    } else {
                        // A typed plain password is stored as RsaUtils.encrypt("0|" + password); a
                        // saved account's password is already in that form and is kept as is.
                        String tempPwd = password;
                        if (encryptPassword) {
                            tempPwd = RsaUtils.encrypt("0|" + password);
                        }
                        accountInfo.password = tempPwd;
                        onLoginSuccess(accountInfo);
                    }
                } else if (data.getStatus() == Const.ERROR_CODE.ACCOUNT_STOP.value) {
                    showAccountStop();
                } else {
                    // Any other status marks the password field to be cleared on the next touch.
                    pwdClearPending = true;
                    // A failed auto-login falls back to the input panel and fills it with the
                    // saved accounts; a failed manual login only shows the server message.
                    if (autoLoginMode) {
                        Toast.makeText(getActivity(), data.getErrormsg(), Toast.LENGTH_SHORT).show();
                        showAccountInput();
                        loadAccountList();
                    } else {
                        Toast.makeText(getActivity(), data.getErrormsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(HttpJSONData data) {
                if (getActivity() == null) return;
                // As for a refused login, without clearing the password field.
                if (showDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (checkMode && !autoLoginMode) {
                    return;
                }
                Toast.makeText(getActivity(), data.getErrormsg(), Toast.LENGTH_SHORT).show();
                if (autoLoginMode) {
                    showAccountInput();
                    loadAccountList();
                }
            }
        });
        request.setLoading(false);
        // Seconds since the epoch go into the encrypted payload, e.g.
        // RsaUtils.encrypt("1700000000|secret") for a typed password; stored passwords are sent as
        // saved.
        long time = System.currentTimeMillis() / 1000;

        HashMap param = new HashMap();
        param.put("mobile", mobile);
        // Sending the stored value directly relies on it already being in the "0|"-prefixed
        // encrypted form written by onLoginSuccess.
        if (encryptPassword) {
            param.put("pwd", RsaUtils.encrypt(time + "|" + password));
        } else {
            param.put("pwd", password);
        }
        param.put("hasapp", AppConfig.configStore.getHasApp());
        param.put("appparam", AppConfig.configStore.getAppParam());
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getLoginUrl(getActivity()), param);
    }

    private void submitLogin() {
        // Both fields are trimmed and must be non-empty; a toast stops the submit before any
        // dialog or request.
        String userName = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(getActivity(), "请输入帐号", Toast.LENGTH_SHORT).show();
            return;
        }
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog is shown before the request and dismissed in requestLogin's callbacks
        // because showDialog is true.
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        // An untouched saved account sends its stored password and pwdLength; otherwise the typed
        // password is sent encrypted, and its length (7 for "secret1") becomes pwdLength.
        if (autoInsertUser) {
            LogUtil.log("login submit  mAutoInsertUser");
            requestLogin(selectedAccount.userName, selectedAccount.password, selectedAccount.pwdLength, true, false, false);
        } else {
            LogUtil.log("login submit no mAutoInsertUser");
            requestLogin(userName, password, password.length(), true, true, false);
        }
    }

    /**
     * Builds accountDir/<userName>.txt and throws IOException when the canonical path leaves the
     * account directory, e.g. a userName of "../x" resolves to the parent, fails the prefix check
     * and is rejected.
     */
    private File getAccountFile(String userName) throws IOException {
        File base = new File(AppConfig.getAccountDir(), "").getCanonicalFile();
        File file = new File(AppConfig.getAccountDir(), userName + ".txt");
        if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid account name: " + userName);
        }
        return file;
    }

    /**
     * Writes "<pwdLen>:<password>" using the platform default charset, e.g. "7:" followed by the
     * stored password; an existing file for the same user is overwritten.
     */
    private void writeAccountFile(String userName, String password, String pwdLen) throws IOException {
        File file = getAccountFile(userName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write((pwdLen + ":" + password).getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * A name rejected by getAccountFile is logged and skipped; otherwise the file is deleted only
     * if it exists as a regular file.
     */
    private void removeAccountFile(String userName) {
        File file;
        try {
            file = getAccountFile(userName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    /**
     * Shows the float view, passes userId and auth to the registered user callback if there is
     * one, then closes the login activity.
     */
    private void notifyLoginSuccess(AccountInfo accountInfo) {
        DDGameInstace.createFloatView();
        if (DDGameInstace.mUserCallback != null) {
            DDGameInstace.mUserCallback.Success(accountInfo.userId, accountInfo.auth);
        }
        getActivity().finish();
    }

    /**
     * Records the account in AccountSaver, the store that loadAccountList reads the drop-down
     * entries from.
     */
    private void saveAccount(String userName, String password, int pwdLen) {
        new AccountSaver(getActivity()).saveAccount(userName, password, pwdLen);
    }

    private void onLoginSuccess(final AccountInfo accountInfo) {
        // An empty stored auth in auto-login mode means the user switched account or the attempt
        // was abandoned, so the result is discarded without saving anything.
        if (autoLoginMode) {
            String token = AppConfig.configStore.getAuth();
            if (TextUtils.isEmpty(token)) {
                return;
            }
        }
        // The config store is updated first, so the next start can auto-login with this user's
        // name, stored password and auth.
        AppConfig.configStore.setAuth(accountInfo.auth);
        AppConfig.configStore.setUserId(accountInfo.userId);
        AppConfig.configStore.setUserName(accountInfo.userName);
        AppConfig.configStore.setPassword(accountInfo.password);
        AppConfig.configStore.setPwdLength(accountInfo.pwdLength);
        AppConfig.configStore.setMobileBinded(accountInfo.mobileBinded);
        // A failure writing the account file is only printed; saving to AccountSaver and finishing
        // the login still go ahead.
        try {
            writeAccountFile(accountInfo.userName, accountInfo.password, accountInfo.pwdLength + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveAccount(accountInfo.userName, accountInfo.password, accountInfo.pwdLength);
        // Only an unbound account (mobileBinded 0) with the bind tip enabled hides the panels and
        // shows the dialog; every other case finishes the login at once and shows the notice.
        if (accountInfo.mobileBinded == 0) {
            boolean hasSelected = AppConfig.configStore.isBindTipEnabled();
            if (hasSelected) {
                autoLoginLayout.setVisibility(View.GONE);
                logoImg.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                showBindTipDialog(accountInfo);
            } else {
                notifyLoginSuccess(accountInfo);
                DDGameInstace.showNotice();
            }
        } else {
            notifyLoginSuccess(accountInfo);
            DDGameInstace.showNotice();
        }
    }

    /**
     * Confirm completes the login, cancel opens the host's phone-binding screen, and the check
     * view and check image both toggle the bind-tip setting that onLoginSuccess reads.
     */
    private void showBindTipDialog(final AccountInfo accountInfo) {
        final DialogUtil.ConfirmDialog dialog = DialogUtil.createBindTipDialog(getActivity());
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                notifyLoginSuccess(accountInfo);
                DDGameInstace.showNotice();
            }
        });
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loginActivity.showBindPhoneFragment();
            }
        });
        // Toggles isBindTipEnabled: enabled becomes disabled with drawable "xz", disabled becomes
        // enabled with "wxz"; the check image below repeats the same logic.
        dialog.getCheckView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasSelected = AppConfig.configStore.isBindTipEnabled();
                int res = 0;
                // 如果未勾选
                if (hasSelected) {
                    AppConfig.configStore.setBindTipEnabled(false);
                    res = ResourceUtil.getResId(packageName, "drawable", "xz");
                    dialog.getCheckImage().setImageResource(res);
                } else {
                    AppConfig.configStore.setBindTipEnabled(true);
                    res = ResourceUtil.getResId(packageName, "drawable", "wxz");
                    dialog.getCheckImage().setImageResource(res);
                }
            }
        });
        dialog.getCheckImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasSelected = AppConfig.configStore.isBindTipEnabled();
                int res = 0;
                // 如果未勾选
                if (hasSelected) {
                    AppConfig.configStore.setBindTipEnabled(false);
                    res = ResourceUtil.getResId(packageName, "drawable", "xz");
                    dialog.getCheckImage().setImageResource(res);
                } else {
                    AppConfig.configStore.setBindTipEnabled(true);
                    res = ResourceUtil.getResId(packageName, "drawable", "wxz");
                    dialog.getCheckImage().setImageResource(res);
                }
            }
        });
        // Returning true consumes every key while the dialog is up; Back closes the whole login
        // activity instead of only the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                }
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than DDGameLoginActivity.
        loginActivity = (DDGameLoginActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click because the layout is looked up through
        // ResourceUtil rather than compile-time R ids.
        int forgetPwdId = ResourceUtil.getResId(packageName, "id", "loginFogetPwdIv");
        int pullDownId = ResourceUtil.getResId(packageName, "id", "loginPullUserIv");
        int registerId = ResourceUtil.getResId(packageName, "id", "loginFirstRegisterLl"); // 注册
        if (v.getId() == forgetPwdId) {
            loginActivity.showFindPwdFragment();
        } else if (v.getId() == pullDownId) {
            // The drop-down toggles only when saved accounts exist, attaching the downward
            // animation when shown and the upward one when hidden.
            if (accountAdapter.getCount() != 0) {
                if (accountListView.getVisibility() == View.VISIBLE) {
                    accountListView.setVisibility(View.GONE);
                    accountListView.setAnimation(getShowAnimation());
                } else {
                    accountListView.setVisibility(View.VISIBLE);
                    accountListView.setAnimation(getHideAnimation());
                }
            }
        } else if (v.getId() == registerId) {
            loginActivity.showRegisterFragment();
        }
    }
}
