/*
 * Shows a phone-binding screen that requests a code for a phone number and then submits the phone
 * and code to bind them to the signed-in account. createContentView inflates the layout by name
 * through ResourceUtil and records packageName, which initViews and the click handlers reuse for
 * every id and drawable lookup. requestCode posts to the send-code URL and, on status 200, locks
 * the code button for a 60-second countdown, while bindPhone posts the phone and code to the bind
 * URL. A successful bind, or a tap on the first-try view, creates the float view, shows the
 * notice, reports the stored user id and auth to DDGameInstace.mUserCallback and finishes the host
 * activity.
 */
package com.lanverix.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.DDGameInstace;
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.TaskUtil;
import com.lanverix.view.floatview.NoDuplicateClickListener;

import java.util.HashMap;

/**
 * Clicks on the bind button and the first-try view arrive through onClick, while the code button
 * uses its own NoDuplicateClickListener.
 */
public class BindPhoneFragment extends BaseFragment implements View.OnClickListener {

    EditText phoneEditText;
    EditText codeEditText;
    TextView codeButton;
    TextView bindButton;
    LinearLayout firstTryLayout;
    private ProgressDialog progressDialog;
    private String packageName;
    private TextView qqText;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // packageName is assigned only here, yet initViews, the countdown and onClick all pass it
        // to ResourceUtil.getResId, so every resource is resolved against the host app's package.
        packageName = getActivity().getPackageName();
        View view = inflater.inflate(ResourceUtil.getResId(packageName, "layout", "bind_phone"), container, false);
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        int bindPhoneId = ResourceUtil.getResId(packageName, "id", "bindPhoneEt");
        phoneEditText = (EditText) rootView.findViewById(bindPhoneId);

        int bindPhoneCodeId = ResourceUtil.getResId(packageName, "id", "bindPhoneCodeEt");
        codeEditText = (EditText) rootView.findViewById(bindPhoneCodeId);

        int bindPhoneCodeTvId = ResourceUtil.getResId(packageName, "id", "bindPhoneGetRoundedTv");
        codeButton = (TextView) rootView.findViewById(bindPhoneCodeTvId);

        // requestCode is reached only through onNoDuplicateClick, not through this fragment's
        // onClick.
        codeButton.setOnClickListener(new NoDuplicateClickListener() {
            @Override
            public void onNoDuplicateClick(View v) {
                requestCode();
            }
        });

        int bindPhoneBindId = ResourceUtil.getResId(packageName, "id", "bindPhoneDoTv");
        bindButton = (TextView) rootView.findViewById(bindPhoneBindId);

        bindButton.setOnClickListener(this);

        int bindPhoneFirstId = ResourceUtil.getResId(packageName, "id", "bindPhoneFirstTryTv");
        firstTryLayout = (LinearLayout) rootView.findViewById(bindPhoneFirstId);

