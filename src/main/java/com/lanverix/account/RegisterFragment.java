/*
 * Runs the registration screen of the login activity. The user picks phone registration (number
 * plus SMS code) or account registration (name plus password), or taps quick register to get an
 * account made by the server. Each path checks its input, shows a modal progress dialog and posts
 * a form through TaskUtil.execute. Its HttpCallback dismisses the dialog in onSuccess and, on
 * status 200, passes the credentials to finishRegister or finishRegisterWithPassword. Those store
 * the session in AppConfig.ConfigStore and AccountSaver, tell DDGameInstace.mUserCallback, and
 * finish the host activity. registerType picks the form updateTabs shows and the branch
 * submitRegister runs.
 */
package com.lanverix.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.DDGameInstace;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.activity.WebViewActivity;
import com.lanverix.data.AccountInfo;
import com.lanverix.data.AccountSaver;
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.http.HttpRequest.HttpCallback;
import com.lanverix.utils.DeviceUtil;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.RsaUtils;
import com.lanverix.utils.TaskUtil;
import com.lanverix.utils.TaskUtil.Type;
import com.lanverix.view.floatview.NoDuplicateClickListener;

import java.util.HashMap;

/**
 * 注册界面
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Views found by resource name in initViews; they stay null until initViews has run, so no
     * handler may touch them earlier.
     */
    TextView phoneTab;
    TextView accountTab;
    EditText phoneEdit;
    EditText accountEdit;
    EditText codeEdit;
    EditText passwordEdit;
    TextView sendCodeView;
    TextView registerButton;
    LinearLayout backLoginLayout;
    LinearLayout phoneLayout;
    LinearLayout accountLayout;
    LinearLayout firstTryLayout;
    View phoneLine;
    View accountLine;

    /**
     * Also sent as the "type" form field in submitRegister; any value other than 1 or 2 makes
     * updateTabs and submitRegister do nothing.
     */
    int registerType = 1; // 1 手机号注册 2 帐号注册

    /**
     * Shared by all three requests: each new request replaces the reference, and each onSuccess
     * dismisses whichever dialog the field holds when the response arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Set in createContentView and read by every ResourceUtil lookup, including the countdown
     * timer callbacks in sendCode.
     */
    String packageName;

    /**
     * Set in onAttach by casting the host activity, so this fragment can only attach to a
     * DDGameLoginActivity; it is used only for the back-to-login click.
     */
    private DDGameLoginActivity loginActivity;
    private TextView warningView;
    private TextView qqNumView;

    /**
     * Completion path for quick registration: the caller has already RSA-encrypted info.password,
     * so it is stored as given, unlike in finishRegisterWithPassword.
     */
    private void finishRegister(AccountInfo info) {
        DDGameInstace.createFloatView();
        DDGameInstace.showNotice();
        AppConfig.configStore.setAuth(info.auth);
        AppConfig.configStore.setUserId(info.userId);
        AppConfig.configStore.setUserName(info.userName);
        AppConfig.configStore.setPassword(info.password);
        AppConfig.configStore.setPwdLength(info.pwdLength);
        // Keeps the account in AccountSaver as well as in the current ConfigStore session, under
        // the same encrypted password.
        saveAccount(info.userName, info.password, info.pwdLength);

        // The game's callback is optional; when it is null, registration still completes and the
        // activity still closes.
        if (DDGameInstace.mUserCallback != null) {
            DDGameInstace.mUserCallback.Success(info.userId, info.auth);
        }
        // Finishing the host activity ends the whole login flow, so this must run after the
        // session and the callback are handled.
        getActivity().finish();
    }

    /**
     * Builds a new AccountSaver on the current activity for each save; nothing is kept between
     * calls.
     */
    private void saveAccount(String userName, String password, int passwordLength) {
        AccountSaver saver = new AccountSaver(getActivity());
        saver.saveAccount(userName, password, passwordLength);
    }

    /**
     * Completion path for phone and account registration: it takes the plain password and encrypts
     * it here. For example, pwd "abc123" is stored as RsaUtils.encrypt("0|abc123") with length 6.
     */
    private void finishRegisterWithPassword(String auth, String userId, String account, String pwd) {
        DDGameInstace.createFloatView();
        DDGameInstace.showNotice();
        AppConfig.configStore.setAuth(auth);
        AppConfig.configStore.setUserId(userId);

        // Uses the same "0|" prefix as quickRegister; the request password in submitRegister uses
        // a timestamp prefix instead.
        String encypted = RsaUtils.encrypt("0" + "|" + pwd);
        AppConfig.configStore.setUserName(account);
        AppConfig.configStore.setPassword(encypted);
        AppConfig.configStore.setPwdLength(pwd.length());
        saveAccount(account, encypted, pwd.length());

        if (DDGameInstace.mUserCallback != null) {
            DDGameInstace.mUserCallback.Success(userId, auth);
        }
        getActivity().finish();
    }

    /**
     * Called on every tab switch. Each call sets the agreement text and its click listener again,
     * then shows the selected tab's form in orange text and greys out the other tab.
     */
    private void updateTabs() {
        warningView.setText(Html.fromHtml("点击\"立即注册\"即表示同意<font color=\"#0099CC\">《用户服务协议》</font>"));
        warningView.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                // Opens WebViewActivity with the agreement URL passed as the "url" string extra.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", AppConfig.getAgreementUrl());
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        // With phone selected, the phone form shows, and the underline that is visible is the one
        // under the account tab; account mode reverses both.
        if (registerType == 1) {
            accountLayout.setVisibility(View.GONE);
            accountLine.setVisibility(View.VISIBLE);
            phoneLine.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneTab.setTextColor(Color.rgb(255, 102, 0));
            accountTab.setTextColor(Color.rgb(153, 153, 153));
        } else if (registerType == 2) {
            accountLayout.setVisibility(View.VISIBLE);
            accountLine.setVisibility(View.GONE);
            phoneLine.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            accountTab.setTextColor(Color.rgb(255, 102, 0));
            phoneTab.setTextColor(Color.rgb(153, 153, 153));
        }
    }

    /**
     * Reads and trims the fields of the active form. On the first empty or invalid one it shows a
     * toast and returns before any dialog or request is made.
     */
    private void submitRegister() {
        if (registerType == 1) {
            String registerPhone = phoneEdit.getText().toString().trim();
            // Only emptiness is checked here; the number's format is left to the server.
            if (TextUtils.isEmpty(registerPhone)) {
                Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String registerCode = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(registerCode)) {
                Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Copied to a final local so the anonymous callback can use it as the user name after
            // the response.
            final String phone = registerPhone;
            // Indeterminate and cancelable, so the back key can close it, while the next line
            // stops a touch outside from closing it.
            progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
            progressDialog.setCanceledOnTouchOutside(false);
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(HttpJSONData result) {
                    if (getActivity() == null) return;
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(HttpJSONData result) {
                    if (getActivity() == null) return;
                    // Dismisses the dialog first, whatever the status, so success and error both
                    // close it.
                    progressDialog.dismiss();
                    if (result.getStatus() == 200) {

                        Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT).show();

                        final String auth = result.getResult().optString("Auth");
                        final String userId = result.getResult().optString("UserId");
                        // In phone registration the password comes back from the server as Pwd,
                        // and the phone number becomes the stored user name.
                        final String pwd = result.getResult().optString("Pwd");
                        finishRegisterWithPassword(auth, userId, phone, pwd);
                    } else {
                        Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgress(int progress) {

                }
            };

            HttpRequest request = new HttpRequest().setCallback(callback);
            request.setCacheable(false);

            HashMap<String, String> params = new HashMap<String, String>();

            // Sends type "1", the number and the SMS code, plus device and app fields; the account
            // branch posts the same field names to the same URL.
            params.put("type", registerType + "");
            params.put("mobile", registerPhone);
            params.put("code", registerCode);
            // Reads the IMEI from DeviceUtil here, whereas quickRegister takes it from
            // ConfigStore.getDeviceImei.
            params.put("deviceimei", DeviceUtil.getDeviceImei(getActivity()));
            params.put("hasapp", AppConfig.configStore.getHasApp());
            params.put("appparam", AppConfig.configStore.getAppParam());

            TaskUtil.execute(Type.commit, request, ApiUrls.getRegisterUrl(getActivity()), params);
        } else if (registerType == 2) {
            // Account registration: the name and password are both checked before the request, and
            // the password is also checked for length.
            String registerAccount = accountEdit.getText().toString().trim();
            if (TextUtils.isEmpty(registerAccount)) {
                Toast.makeText(getActivity(), "帐号不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String registerPassword = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(registerPassword)) {
                Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // Length is checked after trimming and the limits are inclusive: "abcde" (5) is
            // rejected, "abcdef" (6) passes, and 21 characters are rejected.
            if (registerPassword.length() < 6 || registerPassword.length() > 20) {
                Toast.makeText(getActivity(), "密码长度应为6-20位", Toast.LENGTH_SHORT).show();
                return;
            }
            // Final copies so the callback can store the name and typed password, since the server
            // does not return a password here.
            final String account = registerAccount;
            final String password = registerPassword;
            progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
            progressDialog.setCanceledOnTouchOutside(false);
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(HttpJSONData result) {
                    if (getActivity() == null) return;
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(HttpJSONData result) {
                    if (getActivity() == null) return;
                    progressDialog.dismiss();
                    if (result.getStatus() == 200) {

                        Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT).show();

                        final String auth = result.getResult().optString("Auth");
                        final String userId = result.getResult().optString("UserId");
                        result.getResult().optString("UserNick");
                        // Stores the password the user typed, not a server value, under the
                        // account name they entered.
                        finishRegisterWithPassword(auth, userId, account, password);
                    } else {
                        Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgress(int progress) {

                }
            };

            HttpRequest request = new HttpRequest().setCallback(callback);
            request.setCacheable(false);

            // Seconds since the epoch, joined to the password before encryption.
            long timestamp = System.currentTimeMillis() / 1000;

            // For example, timestamp 1000 and password "secret1" give "1000|secret1", which is
            // RSA-encrypted and sent in place of a code.
            String pwd = timestamp + "|" + registerPassword;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", registerType + "");
            // The account name goes in the "mobile" field and the encrypted password in "code", so
            // the server tells the two branches apart only by "type".
            params.put("mobile", registerAccount);
            String encryptedPwd = RsaUtils.encrypt(pwd);
            params.put("code", encryptedPwd);
            params.put("deviceimei", DeviceUtil.getDeviceImei(getActivity()));
            params.put("hasapp", AppConfig.configStore.getHasApp());
            params.put("appparam", AppConfig.configStore.getAppParam());

            TaskUtil.execute(Type.commit, request, ApiUrls.getRegisterUrl(getActivity()), params);
        }
    }

    /**
     * Asks for an SMS code for the number in the phone field; the only check is that it is not
     * empty.
     */
    private void sendCode() {
        String registerPhone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(registerPhone)) {
            Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(HttpJSONData result) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(HttpJSONData result) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (result.getStatus() == 200) {
                    // Blocks further taps until the countdown's onFinish makes the view clickable
                    // again.
                    sendCodeView.setClickable(false);
                    Toast.makeText(getActivity(), "验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
                    int resId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_prompt_style");
                    sendCodeView.setBackgroundResource(resId);
                    // Runs for 60 seconds and ticks every second; each tick writes the remaining
                    // whole seconds into the label, and onFinish restores the original background
                    // and text.
                    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // The timer holds no link to the fragment's lifetime, so both
                            // callbacks test the field before using it.
                            if (sendCodeView != null) {
                                sendCodeView.setText("重新获取(" + millisUntilFinished / 1000 + ")");
                            }
                        }

                        public void onFinish() {
                            if (sendCodeView != null) {
                                sendCodeView.setClickable(true);
                                int resId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_org_style");
                                sendCodeView.setBackgroundResource(resId);
                                sendCodeView.setText("获取验证码");
                            }
                        }
                    };
                    countDownTimer.start();
                } else if (result.getStatus() == 551 || result.getStatus() == 552) {
                    DDGameInstace.loginFailed(result.getErrormsg());
                } else {
                    Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        };

        HttpRequest request = new HttpRequest().setCallback(callback);
        request.setCacheable(false);

        HashMap<String, String> params = new HashMap<String, String>();
        // The type is fixed at "1" whatever registerType holds, because a code is only requested
        // from the phone form.
        params.put("type", 1 + "");
        params.put("mobile", registerPhone);
        TaskUtil.execute(Type.commit, request, ApiUrls.getSendCodeUrl(getActivity()), params);
    }

    /**
     * Registers without user input, sending only stored device and app values, and takes the whole
     * account from the response.
     */
    private void quickRegister() {
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(HttpJSONData result) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(HttpJSONData result) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (result.getStatus() == 200) {
                    final String auth = result.getResult().optString("Auth");
                    final String userId = result.getResult().optString("UserId");
                    // The server's UserName becomes the account name, and Pwd is encrypted with
                    // the same "0|" prefix used by finishRegisterWithPassword.
                    final String userName = result.getResult().optString("UserName");
                    final String pwd = result.getResult().optString("Pwd");

                    AccountInfo info = new AccountInfo();
                    info.userId = userId;
                    info.auth = auth;
                    info.userName = userName;
                    info.password = RsaUtils.encrypt("0" + "|" + pwd);
                    // The length of the plain password, kept beside the encrypted value because
                    // the encrypted form does not show it.
                    info.pwdLength = pwd.length();
                    info.type = 0;

                    finishRegister(info);
                } else {
                    Toast.makeText(getActivity(), result.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        };

        HttpRequest request = new HttpRequest().setCallback(callback);
        request.setCacheable(false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("deviceimei", AppConfig.configStore.getDeviceImei());
        params.put("hasapp", AppConfig.configStore.getHasApp());
        params.put("appparam", AppConfig.configStore.getAppParam());

        TaskUtil.execute(Type.commit, request, ApiUrls.getQuickRegisterUrl(getActivity()), params);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // packageName must be set before the layout lookup, and it stays set for initViews and
        // onClick, which run later.
        packageName = this.getActivity().getPackageName();
        View root = inflater.inflate(ResourceUtil.getResId(packageName, "layout", "activity_register"), container, false);
        return root;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Each view is found by looking up its resource name in the host package, not through
        // generated R constants.
        int registerPhoneTv = ResourceUtil.getResId(packageName, "id", "registerPhoneTv");
        phoneTab = (TextView) rootView.findViewById(registerPhoneTv);

        int registerAccountTv = ResourceUtil.getResId(packageName, "id", "registerAccountTv");
        accountTab = (TextView) rootView.findViewById(registerAccountTv);

        // The tabs and the back row share this fragment's onClick, while the actions that start
        // requests use NoDuplicateClickListener to drop repeated taps.
        phoneTab.setOnClickListener(this);
        accountTab.setOnClickListener(this);

        int warningId = ResourceUtil.getResId(packageName, "id", "register_warning");
        warningView = (TextView) rootView.findViewById(warningId);

        int registerPhoneEt = ResourceUtil.getResId(packageName, "id", "registerPhoneEt");
        phoneEdit = (EditText) rootView.findViewById(registerPhoneEt);

        int registerCodeEt = ResourceUtil.getResId(packageName, "id", "registerRoundedEt");
        codeEdit = (EditText) rootView.findViewById(registerCodeEt);

        int registerRoundedTv = ResourceUtil.getResId(packageName, "id", "registerRoundedTv");
        sendCodeView = (TextView) rootView.findViewById(registerRoundedTv);
        sendCodeView.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                sendCode();
            }
        });

        int registerAccountEt = ResourceUtil.getResId(packageName, "id", "registerAccountEt");
        accountEdit = (EditText) rootView.findViewById(registerAccountEt);

        int registerPasswordEt = ResourceUtil.getResId(packageName, "id", "registerPasswordEt");
        passwordEdit = (EditText) rootView.findViewById(registerPasswordEt);

        int registerDoTv = ResourceUtil.getResId(packageName, "id", "registerDoTv");
        registerButton = (TextView) rootView.findViewById(registerDoTv);
        registerButton.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                submitRegister();
            }
        });

        int registerBackLoginLl = ResourceUtil.getResId(packageName, "id", "registerBackLoginLl");
        backLoginLayout = (LinearLayout) rootView.findViewById(registerBackLoginLl);
        backLoginLayout.setOnClickListener(this);

        int registerFirstTryTv = ResourceUtil.getResId(packageName, "id", "registerFirstTryTv");
        firstTryLayout = (LinearLayout) rootView.findViewById(registerFirstTryTv);
        firstTryLayout.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                quickRegister();
            }
        });

        int registerPhoneLl = ResourceUtil.getResId(packageName, "id", "registerPhoneLl");
        phoneLayout = (LinearLayout) rootView.findViewById(registerPhoneLl);

        int registerAccountLl = ResourceUtil.getResId(packageName, "id", "registerAccountLl");
        accountLayout = (LinearLayout) rootView.findViewById(registerAccountLl);

        int registerPhoneBottomLineV = ResourceUtil.getResId(packageName, "id", "registerPhoneBottomLineV");
        phoneLine = rootView.findViewById(registerPhoneBottomLineV);

        int registerAccountBottomLineV = ResourceUtil.getResId(packageName, "id", "registerAccountBottomLineV");
        accountLine = rootView.findViewById(registerAccountBottomLineV);

        // QQ
        int qqNumId = ResourceUtil.getResId(packageName, "id", "qq_num_tv");
        qqNumView = (TextView) rootView.findViewById(qqNumId);
        // The same number is shown and, on tap, copied with QqUtil.copyText.
        qqNumView.setText("123456789");
        qqNumView.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                QqUtil.copyText(getActivity(), "123456789");
            }
        });

        // Runs last, because updateTabs uses views that all have to be assigned first.
        updateTabs();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is not a DDGameLoginActivity.
        loginActivity = (DDGameLoginActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Looks up the ids again on each click, because they come from ResourceUtil by name, and
        // compares them with the clicked view's id.
        int registerPhoneTv = ResourceUtil.getResId(packageName, "id", "registerPhoneTv");
        int registerAccountTv = ResourceUtil.getResId(packageName, "id", "registerAccountTv");
        int registerBackLoginLl = ResourceUtil.getResId(packageName, "id", "registerBackLoginLl");

        if (v.getId() == registerPhoneTv) {
            registerType = 1;
            updateTabs();
        } else if (v.getId() == registerAccountTv) {
            registerType = 2;
            updateTabs();
        } else if (v.getId() == registerBackLoginLl) {
            // Hands navigation back to the host activity; this fragment does not replace itself.
            loginActivity.showBackToLogin();
        }
    }
}
