/*
 * The SDK's public entry. init binds the settings and fetches the platform's start data; the
 * panels open the login screen, the pay center and the user centre, keeping the game's callback
 * for each; the role reports post to the server; the float calls drive one FloatManager.
 */
package com.lanverix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.activity.PayCenterActivity;
import com.lanverix.activity.WebViewActivity;
import com.lanverix.callback.HttpDataCallBack;
import com.lanverix.callback.InitCallBack;
import com.lanverix.callback.UserCenterCallBack;
import com.lanverix.callback.UserLoginCallBack;
import com.lanverix.callback.UserPayCallBack;
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.data.StartData;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.utils.DialogUtil;
import com.lanverix.utils.Md5Util;
import com.lanverix.utils.TaskUtil;
import com.lanverix.view.floatview.FloatManager;

import org.json.JSONObject;

import java.util.HashMap;

public class DDGameInstace {

    /**
     * The three game callbacks are kept static so the SDK's screens can reach them; each panel
     * call replaces the one given before.
     */
    public static UserLoginCallBack mUserCallback;
    public static UserPayCallBack mUserPayCallBack;
    public static UserCenterCallBack mUserCenterCallback;
    /** Waits for the start data; told once, then dropped. */
    public static InitCallBack mInitCallBack;
    /** null while init is under way; isLoadSuccess false when it failed. */
    public static StartData mStartData;

    /**
     * The activity passed to init. Every screen, toast and dialog this class opens uses it, so
     * those methods need init to have run first.
     */
    private static Activity mActivity;
    /**
     * Made in init. createFloatView and removeFloatViewMenu use it unguarded, so they need init
     * first.
     */
    private static FloatManager floatManager;
    /**
     * Zone and role from the last EnterGame, sent with each pay order; both are empty strings
     * until EnterGame is called.
     */
    private static String mZoneId = "";
    private static String mRoleId = "";