        firstTryLayout.setOnClickListener(this);
        int qqNumId = ResourceUtil.getResId(packageName, "id", "qq_num_tv");
        qqText = (TextView) rootView.findViewById(qqNumId);
        // The same literal is displayed here and passed to QqUtil.openQqChat, so changing one
        // means changing both.
        qqText.setText("100200300");
        qqText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QqUtil.openQqChat(getActivity(), "100200300");
            }
        });
    }

    /**
     * 请求验证码
     */
    private void requestCode() {

        // The input is trimmed, so an empty or whitespace-only number stops at the toast below,
        // with no dialog and no request.
        String phone = phoneEditText.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is indeterminate and cancelable, so the back key can close it, but the next
        // line stops touches outside it from doing so. The field is overwritten on each request,
        // so the callbacks dismiss whichever dialog was shown last.
        progressDialog = ProgressDialog.show(getActivity(), "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);

        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(HttpJSONData bean) {
                // The response can arrive after the fragment has left its activity, and returning
                // here avoids toasting or touching views with a null context.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                if (bean.getStatus() == 200) {
                    // The button stays disabled until the timer's onFinish re-enables it, which
                    // blocks a second request during the countdown.
                    codeButton.setClickable(false);
                    Toast.makeText(getActivity(), "验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();

                    int codeBgId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_prompt_style");
                    codeButton.setBackgroundResource(codeBgId);

                    // The timer runs 60,000 ms in 1,000 ms ticks, and onTick shows whole seconds
                    // by integer division, e.g. 42,700 ms remaining gives 重新获取(42).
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
                                // Restores the original drawable, clickability and label, undoing
                                // the three changes made when the code was sent.
                                int codeBgId = ResourceUtil.getResId(packageName, "drawable", "bg_pwd_org_style");
                                codeButton.setBackgroundResource(codeBgId);
                                codeButton.setClickable(true);
                                codeButton.setText("获取验证码");
                            }
                        }
                    }.start();
                } else {
                    // Statuses 551 and 552 go to DDGameInstace.loginFailed with the server message
                    // instead of a toast, and any other non-200 status is only toasted.
                    if (bean.getStatus() == 551 || bean.getStatus() == 552) {
                        DDGameInstace.loginFailed(bean.getErrormsg());
                    }else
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

        HashMap<String, String> params = new HashMap<>();
        // FindPwdFragment calls the same send-code URL with type 2, while this screen sends 4.
        params.put("type", "4");
        params.put("mobile", phone);

        // Submitted through TaskUtil with the commit type, and the outcome comes back through the
        // callback above.
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getSendCodeUrl(getActivity()), params);

    }

    /**
     * 绑定手机号码
     */
    private void bindPhone() {

        String phone = phoneEditText.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both fields are checked before any dialog is shown, phone first, so an empty phone
        // reports that error even when the code is also empty.
        String code = codeEditText.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(getActivity(), "绑定手机号码成功", Toast.LENGTH_SHORT).show();
                    // The bound flag is set to 1 only on status 200, and every other status from
                    // this request writes 0.
                    AppConfig.configStore.setMobileBinded(1);
                    DDGameInstace.createFloatView();
                    DDGameInstace.showNotice();
                    // The callback is optional, and when present it receives the user id and auth
                    // already held in AppConfig.configStore, not values read from this response.
                    if (DDGameInstace.mUserCallback != null)
                        DDGameInstace.mUserCallback.Success(AppConfig.configStore.getUserId(), AppConfig.configStore.getAuth());
                    // Finishing the host activity ends the flow, and the same sequence runs for
                    // the first-try view in onClick.
                    getActivity().finish();
                } else {
                    if (bean.getStatus() == 551 || bean.getStatus() == 552) {
                        DDGameInstace.loginFailed(bean.getErrormsg());
                        AppConfig.configStore.setMobileBinded(0);
                    }else{
                        AppConfig.configStore.setMobileBinded(0);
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
        params.put("mobile", phone);
        params.put("code", code);

        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getBindPhoneUrl(getActivity()), params);

    }

    /**
     * Dispatches by comparing the clicked view's id with ids resolved by name at click time, so a
     * view registered with this listener but not matched here does nothing.
     */
    @Override
    public void onClick(View v) {

        int codeBtnId = ResourceUtil.getResId(packageName, "id", "bindPhoneGetRoundedTv");
        int bindPhoneDoId = ResourceUtil.getResId(packageName, "id", "bindPhoneDoTv");
        int bindPhoneFirstId = ResourceUtil.getResId(packageName, "id", "bindPhoneFirstTryTv");
        if (v.getId() == bindPhoneDoId)
            bindPhone();
        else if (v.getId() == bindPhoneFirstId) {
            // Completes the same way as a successful bind, except that the mobile-bound flag in
            // AppConfig.configStore is left unchanged.
            DDGameInstace.createFloatView();
            DDGameInstace.showNotice();
            if (DDGameInstace.mUserCallback != null)
                DDGameInstace.mUserCallback.Success(AppConfig.configStore.getUserId(), AppConfig.configStore.getAuth());
            getActivity().finish();
        }
    }
}
