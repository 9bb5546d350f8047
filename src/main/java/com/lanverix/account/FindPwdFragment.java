/*
 * Drives password recovery by phone: the user requests a code, then submits the phone, the code
 * and a new password, and a banner appears for accounts that have no bound phone. onAttach stores
 * the host as a DDGameLoginActivity, and both the back-to-login view and a successful reset call
 * its showBackToLogin. A single onClick routes each registered view by resource id to requestCode,
 * resetPassword, the host, the warning banner or QqUtil. On a successful reset the new password is
 * encrypted with RsaUtils.encrypt and stored with its length in AppConfig.configStore. It is then
 * saved for later logins twice: once through AccountSaver and once as a text file in the account
 * directory.
 */
package com.lanverix.account;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.data.AccountSaver;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.RsaUtils;
import com.lanverix.utils.TaskUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Unlike in BindPhoneFragment, every button here, including the code button, goes through this
 * class's onClick.
 */
public class FindPwdFragment extends BaseFragment implements View.OnClickListener {

    EditText phoneEditText;
    EditText codeEditText;
    TextView codeButton;
    EditText newPwdEditText;
    TextView submitButton;
    TextView backLoginButton;
    private String packageName;
    /**
     * Set in onAttach, where the host must be a DDGameLoginActivity or the cast throws.
     */
    private DDGameLoginActivity loginActivity;
    private ProgressDialog progressDialog;
    private LinearLayout warningLayout;
    private TextView contentText;
    private TextView knowButton;
    private TextView qqText;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        packageName = getActivity().getPackageName();
        View view = inflater.inflate(ResourceUtil.getResId(packageName, "layout", "activity_find_pwd"), container, false);
        return view;
    }

    /**
     * Hands the already-encrypted password and the plain password's length to AccountSaver, so the
     * plain password never reaches this method.
     */
    private void saveLoginRecord(String username, String encodePwd, int pwdLen) {
        AccountSaver saver = new AccountSaver(getActivity());
        saver.saveAccount(username, encodePwd, pwdLen);
    }

    /**
     * Writes "<length>:<encrypted password>" to <account dir>/<username>.txt, e.g. "8:" followed
     * by the cipher text for an eight-character password. FileOutputStream replaces any existing
     * file for the same username. The finally block closes the stream even if write or flush
     * throws, and the IOException still reaches the caller.
     */
    private void saveAccount(String username, String password, String pwdLen) throws IOException {
        File file = new File(AppConfig.getAccountDir(), username + ".txt");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            fos.write((pwdLen + ":" + password).getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        int findPwdPhoneId = ResourceUtil.getResId(packageName, "id", "findPwdPhoneEt");
        phoneEditText = (EditText) rootView.findViewById(findPwdPhoneId);

        int findPwdRoundedId = ResourceUtil.getResId(packageName, "id", "findPwdRoundedEt");
        codeEditText = (EditText) rootView.findViewById(findPwdRoundedId);

        int findPwdNewId = ResourceUtil.getResId(packageName, "id", "findPwdNewEt");
        newPwdEditText = (EditText) rootView.findViewById(findPwdNewId);

        int warningId = ResourceUtil.getResId(packageName, "id", "warning_layout");
        warningLayout = (LinearLayout) rootView.findViewById(warningId);

        int contentId = ResourceUtil.getResId(packageName, "id", "content_tv");
        contentText = (TextView) rootView.findViewById(contentId);

        int knowId = ResourceUtil.getResId(packageName, "id", "know_tv");
        knowButton = (TextView) rootView.findViewById(knowId);

        knowButton.setOnClickListener(this);
        contentText.setOnClickListener(this);

        int findPwdRoundedTvId = ResourceUtil.getResId(packageName, "id", "findPwdRoundedTv");
        codeButton = (TextView) rootView.findViewById(findPwdRoundedTvId);

        codeButton.setOnClickListener(this);

        int findPwdDoId = ResourceUtil.getResId(packageName, "id", "findPwdDoTv");
        submitButton = (TextView) rootView.findViewById(findPwdDoId);

        submitButton.setOnClickListener(this);

        int backLoginId = ResourceUtil.getResId(packageName, "id", "back_login_tv");
        backLoginButton = (TextView) rootView.findViewById(backLoginId);

        backLoginButton.setOnClickListener(this);
        int qqNumId = ResourceUtil.getResId(packageName, "id", "qq_num_tv");
        qqText = (TextView) rootView.findViewById(qqNumId);

        qqText.setText("100200300");
        qqText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QqUtil.openQqChat(getActivity(), "100200300");
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (DDGameLoginActivity) activity;
    }

    /**
     * 请求验证码
     */
    private void requestCode() {

        String phone = phoneEditText.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the same dialog pattern as resetPassword: the back key can dismiss it, an outside
        // touch cannot, and each request replaces it.
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);

        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(HttpJSONData bean) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (bean.getStatus() == 200) {
                    codeButton.setClickable(false);
                    Toast.makeText(getActivity(), "验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();

                    int codeBgId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_prompt_style");
                    codeButton.setBackgroundResource(codeBgId);

                    // Counts down 60 seconds in 1-second ticks, e.g. 5,900 ms left shows 重新获取(5),
                    // and onFinish then restores the bg_pwd_org_style background, clickability and
                    // label.
                    new CountDownTimer(60 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (codeButton != null) {
                                codeButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (codeButton != null) {
                                int codeBgId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_org_style");
                                codeButton.setBackgroundResource(codeBgId);

                                codeButton.setClickable(true);
                                codeButton.setText("获取验证码");
                            }

                        }
                    }.start();
                } else {
                    // Statuses 551 and 552 go to DDGameInstace.loginFailed, 208 opens the
                    // unbound-phone banner instead of a toast, and any other status toasts the
                    // server message.
                    if (bean.getStatus() == 551 || bean.getStatus() == 552) {
                        DDGameInstace.loginFailed(bean.getErrormsg());
                    } else if (bean.getStatus() == 208) {
                        showUnboundWarning();
                    } else {
                        Toast.makeText(getActivity(), bean.getErrormsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(HttpJSONData httpJSONData) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), httpJSONData.getErrormsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
        request.setLoading(false);

        HashMap<String, String> params = new HashMap<>();
        // BindPhoneFragment uses the same send-code URL with type 4.
        params.put("type", "2");
        params.put("mobile", phone);

        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getSendCodeUrl(getActivity()), params);

    }

    /**
     * 提示帐号未绑定手机
     */
    private void showUnboundWarning() {
        // Html.fromHtml turns the <br> into a line break and the font tag into a coloured span.
        // The banner stays visible until know_tv hides it in onClick, and tapping the text opens
        // the chat through QqUtil.
        warningLayout.setVisibility(View.VISIBLE);
        String text = "您的帐号未绑定手机，无法找回! <br>请联系客服！客服QQ: <font color=\"#008fe9\">100200300</font>";
        contentText.setText(Html.fromHtml(text));
        knowButton.setOnClickListener(this);
        contentText.setOnClickListener(this);
    }

    /**
     * 重置密码
     */
    private void resetPassword() {

        // Declared final because the success callback reuses phone and pwd to save the account
        // after the request completes.
        final String phone = phoneEditText.getText().toString().trim();

        // The checks run phone, code, then new password, and the first empty one toasts and
        // returns before any dialog or request.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), "帐号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = codeEditText.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // The input is trimmed, so surrounding spaces are not part of the new password and
        // pwd.length() counts only what remains, e.g. " abc123 " counts as six.
        final String pwd = newPwdEditText.getText().toString().trim();

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(getActivity(), "新密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);

        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(HttpJSONData bean) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (bean.getStatus() == 200) {
                    Toast.makeText(getActivity(), "密码修改成功", Toast.LENGTH_SHORT).show();
                    // optString returns an empty string for a missing key, so an absent Auth or
                    // UserId is stored as an empty value rather than throwing.
                    String auth = bean.getResult().optString("Auth");
                    String userId = bean.getResult().optString("UserId");
                    String nick = bean.getResult().optString("UserNick");
                    AppConfig.configStore.setUserId(userId);
                    AppConfig.configStore.setAuth(auth);
                    // The stored copy is encrypted over "0|" plus the password, while the request
                    // below put the current time in seconds in place of 0, so the two cipher texts
                    // differ.
                    String encodePwd = RsaUtils.encrypt("0|" + pwd);
                    AppConfig.configStore.setPassword(encodePwd);
                    AppConfig.configStore.setPwdLength(pwd.length());
                    // Both save paths receive the same encrypted string and length, and an
                    // IOException from the file write is only printed, so the flow still reaches
                    // showBackToLogin.
                    saveLoginRecord(phone, encodePwd, pwd.length());
                    try {
                        saveAccount(phone, encodePwd, pwd.length() + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns to the login screen through the host activity, the same action as
                    // the back-to-login view.
                    loginActivity.showBackToLogin();

                } else {
                    if (bean.getStatus() == 551 || bean.getStatus() == 552) {
                        DDGameInstace.loginFailed(bean.getErrormsg());
                    } else
                        Toast.makeText(getActivity(), bean.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData httpJSONData) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getActivity(), httpJSONData.getErrormsg(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
        request.setLoading(false);

        // Converts milliseconds to whole seconds, e.g. 12,345,678 ms becomes 12,345, which is then
        // prefixed to the password as "<seconds>|<password>" before encryption.
        long timeStamp = System.currentTimeMillis() / 1000L;

        String encodePwd = RsaUtils.encrypt(timeStamp + "|" + pwd);

        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("code", code);
        params.put("pwd", encodePwd);

        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getFindPwdUrl(getActivity()), params);
    }

    /**
     * Ids are resolved by name on each click and compared in a fixed order, and a view that
     * matches none of them is ignored.
     */
    @Override
    public void onClick(View v) {

        int codeBtnId = ResourceUtil.getResId(packageName, "id", "findPwdRoundedTv");
        int pwdSubmitId = ResourceUtil.getResId(packageName, "id", "findPwdDoTv");
        int backLoginId = ResourceUtil.getResId(packageName, "id", "back_login_tv");
        int knowId = ResourceUtil.getResId(packageName, "id", "know_tv");
        int contentId = ResourceUtil.getResId(packageName, "id", "content_tv");
        // codeBtnId routes to requestCode, pwdSubmitId to resetPassword and backLoginId to the
        // host, while knowId hides the banner and contentId opens the chat.
        if (v.getId() == codeBtnId)
            requestCode();
        else if (v.getId() == pwdSubmitId)
            resetPassword();
        else if (v.getId() == backLoginId)
            loginActivity.showBackToLogin();
        else if (v.getId() == knowId)
            warningLayout.setVisibility(View.GONE);
        else if (v.getId() == contentId)
            QqUtil.openQqChat(getActivity(), "100200300");
    }
}