    /** mode 0 shows the SDK's screens in landscape, 1 in portrait. */
    public static void init(Activity activity, int mode) {
        mActivity = activity;
        // Cleared so a caller reads null, not an earlier run's data, until this request answers.
        mStartData = null;
        // Comes before the request because HttpRequest reads the app id and device id from the
        // store for its headers.
        AppConfig.configStore.init(activity, mode);
        floatManager = new FloatManager(activity);
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(HttpJSONData data) {
                // A new StartData has isLoadSuccess false, so any status but 200 ends as onFail.
                // For example, a reply with status 500 leaves every field at its default.
                StartData startData = new StartData();
                if (data.getStatus() == 200) {
                    JSONObject result = data.getResult();
                    startData.isLoadSuccess = true;
                    // optInt and optString give 0 and "" for a missing key, so a partial reply
                    // still counts as a success.
                    startData.nowVersion = result.optInt("NowVersion");
                    startData.isStop = result.optInt("IsStop");
                    startData.stopReason = result.optString("StopReason");
                    startData.PackageUrl = result.optString("PackageUrl");
                    startData.notice = result.optString("Notice");
                }
                initFinished(startData);
            }

            @Override
            public void onFailure(HttpJSONData data) {
                // A network failure takes the same path as a non-200 reply: an empty StartData, so
                // the init callback hears onFail.
                initFinished(new StartData());
            }
        });
        request.setLoading(false);
        // TaskUtil runs the post off the main thread; the start call sends no form fields.
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getStartDataUrl(activity), new HashMap<String, String>());
    }

    /**
     * Reads and clears mInitCallBack before calling it, so a callback is told at most once. A
     * callback set after this point is never called; a late caller has to read mStartData instead.
     */
    private static void initFinished(StartData startData) {
        mStartData = startData;
        InitCallBack callBack = mInitCallBack;
        mInitCallBack = null;
        if (callBack != null) {
            if (startData.isLoadSuccess) {
                callBack.onSuccess();
            } else {
                callBack.onFail();
            }
        }
    }

    public static void UserRegLoginPanel(UserLoginCallBack callBack) {
        mUserCallback = callBack;
        DDGameLoginActivity.launch(mActivity, 0);
    }

    /** Drops the session and takes the float off the screen. */
    public static void UserLogout() {
        // An empty auth is what UserCenterPanel reads as logged out; HttpRequest then sends an
        // empty AUTH header.
        removeFloatView();
        AppConfig.configStore.setAuth("");
    }

    /** Shows msg, drops the session and tells the user-centre callback. */
    public static void loginFailed(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        AppConfig.configStore.setAuth("");
        // Null until UserCenterPanel has been called once, so the toast and the cleared session
        // can happen with no callback told.
        if (mUserCenterCallback != null) {
            mUserCenterCallback.loginFailed();
        }
    }

    /** Shows the start data's notice, where there is one. */
    public static void showNotice() {
        // Shows no dialog while init is still running, after a failed init, or when the notice is
        // empty.
        if (mStartData == null || TextUtils.isEmpty(mStartData.notice)) {
            return;
        }
        final DialogUtil.ConfirmDialog dialog = DialogUtil.createConfirmDialog(mActivity);
        dialog.show();
        dialog.getTitleView().setText("公告");
        dialog.setMessage(mStartData.notice);
        // With the left button hidden, the one button left only closes the dialog.
        dialog.getLeftButton().setVisibility(View.GONE);
        dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static void createFloatView() {
        floatManager.showFloat();
    }

    public static void removeFloatView() {
        // Guarded, unlike the other float calls, so it does nothing before init.
        if (floatManager != null) {
            floatManager.hideFloat();
        }
    }

    public static void removeFloatViewMenu() {
        floatManager.hideMenu();
    }

    public static void UserCenterPanel(UserCenterCallBack callBack) {
        mUserCenterCallback = callBack;
        // With no session it reports through loginFailed, which also tells the callback just
        // stored, and opens nothing.
        if (TextUtils.isEmpty(AppConfig.configStore.getAuth())) {
            loginFailed("请先登录");
            return;
        }
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("url", AppConfig.getUserCenterUrl());
        mActivity.startActivity(intent);
        // openUserCenter is told right after the activity is started, not when the page has
        // loaded.
        callBack.openUserCenter();
    }

    /** Opens the pay center for one order; price is in fen, goodsId and suffix name the goods. */
    public static void PayActionPanel(String gameId, String orderId, String price, String goodsId, String suffix,
                                      String sign, UserPayCallBack callBack) {
        // The price string goes into both paymoney and paymoneyoriginal unchanged. For example,
        // "600" is 600 fen, which is 6 yuan.
        mUserPayCallBack = callBack;
        Bundle extras = new Bundle();
        extras.putString("gameorderid", orderId);
        extras.putString("paymoney", price);
        extras.putString("paymoneyoriginal", price);
        extras.putString("gamecoin", goodsId);
        extras.putString("gamecoinname", suffix);
        extras.putString("cpsign", sign);
        // Taken from the last EnterGame; these are empty strings if it has not been called.
        extras.putString("cpserverid", mZoneId);
        extras.putString("cproleid", mRoleId);
        // The game name sent is the app's own label from the package manager.
        extras.putString("gamename", mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString());
        Intent intent = new Intent(mActivity, PayCenterActivity.class);
        intent.putExtras(extras);
        mActivity.startActivity(intent);
    }

    public static void EnterGame(String zoneId, String zoneName, String roleId, String roleName, String roleLevel,
                                 HttpDataCallBack callBack) {
        // Stored before the report is sent, so later pay orders carry them even if the report
        // fails.
        mZoneId = zoneId;
        mRoleId = roleId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("zoneid", zoneId);
        params.put("zonename", zoneName);
        params.put("roleid", roleId);
        params.put("rolename", roleName);
        params.put("rolelevel", roleLevel);
        // report treats only status 200 as success. Any other server status, including the -1 of
        // an unreadable reply, goes to HttpFail with the server's message, and so does a network
        // failure.
        report(ApiUrls.getEnterGameUrl(mActivity), params, callBack);
    }

    public static void UserUpLevel(String roleId, String roleName, String roleLevel, HttpDataCallBack callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("roleid", roleId);
        params.put("rolename", roleName);
        params.put("rolelevel", roleLevel);
        report(ApiUrls.getUpLevelUrl(mActivity), params, callBack);
    }

    /**
     * callBack is used on every outcome without a null check, so callers must pass one.
     */
    private static void report(String url, HashMap<String, String> params, final HttpDataCallBack callBack) {
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(HttpJSONData data) {
                if (data.getStatus() == 200) {
                    callBack.HttpSuccess();
                } else {
                    callBack.HttpFail(data.getStatus(), data.getErrormsg());
                }
            }

            @Override
            public void onFailure(HttpJSONData data) {
                callBack.HttpFail(data.getStatus(), data.getErrormsg());
            }
        });
        request.setLoading(false);
        TaskUtil.execute(TaskUtil.Type.commit, request, url, params);
    }

    /**
     * Hashing is delegated to Md5Util.
     */
    public static String MD5Encode(String text) {
        return Md5Util.md5(text);
    }
}
