/*
 * Runs the checkout screen for a game purchase: it reads the order from the launching Intent, asks
 * the server which pay ways are offered, lets the user pick one, submits a signed order and then
 * hands the returned pay parameters to the matching channel. ALI_PAY goes through PluginPayHelper,
 * WEIXIN_PAY through the WeChat pay plugin or a polled QR code dialog, YINLIAN_PAY through
 * UPPayAssistEx and onActivityResult, and PLATMONEY_PAY is settled by a status report and shown in
 * place. Outcomes go to DDGameInstace.mUserPayCallBack when it is set, and failures are also
 * posted to the pay status URL through reportPayFailure. The fields payType, qrcodeFlag and
 * orderId carry the choice and the server order between the selection handlers, submitPayOrder,
 * startPay and the result queries, so a pay way must be selected before submitting and orderId
 * only holds a real order after a 200 submit reply. A submit reply with status 208 opens a side
 * flow that binds a phone number with an SMS code.
 */
package com.lanverix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.DDGameInstace;
import com.lanverix.config.ApiUrls;
import com.lanverix.config.AppConfig;
import com.lanverix.config.Const;
import com.lanverix.config.LogUtil;
import com.lanverix.data.PayOrderEntity;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;
import com.lanverix.utils.DialogUtil;
import com.lanverix.utils.Md5Util;
import com.lanverix.utils.PluginPayHelper;
import com.lanverix.utils.QqUtil;
import com.lanverix.utils.ResourceUtil;
import com.lanverix.utils.RsaUtils;
import com.lanverix.utils.StrUtil;
import com.lanverix.utils.TaskUtil;
import com.lanverix.view.LoadingLayout;
import com.lanverix.view.floatview.NoDuplicateClickListener;
import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.ipaynow.wechatpay.plugin.manager.route.a.a_2;
import com.unionpay.UPPayAssistEx;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to WechatPayPlugin.setCallResultReceiver in startPay, and its a(...)
 * override below turns the plugin's result into a status query or a failure report; it also
 * listens to clicks on the back icon and the channel icons.
 */
public class PayCenterActivity extends RootActivity implements View.OnClickListener, a_2 {
    private LinearLayout contentLl;
    private LoadingLayout loadingLayout;
    private String gameName;
    private String gameOrderId;
    private String cpServerId;
    private String cpRoleId;
    private String gameOrderName;
    private String gameCoin;
    private String gameCoinName;
    /**
     * Price as integer text in hundredths of the 元 shown on screen: it is divided by 100 for the 元
     * label and by 10 for the platform coin count, so "600" shows as 6.0元 or as 60 coins, and it
     * is also the money sent to the game in PayOrderEntity.
     */
    private String payMoneyOriginal;
    /**
     * Sent to the server and included in the signed digest in submitPayOrder; the labels on screen
     * come from payMoneyOriginal, not from this value.
     */
    private String payMoney;
    /**
     * Forwarded unchanged as the cpsign parameter; it is not part of the digest computed locally
     * in submitPayOrder.
     */
    private String cpSign;

    /**
     * "1" when WEIXIN_PAY is chosen and QqUtil reports WeChat not installed, otherwise "0";
     * startPay checks it with endsWith("1") to choose the QR dialog over the plugin, and it is
     * sent as the qrcode parameter. It stays null until a selection handler or refreshPayWayView
     * sets it.
     */
    private String qrcodeFlag;
    /**
     * Server order id taken from the 200 submit reply; the QR poll, the manual query,
     * queryPayResult and reportPayFailure all send it as OrderId.
     */
    private String orderId;
    /**
     * True while the screen still offers payment; set false once the plat money success or failure
     * panel replaces the pay way list, after which the pay button reads 返回游戏 and only finishes the
     * activity, and the back icon stops reporting a cancel.
     */
    private boolean canPay;
    /**
     * Set when the back key is pressed on the submit progress dialog; the next successful submit
     * reply is then dropped once and the flag cleared, so no channel is launched for it.
     */
    private boolean payCancelled;

    private Dialog bindPhoneDialog;
    private EditText bindPhoneEt;
    private EditText bindPhoneCodeEt;
    private TextView getCodeTv;
    private TextView bindDoTv;
    private LinearLayout firstTryLl;
    private ProgressDialog progressDialog;
    private TextView qqNumTv;
    /**
     * Sixty-second resend lock for the SMS code button; cancelled and nulled when the bind dialog
     * is left by its first-try row, by the back key or by leaving the activity with back, so it
     * stops updating views.
     */
    private CountDownTimer codeCountDownTimer;
    /**
     * Static, so one reference is shared by every instance of this activity; the close icon nulls
     * it while the poll and query callbacks only dismiss it.
     */
    private static Dialog qrcodeDialog;
    private LinearLayout qrcodeQueryLl;
    private LinearLayout qrcodeResultLl;
    private TextView qrcodeQueryTv;
    /**
     * Number of status requests made by the QR polling thread; reset to 0 when polling starts and
     * when a poll sees the order paid.
     */
    private int pollCount;

    private ImageView ivBack;
    private TextView gameNameTv;
    private TextView gameValueTv;
    private LinearLayout rmbValueLl;
    private ImageView rmbValueIv;
    private TextView rmbValueTv;
    private View payTypeListView;
    private TextView payTypeListTv;
    private LinearLayout payTypeListLl;
    private LinearLayout platMoneySuccessLl;
    private LinearLayout platMoneyFailLl;
    private TextView platMoneyFailTv;
    private LinearLayout platMoneyInfoLl;
    private TextView platMoneyBalanceTv;
    private TextView platMoneyPromptTv;
    private TextView payDoTv;
    private LinearLayout aliPayLl;
    private LinearLayout weixinPayLl;
    private LinearLayout unionPayLl;
    private LinearLayout platMoneyPayLl;
    private ImageView aliPayIv;
    private ImageView weixinPayIv;
    private ImageView unionPayIv;
    private ImageView platMoneyPayIv;
    /**
     * Drawable ids for the enabled and greyed pay button, resolved once in onCreate and reused
     * wherever the button state changes.
     */
    private int payButtonBg;
    private int payButtonDisabledBg;

    /**
     * Selected pay way as a Const.PAY_WAY value; 0 means none chosen yet and makes submitPayOrder
     * refuse to send.
     */
    private int payType = 0;
    /**
     * Platform balance cached from the pay way list: balanceMoney is compared with the price in 元,
     * while balanceCoin, the integer part of Coin, is what the balance label shows.
     */
    private float balanceMoney = 0;
    private int balanceCoin = 0;
    /**
     * Mode string passed to UPPayAssistEx.startPay and to verifySign.
     */
    private final String unionPayMode = "00";
    /**
     * Loop guard for the QR polling thread; cleared when a poll sees the order paid or when the QR
     * dialog's close icon is tapped.
     */
    private boolean pollingActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset for each launch: payment is offered and no cancelled submit is pending.
        canPay = true;
        payCancelled = false;
        setContentView(ResourceUtil.getResId(getPackageName(), "layout", "activity_pay_center"));
        // The WeChat pay plugin is initialised with this activity here so the WEIXIN branch of
        // startPay can call pay on the same instance later.
        WechatPayPlugin.getInstance().init(this);

        Intent intent = getIntent();
        gameName = intent.getStringExtra("gamename");
        gameOrderId = intent.getStringExtra("gameorderid");
        cpServerId = intent.getStringExtra("cpserverid");
        cpRoleId = intent.getStringExtra("cproleid");
        gameCoin = intent.getStringExtra("gamecoin");
        gameCoinName = intent.getStringExtra("gamecoinname");
        payMoneyOriginal = intent.getStringExtra("paymoneyoriginal");
        payMoney = intent.getStringExtra("paymoney");
        cpSign = intent.getStringExtra("cpsign");
        // The order name sent and signed in submitPayOrder is the plain concatenation, e.g. "60"
        // and "元宝" give "60元宝"; a null extra becomes the text "null".
        gameOrderName = gameCoin + gameCoinName;

        contentLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "content_layout"));
        loadingLayout = (LoadingLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "loading_frame"));
        platMoneyInfoLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyInfoLl"));
        // The balance block stays hidden until plat money becomes the selected way.
        platMoneyInfoLl.setVisibility(View.GONE);
        platMoneyBalanceTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyInfoBalanceTv"));
        platMoneyPromptTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyInfoPromptTv"));
        int payDoId = ResourceUtil.getResId(getPackageName(), "id", "payCenterDoTv");
        payButtonBg = ResourceUtil.getResId(getPackageName(), "drawable", "bg_login_enter_style");
        payButtonDisabledBg = ResourceUtil.getResId(getPackageName(), "drawable", "bg_login_enter_gray_style");
        payDoTv = (TextView)findViewById(payDoId);
        payDoTv.setText("立即支付");
        payDoTv.setBackgroundResource(payButtonBg);
        payDoTv.setEnabled(true);
        // The pay button is disabled before submitting so a second tap cannot send a second order;
        // submitPayOrder and its callbacks enable it again. After a plat money result sets canPay
        // false, the same button closes the screen instead.
        payDoTv.setOnClickListener(new NoDuplicateClickListener(){

            @Override
            public void onNoDuplicateClick(View view) {
                if(canPay) {
                    payDoTv.setEnabled(false);
                    submitPayOrder();
                } else {
                    PayCenterActivity.this.finish();
                }
            }
        });
        gameNameTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterGameNameTv"));
        gameNameTv.setText(gameName);
        gameValueTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterGameValueTv"));
        gameValueTv.setText(gameCoin + gameCoinName);

        rmbValueLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterRmbValueLl"));
        rmbValueLl.setVisibility(View.VISIBLE);

        rmbValueIv = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterRmbValueIv"));
        rmbValueIv.setVisibility(View.GONE);

        rmbValueTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterRmbValueTv"));
        // Integer.parseInt throws on null or non-integer text, so the launching Intent must carry
        // paymoneyoriginal as a whole number; float division then keeps the fraction, e.g. 1 gives
        // 0.01元 and 600 gives 6.0元.
        float money = Integer.parseInt(payMoneyOriginal);
        rmbValueTv.setText(money / 100 + "元");

        payTypeListView = findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPayTypeListV"));
        payTypeListView.setVisibility(View.VISIBLE);
        payTypeListTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPayTypeListTv"));
        payTypeListTv.setVisibility(View.VISIBLE);
        payTypeListLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPayTypeListLl"));
        payTypeListLl.setVisibility(View.VISIBLE);
        platMoneySuccessLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneySuccessLl"));
        platMoneySuccessLl.setVisibility(View.GONE);
        platMoneyFailLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyFailLl"));
        platMoneyFailLl.setVisibility(View.GONE);
        platMoneyFailTv = (TextView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyFailTv"));
        ivBack = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterBackIv"));
        ivBack.setOnClickListener(this);
        aliPayLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(),"id", "payCenterAplayLl"));
        // All four pay way rows start hidden; loadPayWays shows only the ones the server lists.
        aliPayLl.setVisibility(View.GONE);
        weixinPayLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterWeiXinLl"));
        weixinPayLl.setVisibility(View.GONE);
        unionPayLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterOnlineLl"));
        unionPayLl.setVisibility(View.GONE);
        platMoneyPayLl = (LinearLayout)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyLl"));
        platMoneyPayLl.setVisibility(View.GONE);
        aliPayIv = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterAplayIv"));
        aliPayIv.setOnClickListener(this);
        weixinPayIv = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterWeiXinIv"));
        weixinPayIv.setOnClickListener(this);
        unionPayIv = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterOnlineIv"));
        unionPayIv.setOnClickListener(this);
        platMoneyPayIv = (ImageView)findViewById(ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyIv"));
        // Plat money has its own listener instead of onClick: the icon is disabled until
        // requestPlatMoneyPay's reply arrives, and the way is selected only in that reply, after a
        // fresh balance is known.
        platMoneyPayIv.setOnClickListener(new NoDuplicateClickListener() {

            @Override
            public void onNoDuplicateClick(View view) {
                platMoneyPayIv.setEnabled(false);
                PayCenterActivity.this.requestPlatMoneyPay();
            }
        });
        // Fetches the offered pay ways; the rows and the preselected way appear only when that
        // reply arrives.
        loadPayWays();
    }

    /**
     * Fetches the current platform balance and, on a 200 reply, makes plat money the selected and
     * stored pay way, shows the price in coins and enables the pay button only if the balance
     * covers it. Statuses 551 and 552 go to DDGameInstace.loginFailed; other statuses and
     * transport failures only toast. The icon disabled by the caller is enabled again in both
     * callbacks.
     */
    private void requestPlatMoneyPay() {
        // The progress dialog is cancelable with the back key but ignores touches outside it.
        progressDialog = ProgressDialog.show(PayCenterActivity.this, "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HashMap<String, String> params = new HashMap<String, String>();
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                progressDialog.dismiss();
                platMoneyPayIv.setEnabled(true);
                if (jsonData.getStatus() == 200) {
                    JSONObject jsonObj = jsonData.getResult();
                    String money = jsonObj.optString("Money");
                    String coin = jsonObj.optString("Coin");
                    platMoneyInfoLl.setVisibility(View.VISIBLE);
                    int aliPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zfby_n");
                    int weixinNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_wxzy_n");
                    int unionPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zxy_n");
                    int platMoneyPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_pm_p");
                    aliPayIv.setBackgroundResource(aliPayNormal);
                    weixinPayIv.setBackgroundResource(weixinNormal);
                    unionPayIv.setBackgroundResource(unionPayNormal);
                    platMoneyPayIv.setBackgroundResource(platMoneyPayPressed);
                    // Stored in configStore so refreshPayWayView preselects plat money the next
                    // time the screen opens.
                    payType = Const.PAY_WAY.PLATMONEY_PAY.value;
                    AppConfig.configStore.setPayType(payType);
                    // Price conversion, e.g. payMoneyOriginal "600": 6.0 元 for the balance check
                    // and 60 coins for the labels; the (int) cast drops any fraction, so "605"
                    // also shows 60 coins.
                    float payPlatMoneyYuan = StrUtil.str2float(payMoneyOriginal) / 100;
                    float payPlatMoney = StrUtil.str2float(payMoneyOriginal) / 10;
                    rmbValueTv.setText("" + (int)payPlatMoney);
                    rmbValueIv.setVisibility(View.VISIBLE);
                    // Only the integer part of Coin is shown, e.g. "128.50" shows 128.
                    platMoneyBalanceTv.setText(coin.split("\\.")[0]);
                    LogUtil.log("--->>StrUtil.str2float(money)=" + StrUtil.str2float(money));
                    LogUtil.log("--->>payMoney=" + payPlatMoneyYuan);
                    // Money is compared with the 元 price rather than Coin with the coin count; an
                    // equal balance counts as enough.
                    if(StrUtil.str2float(money) >= payPlatMoneyYuan) {
                        platMoneyPromptTv.setVisibility(View.GONE);
                        payDoTv.setText("支付东东币" + (int)payPlatMoney);
                        payDoTv.setBackgroundResource(payButtonBg);
                        payDoTv.setEnabled(true);
                    } else {
                        platMoneyPromptTv.setText("余额不足，请选择其他方式支付");
                        payDoTv.setText("立即支付");
                        payDoTv.setBackgroundResource(payButtonDisabledBg);
                        payDoTv.setEnabled(false);
                    }
                } else if(jsonData.getStatus() == 551 || jsonData.getStatus() == 552) {
                    // These two statuses hand the server's message to the login failure handler
                    // and leave the current selection unchanged.
                    DDGameInstace.loginFailed(jsonData.getErrormsg());
                } else {
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {
                progressDialog.dismiss();
                platMoneyPayIv.setEnabled(true);
                Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setLoading(false);
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.platMoneyBalanceUrl(this), params);
    }

    /**
     * Puts the icon_loading drawable on the QR dialog's progress bar for both indeterminate and
     * determinate modes; startPay replaces it with loading_drawable three seconds later.
     */
    private void applyIconLoadingDrawable(final ProgressBar progressBar) {
        int loadingResourceId = ResourceUtil.getResId(getPackageName(), "drawable", "icon_loading");
        progressBar.setIndeterminateDrawable(getResources().getDrawable(loadingResourceId));
        progressBar.setProgressDrawable(getResources().getDrawable(loadingResourceId));
    }

    /**
     * One status request for orderId, sent by the QR polling thread about once a second. Only
     * OrderStatus 1 acts on success: it clears pollingActive, resets pollCount, dismisses the QR
     * dialog and finishes the screen; other statuses and transport failures change nothing, so the
     * loop simply asks again. Statuses 551 and 552 report a login failure and finish the screen.
     */
    private void pollOrderStatus() {
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback(){

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                if(jsonData.getStatus() == 200) {
                    JSONObject jsonObj = jsonData.getResult();
                    int orderStatus = jsonObj.optInt("OrderStatus");
                    if(orderStatus == 1) {
                        pollingActive = false;
                        pollCount = 0;
                        qrcodeDialog.dismiss();
                        PayCenterActivity.this.finish();
                        Toast.makeText(PayCenterActivity.this, "已经支付成功", Toast.LENGTH_SHORT).show();
                    }
                } else if(jsonData.getStatus() == 551 || jsonData.getStatus() == 552) {
                    DDGameInstace.loginFailed(jsonData.getErrormsg());
                    PayCenterActivity.this.finish();
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {

            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("OrderId", orderId);
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.payOrderStatusUrl(this), params);
    }

    /**
     * Manual status check behind the QR dialog's query button. OrderStatus 0 means not yet paid:
     * the button is greyed and unclickable for five seconds with a countdown in its text. 1
     * finishes the screen as paid and 2 as cancelled; any other status value only closes the
     * progress dialog.
     */
    private void checkQrcodeOrder() {
        progressDialog = ProgressDialog.show(PayCenterActivity.this, "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback(){

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                progressDialog.dismiss();
                if(jsonData.getStatus() == 200) {
                    JSONObject jsonObj = jsonData.getResult();
                    int orderStatus = jsonObj.optInt("OrderStatus");
                    if(orderStatus == 0) {
                        qrcodeQueryTv.setClickable(false);
                        int queryTimeGrayId = ResourceUtil.getResId(getPackageName(), "drawable", "bg_qrcode_gray_style");
                        qrcodeQueryTv.setBackgroundResource(queryTimeGrayId);
                        // CountDownTimer(5000, 1000) ticks about once a second;
                        // millisUntilFinished / 1000 truncates, so the label counts down in whole
                        // seconds, and onFinish restores the green, clickable 获取 button.
                        new CountDownTimer(5000, 1000) {

                            @Override
                            public void onFinish() {
                                if (qrcodeQueryTv != null) {
                                    qrcodeQueryTv.setClickable(true);
                                    int queryTimeGreenId = ResourceUtil.getResId(getPackageName(), "drawable", "bg_qrcode_green_style");
                                    qrcodeQueryTv.setBackgroundResource(queryTimeGreenId);
                                    qrcodeQueryTv.setText("获取");
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (qrcodeQueryTv != null) {
                                    qrcodeQueryTv.setText("获取" + "(" + millisUntilFinished / 1000 + ")");
                                }
                            }
                        }.start();
                        Toast.makeText(PayCenterActivity.this, "等待支付", Toast.LENGTH_SHORT).show();
                    } else if(orderStatus == 1) {
                        // Paid on a manual check: unlike the poll, this does not clear
                        // pollingActive, so the loop's later requests may still run.
                        qrcodeDialog.dismiss();
                        PayCenterActivity.this.finish();
                        Toast.makeText(PayCenterActivity.this, "已经支付成功", Toast.LENGTH_SHORT).show();
                    } else if(orderStatus == 2) {
                        qrcodeDialog.dismiss();
                        PayCenterActivity.this.finish();
                        Toast.makeText(PayCenterActivity.this, "已经取消", Toast.LENGTH_SHORT).show();
                    }
                } else if(jsonData.getStatus() == 551 || jsonData.getStatus() == 552) {
                    DDGameInstace.loginFailed(jsonData.getErrormsg());
                    PayCenterActivity.this.finish();
                } else {
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {
                progressDialog.dismiss();
                Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("OrderId", orderId);
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.payOrderStatusUrl(this), params);
    }

    /**
     * Swaps the QR progress bar to loading_drawable; startPay posts this three seconds after the
     * QR dialog opens.
     */
    private void applyLoadingDrawable(final ProgressBar progressBar) {
        int loadingResourceId = ResourceUtil.getResId(getPackageName(), "drawable", "loading_drawable");
        progressBar.setIndeterminateDrawable(getResources().getDrawable(loadingResourceId));
        progressBar.setProgressDrawable(getResources().getDrawable(loadingResourceId));
    }

    /**
     * Dispatches on the payType returned by the server, which submitPayOrder passes in and which
     * hides the field of the same name. payParms is read per channel: an order parameter for
     * PluginPayHelper, a QR image or plugin parameters for WEIXIN, a transaction number for
     * UPPayAssistEx, and it is not used for plat money, where the screen moves straight to the
     * status report and the success panel.
     */
    private void startPay(String orderId, int payType, String payParms) {
        if (payType == Const.PAY_WAY.ALI_PAY.value) {
            launchPluginPay(payParms);
        } else if (payType == Const.PAY_WAY.WEIXIN_PAY.value) {
            // qrcodeFlag ends with "1" only when WeChat was not found at selection time, so a QR
            // code is shown instead of calling the plugin.
            if(qrcodeFlag.endsWith("1")) {
                LogUtil.log("--->>payParms=" + payParms);
                // Takes the text after the first comma as Base64 image data, e.g. "head,XYZ"
                // yields "XYZ"; a reply without a comma throws ArrayIndexOutOfBoundsException.
                String base64ImageStr = payParms.split(",")[1];
                View layout = LayoutInflater.from(this).inflate(ResourceUtil.getResId(getPackageName(), "layout", "qrcode_layout"), null);
                LinearLayout linearLayout = (LinearLayout) layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcode_frame"));
                ImageView qrcodeCloseIv = (ImageView) layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcodeCloseIv"));
                ImageView qrcodeIv = (ImageView)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcodeIv"));
                // decodeBase64Image returns null on bad data, which leaves the ImageView empty
                // rather than throwing.
                qrcodeIv.setImageBitmap(decodeBase64Image(base64ImageStr));
                qrcodeQueryLl = (LinearLayout)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcodequeryLl"));
                // The dialog opens in query mode; the polling thread's timeout message later flips
                // it to the result view.
                qrcodeQueryLl.setVisibility(View.VISIBLE);
                final ProgressBar progressBar = (ProgressBar) layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcodequeryPb"));
                applyIconLoadingDrawable(progressBar);
                qrcodeResultLl = (LinearLayout)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcoderesultLl"));
                qrcodeResultLl.setVisibility(View.GONE);
                qrcodeQueryTv = (TextView) layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qrcodequeryTv"));
                int qrcodeStyle = ResourceUtil.getResId(getPackageName(), "style", "DialogFullscreen");
                // Full-screen dialog built from the inflated frame; the query and result views are
                // kept in fields so qrcodeTimeoutHandler and checkQrcodeOrder can reach them after
                // this method returns.
                qrcodeDialog = new Dialog(this, qrcodeStyle);
                qrcodeDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // Outside touches do not close the QR dialog; the close icon closes it and also
                // stops polling.
                qrcodeDialog.setCanceledOnTouchOutside(false);
                qrcodeDialog.show();
                qrcodeCloseIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing stops the poll loop at its next check and drops the static
                        // reference; nothing is reported to the game or the server here.
                        qrcodeDialog.dismiss();
                        qrcodeDialog = null;
                        pollingActive = false;
                    }
                });
                qrcodeQueryTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap sends one status request; checkQrcodeOrder greys the button for
                        // five seconds when the order is still unpaid.
                        checkQrcodeOrder();
                    }
                });

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyLoadingDrawable(progressBar);
                    }
                }, 3000);

                // Polling runs on its own thread with a one-second sleep between requests. The
                // guard allows pollCount 0 to 30, so without a paid result it sends 31 requests:
                // the timeout message goes out right after the 30th, and the loop exits after the
                // 31st when pollCount reaches 31.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        pollingActive = true;
                        pollCount = 0;
                        while (pollingActive && pollCount <= 30) {
                            pollOrderStatus();
                            pollCount++;
                            if (pollCount == 30) {
                                // Views may only be changed on the main thread, so the timeout is
                                // handed to qrcodeTimeoutHandler, which was created with the
                                // activity on that thread.
                                qrcodeTimeoutHandler.sendEmptyMessage(10000);//10000说明完成了轮询任务
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                // The activity registers itself as the result receiver, so the outcome comes back
                // through a(...) below.
                WechatPayPlugin.getInstance().setCallResultReceiver(PayCenterActivity.this).pay(payParms);
            }
        } else if (payType == Const.PAY_WAY.YINLIAN_PAY.value) {
            // The transaction number goes through payHandler rather than straight to the plugin;
            // the handler dismisses this progress dialog before starting UPPayAssistEx, whose
            // result returns in onActivityResult.
            progressDialog = ProgressDialog.show(this, "", "正在请求中", true, true);//弹出加载进度框
            progressDialog.setCanceledOnTouchOutside(false);
            Message msg = payHandler.obtainMessage();
            msg.obj = payParms;
            payHandler.sendMessage(msg);
        } else if(payType == Const.PAY_WAY.PLATMONEY_PAY.value) {
            // Plat money needs no external channel: the order is reported as paid right away and
            // the pay way list is replaced by the success panel. canPay false turns the pay button
            // into a 返回游戏 close button, and queryPayResult does not finish the activity for plat
            // money, so the panel stays visible.
            queryPayResult(1);
            rmbValueLl.setVisibility(View.GONE);
            payTypeListView.setVisibility(View.GONE);
            payTypeListTv.setVisibility(View.GONE);
            payTypeListLl.setVisibility(View.GONE);
            platMoneySuccessLl.setVisibility(View.VISIBLE);
            platMoneyFailLl.setVisibility(View.GONE);
            platMoneyInfoLl.setVisibility(View.GONE);
            canPay = false;
            payDoTv.setText("返回游戏");
            payDoTv.setBackgroundResource(payButtonBg);
            payDoTv.setEnabled(true);
        }
    }

    /**
     * Created with the activity on the main thread so the polling thread can send the timeout to
     * it; message 10000 swaps the QR dialog from the query view to the result view, and other
     * codes are ignored.
     */
    private Handler qrcodeTimeoutHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 10000:
                    qrcodeQueryLl.setVisibility(View.GONE);
                    qrcodeResultLl.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Decodes Base64 text into a Bitmap. Invalid Base64 throws IllegalArgumentException, which is
     * caught and logged, and BitmapFactory returns null for bytes it cannot read, so callers get
     * null in both cases.
     */
    private Bitmap decodeBase64Image(String base64ImageString) {
        Bitmap bitmap = null;
        try {
            byte[] imageBytes = Base64.decode(base64ImageString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads the pay way list. On 200 each entry's Id shows its row and passes through
     * refreshPayWayView, which preselects the way stored in configStore. A missing key in any
     * entry throws JSONException, which ends the screen with payFailed "201". Non-200 replies end
     * the screen too: login errors clear the stored auth and relaunch the login activity, others
     * report the status code. A transport failure only hides the loading view and toasts, leaving
     * the screen open.
     */
    private void loadPayWays() {
        loadingLayout.show();
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                loadingLayout.hide();
                if(jsonData.getStatus() == 200) {
                    // The content is shown only for a 200 reply; the other branches close the
                    // screen.
                    contentLl.setVisibility(View.VISIBLE);
                    try {
                        JSONObject jsonObj = jsonData.getResult();
                        JSONArray jArray = jsonObj.getJSONArray("List");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObj = (JSONObject) jArray.opt(i);
                            // getString throws JSONException when a key is missing, so one
                            // incomplete entry aborts the whole list even after earlier rows were
                            // shown.
                            String id = jObj.getString("Id");
                            String name = jObj.getString("Name");
                            String ename = jObj.getString("Ename");
                            String money = jObj.getString("Money");
                            String coin = jObj.getString("Coin");
                            int payWayId = StrUtil.str2int(id);
                            // Ids that match no Const.PAY_WAY value show no row, and
                            // refreshPayWayView ignores them as well.
                            if(payWayId == Const.PAY_WAY.ALI_PAY.value) {
                                aliPayLl.setVisibility(View.VISIBLE);
                            } else if(payWayId == Const.PAY_WAY.WEIXIN_PAY.value) {
                                weixinPayLl.setVisibility(View.VISIBLE);
                            } else if(payWayId == Const.PAY_WAY.YINLIAN_PAY.value) {
                                unionPayLl.setVisibility(View.VISIBLE);
                            } else if(payWayId == Const.PAY_WAY.PLATMONEY_PAY.value) {
                                // Balance values are stored before refreshPayWayView runs for the
                                // same entry, because its plat money branch reads balanceMoney and
                                // balanceCoin to choose the pay button state.
                                balanceMoney = StrUtil.str2float(money);
                                // Keeps only the integer part of Coin: "128.50" gives 128.
                                balanceCoin = StrUtil.str2int(coin.split("\\.")[0]);
                                platMoneyPayLl.setVisibility(View.VISIBLE);
                            }
                            refreshPayWayView(payWayId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PayCenterActivity.this, "json解析失败", Toast.LENGTH_SHORT).show();
                        if(DDGameInstace.mUserPayCallBack != null) {
                            DDGameInstace.mUserPayCallBack.payFailed("201", "json解析失败");
                        }
                        PayCenterActivity.this.finish();
                    }
                } else {
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                    // 551 is treated like Const.ERROR_CODE.LOGIN_FALIED here, while 552 goes to
                    // the generic branch that reports the raw status to the game.
                    if(jsonData.getStatus() == Const.ERROR_CODE.LOGIN_FALIED.value || jsonData.getStatus() == 551) {
                        if(DDGameInstace.mUserPayCallBack != null) {
                            DDGameInstace.mUserPayCallBack.payFailed("" + Const.PAY_ERROR_CODE.LOGIN_FALIED.value, "登录失效了");
                        }
                        AppConfig.configStore.setAuth("");
                        DDGameLoginActivity.launch(PayCenterActivity.this, 1);//重新登录
                        PayCenterActivity.this.finish();
                    } else {
                        if(DDGameInstace.mUserPayCallBack != null) {
                            DDGameInstace.mUserPayCallBack.payFailed("" + jsonData.getStatus(), "" +jsonData.getErrormsg());
                        }
                        PayCenterActivity.this.finish();
                    }
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {
                loadingLayout.hide();
                Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.payWaysUrl(this), params);
    }

    // Selects the pay way stored last time; other offered ways just get their normal icon
    private void refreshPayWayView(int payWay) {
        int aliPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zfby_p");
        int aliPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zfby_n");
        int weixinNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_wxzy_n");
        int weixinPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_wxzy_p");
        int unionPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zxy_n");
        int unionPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zxy_p");
        int platMoneyPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_pm_n");
        int platMoneyPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_pm_p");
        // Only the way matching the stored choice is fully applied: its icon is pressed, payType
        // and qrcodeFlag are set and the price label switches between 元 and coins. Because
        // loadPayWays calls this once per listed way, the others only reset their own icon, so if
        // the stored way is not in the list, payType stays 0 and nothing is preselected.
        if(AppConfig.configStore.getPayType() == payWay) {
            if(payWay == Const.PAY_WAY.ALI_PAY.value) {
                float money = Integer.parseInt(payMoneyOriginal);
                rmbValueTv.setText(money / 100 + "元");
                platMoneyInfoLl.setVisibility(View.GONE);
                rmbValueIv.setVisibility(View.GONE);
                aliPayIv.setBackgroundResource(aliPayPressed);
                weixinPayIv.setBackgroundResource(weixinNormal);
                unionPayIv.setBackgroundResource(unionPayNormal);
                platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
                payType = Const.PAY_WAY.ALI_PAY.value;
                qrcodeFlag = "0";
            } else if(payWay == Const.PAY_WAY.WEIXIN_PAY.value) {
                float money = Integer.parseInt(payMoneyOriginal);
                rmbValueTv.setText(money / 100 + "元");
                platMoneyInfoLl.setVisibility(View.GONE);
                rmbValueIv.setVisibility(View.GONE);
                aliPayIv.setBackgroundResource(aliPayNormal);
                weixinPayIv.setBackgroundResource(weixinPressed);
                unionPayIv.setBackgroundResource(unionPayNormal);
                platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
                payType = Const.PAY_WAY.WEIXIN_PAY.value;
                // qrcodeFlag is decided at selection time: "1" when QqUtil.isWeixinInstalled is
                // false, which makes startPay show a QR code instead of calling the plugin.
                if(!QqUtil.isWeixinInstalled(this)) {
                    payDoTv.setText("立即支付");
                    payDoTv.setBackgroundResource(payButtonBg);
                    payDoTv.setEnabled(true);
                    qrcodeFlag = "1";
                } else {
                    payDoTv.setText("立即支付");
                    payDoTv.setBackgroundResource(payButtonBg);
                    payDoTv.setEnabled(true);
                    qrcodeFlag = "0";
                }
            } else if(payWay == Const.PAY_WAY.YINLIAN_PAY.value) {
                float money = Integer.parseInt(payMoneyOriginal);
                rmbValueTv.setText(money / 100 + "元");
                platMoneyInfoLl.setVisibility(View.GONE);
                rmbValueIv.setVisibility(View.GONE);
                aliPayIv.setBackgroundResource(aliPayNormal);
                weixinPayIv.setBackgroundResource(weixinNormal);
                unionPayIv.setBackgroundResource(unionPayPressed);
                platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
                payType = Const.PAY_WAY.YINLIAN_PAY.value;
                qrcodeFlag = "0";
            } else if(payWay == Const.PAY_WAY.PLATMONEY_PAY.value) {
                platMoneyInfoLl.setVisibility(View.VISIBLE);
                aliPayIv.setBackgroundResource(aliPayNormal);
                weixinPayIv.setBackgroundResource(weixinNormal);
                unionPayIv.setBackgroundResource(unionPayNormal);
                platMoneyPayIv.setBackgroundResource(platMoneyPayPressed);
                payType = Const.PAY_WAY.PLATMONEY_PAY.value;
                // Same conversion as requestPlatMoneyPay but against the balance cached from the
                // pay way list instead of a fresh request: price "600" needs balanceMoney of at
                // least 6.0 and shows 60 coins.
                float payPlatMoneyYuan = StrUtil.str2float(payMoneyOriginal) / 100;
                float payPlatMoney = StrUtil.str2float(payMoneyOriginal) / 10;
                rmbValueTv.setText("" + (int)payPlatMoney);
                platMoneyBalanceTv.setText("" + balanceCoin);
                rmbValueIv.setVisibility(View.VISIBLE);
                if(balanceMoney >= payPlatMoneyYuan) {
                    platMoneyPromptTv.setVisibility(View.GONE);
                    LogUtil.log("--->>(int) payPlatMoney=" + (int)payPlatMoney);
                    payDoTv.setText("支付东东币" + (int)payPlatMoney);
                    payDoTv.setBackgroundResource(payButtonBg);
                    payDoTv.setEnabled(true);
                } else {
                    platMoneyPromptTv.setText("余额不足，请选择其他方式支付");
                    payDoTv.setText("立即支付");
                    payDoTv.setBackgroundResource(payButtonDisabledBg);
                    payDoTv.setEnabled(false);
                }
                qrcodeFlag = "0";
            }
        } else if(payWay == Const.PAY_WAY.ALI_PAY.value) {
            aliPayIv.setBackgroundResource(aliPayNormal);
        } else if(payWay == Const.PAY_WAY.WEIXIN_PAY.value) {
            weixinPayIv.setBackgroundResource(weixinNormal);
        } else if(payWay == Const.PAY_WAY.YINLIAN_PAY.value) {
            unionPayIv.setBackgroundResource(unionPayNormal);
        } else if(payWay == Const.PAY_WAY.PLATMONEY_PAY.value) {
            platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
        }
    }

    /**
     * Handles the back icon and the three channel icons; every id and drawable is looked up by
     * name through ResourceUtil on each click. Selecting a channel presses its icon, resets the
     * others, sets the pay button to 立即支付 and stores the choice in configStore for the next visit.
     */
    @Override
    public void onClick(View v) {
        int payDoId = ResourceUtil.getResId(getPackageName(), "id", "payCenterDoTv");
        int ivBackId = ResourceUtil.getResId(getPackageName(), "id", "payCenterBackIv");
        int aliPayId = ResourceUtil.getResId(getPackageName(), "id", "payCenterAplayIv");
        int weixinPayId = ResourceUtil.getResId(getPackageName(), "id", "payCenterWeiXinIv");
        int unionPayId = ResourceUtil.getResId(getPackageName(), "id", "payCenterOnlineIv");
        int platMoneyPayId = ResourceUtil.getResId(getPackageName(), "id", "payCenterPlatMoneyIv");
        int aliPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zfby_p");
        int aliPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zfby_n");
        int weixinNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_wxzy_n");
        int weixinPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_wxzy_p");
        int unionPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zxy_n");
        int unionPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_zxy_p");
        int platMoneyPayNormal = ResourceUtil.getResId(getPackageName(), "drawable", "ic_pm_n");
        int platMoneyPayPressed = ResourceUtil.getResId(getPackageName(), "drawable", "ic_pm_p");
        if(v.getId() == payDoId) {
            if(canPay) {
                payDoTv.setEnabled(false);
                submitPayOrder();
            } else {
                PayCenterActivity.this.finish();
            }
        } else if(v.getId() == ivBackId) {
            // The back icon reports a cancel only while payment is still possible; after a plat
            // money result panel it just closes.
            if(DDGameInstace.mUserPayCallBack != null) {
                if(canPay) {
                    DDGameInstace.mUserPayCallBack.payFailed(Const.PAY_ERROR_CODE.CANCEL.value, "用户取消了");
                }
            }
            PayCenterActivity.this.finish();
        } else if(v.getId() == aliPayId) {
            // Like the matching branch of refreshPayWayView, but the choice is also saved; the
            // price returns to 元 and the plat money balance block and coin icon are hidden.
            float money = Integer.parseInt(payMoneyOriginal);
            rmbValueTv.setText(money / 100 + "元");
            platMoneyInfoLl.setVisibility(View.GONE);
            rmbValueIv.setVisibility(View.GONE);
            aliPayIv.setBackgroundResource(aliPayPressed);
            weixinPayIv.setBackgroundResource(weixinNormal);
            unionPayIv.setBackgroundResource(unionPayNormal);
            platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
            payDoTv.setText("立即支付");
            payDoTv.setBackgroundResource(payButtonBg);
            payDoTv.setEnabled(true);
            payType = Const.PAY_WAY.ALI_PAY.value;
            AppConfig.configStore.setPayType(payType);
            qrcodeFlag = "0";
        } else if(v.getId() == weixinPayId) {
            float money = Integer.parseInt(payMoneyOriginal);
            rmbValueTv.setText(money / 100 + "元");
            platMoneyInfoLl.setVisibility(View.GONE);
            rmbValueIv.setVisibility(View.GONE);
            aliPayIv.setBackgroundResource(aliPayNormal);
            weixinPayIv.setBackgroundResource(weixinPressed);
            unionPayIv.setBackgroundResource(unionPayNormal);
            platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
            // WeChat presence is checked on every selection, so installing or removing it between
            // visits changes qrcodeFlag.
            if(!QqUtil.isWeixinInstalled(this)) {
                payDoTv.setText("立即支付");
                payDoTv.setBackgroundResource(payButtonBg);
                payDoTv.setEnabled(true);
                qrcodeFlag = "1";
            } else {
                payDoTv.setText("立即支付");
                payDoTv.setBackgroundResource(payButtonBg);
                payDoTv.setEnabled(true);
                qrcodeFlag = "0";
            }
            payType = Const.PAY_WAY.WEIXIN_PAY.value;
            AppConfig.configStore.setPayType(payType);
        } else if(v.getId() == unionPayId) {
            float money = Integer.parseInt(payMoneyOriginal);
            rmbValueTv.setText(money / 100 + "元");
            platMoneyInfoLl.setVisibility(View.GONE);
            rmbValueIv.setVisibility(View.GONE);
            aliPayIv.setBackgroundResource(aliPayNormal);
            weixinPayIv.setBackgroundResource(weixinNormal);
            unionPayIv.setBackgroundResource(unionPayPressed);
            platMoneyPayIv.setBackgroundResource(platMoneyPayNormal);
            payDoTv.setText("立即支付");
            payDoTv.setBackgroundResource(payButtonBg);
            payDoTv.setEnabled(true);
            payType = Const.PAY_WAY.YINLIAN_PAY.value;
            AppConfig.configStore.setPayType(payType);
            qrcodeFlag = "0";
        } else if(v.getId() == platMoneyPayId) {
            // Plat money is only selected once requestPlatMoneyPay's reply arrives; qrcodeFlag is
            // reset here straight away.
            platMoneyPayIv.setEnabled(false);
            requestPlatMoneyPay();
            qrcodeFlag = "0";
        }
    }

    /**
     * Hands the server's pay parameter to a new PluginPayHelper; results come back through
     * pluginPayCallback.
     */
    private void launchPluginPay(String payParam) {
        PluginPayHelper payHelper = new PluginPayHelper(PayCenterActivity.this);
        payHelper.setCallback(pluginPayCallback);
        payHelper.pay(payParam);
    }

    /**
     * Receives the transaction number posted by startPay. A null or empty number shows an error
     * alert and leaves the screen open for another try; otherwise UPPayAssistEx.startPay is called
     * with the fixed unionPayMode, and its outcome arrives in onActivityResult.
     */
    private Handler payHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Checked first because the progress dialog is cancelable and may already have been
            // closed with the back key.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            //接收后台订单号
            if (msg.obj == null || ((String) msg.obj).length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PayCenterActivity.this);
                builder.setTitle("错误提示");
                builder.setMessage("网络连接失败,请重试!");
                builder.setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            } else {
                String tn = (String) msg.obj;
                LogUtil.log("--->>tn" + tn);
                UPPayAssistEx.startPay(PayCenterActivity.this, null, null, tn, unionPayMode);
            }
        }
    };

    /**
     * Callback for PluginPayHelper on the ALI_PAY path. onQueryStart moves to the UI thread before
     * showing a progress dialog and querying the status, so the dialog is created there whichever
     * thread the helper calls from; onPayFailed reports the failure to the server and to the game
     * and closes the screen.
     */
    private PluginPayHelper.PayResultCallback pluginPayCallback = new PluginPayHelper.PayResultCallback() {

        @Override
        public void onQueryStart() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onPayStartQuery();
                }
            });
        }

        @Override
        public void onPayFailed(final String code, final String message) {
            LogUtil.log("payinfo failed");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
            // The server gets the helper's own code and message, while the game callback gets
            // ALI_PAY_FAILED with the message appended.
            reportPayFailure(code, message);
            if(DDGameInstace.mUserPayCallBack != null) {
                DDGameInstace.mUserPayCallBack.payFailed(Const.PAY_ERROR_CODE.ALI_PAY_FAILED.value, "支付宝支付失败 errormsg = " + message);
            }
            PayCenterActivity.this.finish();//支付失败
        }

        @Override
        public void onPayResult(String payResult) {

        }
    };

    /**
     * Posts a failure to the pay status URL with Status "2" and the code and message joined, e.g.
     * code "7" and message "net" give "code = 7--errormsg = net". Replies and transport failures
     * are ignored, so callers notify the user and the game themselves.
     */
    private void reportPayFailure(String code, String message) {
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {

            }

            @Override
            public void onFailure(HttpJSONData jsonData) {

            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("OrderId", orderId);
        params.put("Status", "2");
        params.put("Message", "code = " + code + "--errormsg = " + message);
        params.put("hasapp", AppConfig.configStore.getHasApp());
        params.put("appparam", AppConfig.configStore.getAppParam());
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.payStatusUrl(this), params);
    }

    /**
     * Creates the server order for the chosen payType and, on a 200 reply, stores orderId and
     * calls startPay with the server's PayType and PayParam. The request carries the order fields,
     * device IMEI, cpsign, hasapp, appparam, qrcode and a sign built from an MD5 digest of the
     * concatenated fields. Status 208 opens the trial-account warning and login errors end the
     * screen; for plat money other errors replace the list with the failure panel, for other ways
     * they toast.
     */
    private void submitPayOrder() {
        // 0 means nothing selected; the button disabled by the caller is enabled again so the user
        // can pick a way and try again.
        if(payType == 0) {
            Toast.makeText(this, "请选择支付方式！", Toast.LENGTH_SHORT).show();
            payDoTv.setEnabled(true);
        } else {
            progressDialog = ProgressDialog.show(PayCenterActivity.this, "", "正在请求中", true, true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key cancels this dialog but not the request; setting payCancelled makes
            // onSuccess ignore the reply that still arrives.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        payCancelled = true;
                    }
                    // Returning false lets the dialog's normal back handling cancel it.
                    return false;
                }
            });

            HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onSuccess(HttpJSONData jsonData) {
                    progressDialog.dismiss();
                    payDoTv.setEnabled(true);
                    // A cancelled submit's reply is dropped and the flag cleared, so no channel is
                    // started for it.
                    if(payCancelled) {
                        payCancelled = false;
                    } else {
                        if(jsonData.getStatus() == 200) {
                            JSONObject jsonObj = jsonData.getResult();
                            orderId = jsonObj.optString("OrderId");
                            // This local hides the payType field: startPay follows the server's
                            // PayType, while the error branch below still reads the selected
                            // field.
                            int payType = jsonObj.optInt("PayType");
                            String payParam = jsonObj.optString("PayParam");
                            LogUtil.log("--->>payParam=" + payParam);
                            startPay(orderId, payType, payParam);
                        } else if(jsonData.getStatus() == Const.ERROR_CODE.LOGIN_FALIED.value || jsonData.getStatus() == 551){
                            if(DDGameInstace.mUserPayCallBack != null) {
                                DDGameInstace.mUserPayCallBack.payFailed("" + Const.PAY_ERROR_CODE.LOGIN_FALIED.value, "登录失效了");
                            }
                            // The stored auth is emptied and the login activity launched before
                            // this screen closes, after the game has been told the login expired.
                            AppConfig.configStore.setAuth("");
                            DDGameLoginActivity.launch(PayCenterActivity.this, 1);//重新登录
                            PayCenterActivity.this.finish();
                        } else if(jsonData.getStatus() == 208) {
                            // The reply only opens the binding prompt; the pay button is already
                            // enabled, so the user can submit again afterwards.
                            showNoAppAccountWarning();
                        }else {
                            // Here payType is the field, so the failure panel is used only when
                            // plat money was the selected way; the failure is also posted with the
                            // status and server message.
                            if(payType == Const.PAY_WAY.PLATMONEY_PAY.value) {
                                reportPayFailure("" + jsonData.getStatus(), jsonData.getErrormsg());
                                rmbValueLl.setVisibility(View.GONE);
                                payTypeListView.setVisibility(View.GONE);
                                payTypeListTv.setVisibility(View.GONE);
                                payTypeListLl.setVisibility(View.GONE);
                                platMoneySuccessLl.setVisibility(View.GONE);
                                platMoneyFailLl.setVisibility(View.VISIBLE);
                                platMoneyInfoLl.setVisibility(View.GONE);
                                // These statuses get a fixed network message; any other status
                                // shows the server's message. Either way canPay becomes false and
                                // the button only closes the screen.
                                switch(jsonData.getStatus()) {
                                    case 404:
                                    case 504:
                                    case 302:
                                    case 301:
                                    case 408:
                                        platMoneyFailTv.setText("网络异常，获取支付结果失败\n如有疑问请联系客服");
                                        break;
                                    default:
                                        platMoneyFailTv.setText(jsonData.getErrormsg());
                                        break;
                                }
                                canPay = false;
                                payDoTv.setText("返回游戏");
                                payDoTv.setBackgroundResource(payButtonBg);
                                payDoTv.setEnabled(true);
                            } else {
                                Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpJSONData jsonData) {
                    progressDialog.dismiss();
                    payDoTv.setEnabled(true);
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            });
            request.setLoading(false);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("gameorderid", gameOrderId);
            params.put("cpserverid", cpServerId);
            params.put("cproleid", cpRoleId);
            params.put("gameordername", gameOrderName);
            params.put("gamecoin", gameCoin);
            params.put("gamecoinname", gameCoinName);
            params.put("paymoney", payMoney);
            params.put("paytype", payType + "");
            params.put("deviceimei", AppConfig.configStore.getDeviceImei());
            params.put("cpsign", cpSign);
            // Digest input is the sign key followed by the fields in exactly this order with no
            // separators; payType is appended as decimal text. Changing the order or any value
            // changes the MD5 result and so the sign.
            String values = AppConfig.configStore.getSignKey() + gameOrderId +
                    cpServerId + cpRoleId + gameOrderName + gameCoin + gameCoinName + payMoney + payType + AppConfig.configStore.getDeviceImei();
            String md5 = Md5Util.md5(values);
            LogUtil.log("ras md5 values = " + md5);
            // The MD5 string is encrypted with RsaUtils, the result's bytes are Base64-encoded
            // with DEFAULT flags, which add line breaks, and that text is URL-encoded before being
            // sent as sign.
            String sign = RsaUtils.encrypt(md5);
            String signB64 = Base64.encodeToString(sign.getBytes(), Base64.DEFAULT);
            String signUrl = null;
            try {
                signUrl = URLEncoder.encode(signB64, "UTF-8");
                params.put("sign", signUrl);
                LogUtil.log("ras sign sign = " + signUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.put("hasapp", AppConfig.configStore.getHasApp());
            params.put("appparam", AppConfig.configStore.getAppParam());
            // Sent as "1" or "0"; startPay reads the reply's PayParam as QR image data only when
            // qrcodeFlag ends with "1".
            params.put("qrcode", qrcodeFlag);
            TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.submitPayUrl(this), params);
        }
    }

    /**
     * Reports the order as paid with Status "1" and waits for the server to confirm. On 200 the
     * game gets a PayOrderEntity with the order data and the current time in milliseconds, and the
     * screen finishes except for plat money. A REQUEST_FAILED status retries after 8 seconds until
     * count 3: calls 1 and 2 schedule the next, call 3 reports payFailed and finishes, so at most
     * three requests go out. Other statuses report DONT_KNOW and finish; transport failures are
     * ignored.
     */
    private void queryPayResult(final int count) {
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                // On retries and on the plat money path the dialog is already closed; dismissing
                // it again has no effect.
                progressDialog.dismiss();
                if (jsonData.getStatus() == 200) {
                    if(DDGameInstace.mUserPayCallBack != null) {
                        PayOrderEntity entity = new PayOrderEntity();
                        entity.gameOrderId = gameOrderId;
                        entity.gameServerId = cpServerId;
                        entity.gameRoleId = cpRoleId;
                        entity.orderId = orderId;
                        entity.money = payMoneyOriginal;
                        entity.gameCoin = gameCoin;
                        entity.gameCoinName = gameCoinName;
                        entity.payType = payType;
                        // payTime is client time in epoch milliseconds as text, taken when the
                        // confirmation arrives rather than when the user paid.
                        entity.payTime = "" + System.currentTimeMillis();
                        entity.userId = AppConfig.configStore.getUserId();
                        DDGameInstace.mUserPayCallBack.paySuccess(entity);
                        // Plat money keeps the activity open so the success panel and its 返回游戏
                        // button stay visible.
                        if(payType != Const.PAY_WAY.PLATMONEY_PAY.value) {
                            PayCenterActivity.this.finish();
                        }
                    }
                } else {
                    // The status is compared as text because Const.PAY_ERROR_CODE values are
                    // strings.
                    if (Const.PAY_ERROR_CODE.REQUEST_FAILED.value.equals("" + jsonData.getStatus())) {
                        if (count >= 3) {
                            if(DDGameInstace.mUserPayCallBack != null) {
                                DDGameInstace.mUserPayCallBack.payFailed("" + jsonData.getStatus(), jsonData.getErrormsg());
                            }
                            Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                            PayCenterActivity.this.finish();
                        } else {
                            // Posted on contentLl, so the retry runs on the UI thread eight
                            // seconds later with count increased by one.
                            contentLl.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryPayResult(count + 1);
                                }
                            }, 8000);
                        }
                    } else {
                        Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                        if(DDGameInstace.mUserPayCallBack != null) {
                            DDGameInstace.mUserPayCallBack.payFailed(Const.PAY_ERROR_CODE.DONT_KNOW.value, jsonData.getErrormsg() + "--errorcode = " + jsonData.getStatus());
                        }
                        PayCenterActivity.this.finish();
                    }
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {

            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("OrderId", orderId);
        params.put("Status", "1");
        params.put("Message", "");
        params.put("hasapp", AppConfig.configStore.getHasApp());
        params.put("appparam", AppConfig.configStore.getAppParam());
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.payStatusUrl(this), params);
    }

    /**
     * Shows a progress dialog and starts the first status report; used by the ALI_PAY callback and
     * by the WeChat plugin result on respCode "00".
     */
    private void onPayStartQuery() {
        progressDialog = ProgressDialog
                .show(PayCenterActivity.this, "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        queryPayResult(1);
    }

    /**
     * Called from onActivityResult with the data and sign fields of result_data and unionPayMode;
     * its result picks between the success and failure branches.
     */
    private boolean verifySign(String data, String sign, String mode) {
        // the signature is not checked on the client
        return true;
    }

    /**
     * Handles the UPPayAssistEx result. A null Intent returns without finishing; otherwise
     * pay_result is compared ignoring case with success, fail and cancel. Success goes through
     * verifySign and queryPayResult, while fail and cancel report to the server and the game;
     * afterwards the screen finishes after a toast, which is empty for any other pay_result value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        String msg = "";
        String payResult = data.getExtras().getString("pay_result");
        if (payResult.equalsIgnoreCase("success")) {
            // 支付成功后，extra中如果存在result_data，取出校验
            if (data.hasExtra("result_data")) {
                String result = data.getExtras().getString("result_data");
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String sign = resultJson.getString("sign");
                    String dataOrg = resultJson.getString("data");
                    boolean ret = verifySign(dataOrg, sign, unionPayMode);
                    if (ret) {
                        // 验证通过后，显示支付结果
                        msg = "支付成功！";
                        queryPayResult(1);
                    } else {
                        // 验证不通过后的处理
                        reportPayFailure("" + resultCode, "");
                        msg = "支付失败！";
                    }
                } catch (JSONException e) {

                }
            } else {
                // 未收到签名信息
                msg = "支付成功！";
                queryPayResult(1);
            }
        } else if (payResult.equalsIgnoreCase("fail")) {
            msg = "支付失败！";
            // fail passes the activity result code as text to the game, while cancel below sends
            // Const.PAY_ERROR_CODE.CANCEL.
            reportPayFailure("" + resultCode, "支付失败！");
            if (DDGameInstace.mUserPayCallBack != null) {
                DDGameInstace.mUserPayCallBack.payFailed("" + resultCode, msg);
            }
        } else if (payResult.equalsIgnoreCase("cancel")) {
            msg = "用户取消了支付";
            reportPayFailure("" + resultCode, "用户取消了支付");
            if (DDGameInstace.mUserPayCallBack != null) {
                DDGameInstace.mUserPayCallBack.payFailed(Const.PAY_ERROR_CODE.CANCEL.value, msg);
            }
        }
        // finish() runs right after any queryPayResult started above, so that query's reply
        // arrives for an activity that is already finishing.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        PayCenterActivity.this.finish();
    }

    /**
     * The system back key reports CANCEL to the game whenever a callback is set, without checking
     * canPay, and stops the SMS code timer before closing.
     */
    @Override
    public void onBackPressed() {
        if(DDGameInstace.mUserPayCallBack != null) {
            DDGameInstace.mUserPayCallBack.payFailed(Const.PAY_ERROR_CODE.CANCEL.value, "用户取消了");
        }
        if(codeCountDownTimer != null) {
            codeCountDownTimer.cancel();
            codeCountDownTimer = null;
        }
        super.onBackPressed();
    }

    /**
     * Result receiver for the WeChat plugin path. respCode "00" starts the status query through
     * onPayStartQuery and leaves the screen open for it; "01", "02" and "03" build failure, cancel
     * and unknown texts, any other code echoes respCode and the message, and each non-"00" result
     * is reported to the server and the game before finishing.
     */
    @Override
    public void a(com.ipaynow.wechatpay.plugin.manager.route.dto.a_2 carrierPayResult) {
        String respCode = carrierPayResult.a;
        String errorCode = carrierPayResult.b;
        String respMessage = carrierPayResult.c;

        StringBuilder builder = new StringBuilder();
        if (respCode.equals("00")) {//支付成功更新订单充值状态
            builder.append("交易状态:成功");
            onPayStartQuery();
        } else {
            if (respCode.equals("02")) {
                builder.append("交易状态:取消");
            } else if (respCode.equals("01")) {
                // e.g. respCode "01" with error code E and message M gives "交易状态:失败\n错误码:E原因:M",
                // which is also the message sent to reportPayFailure and payFailed.
                builder.append("交易状态:失败").append("\n").append("错误码:").append(errorCode).append("原因:" + respMessage);
            } else if (respCode.equals("03")) {
                builder.append("交易状态:未知").append("\n").append("原因:" + respMessage);
            } else {
                builder.append("respCode=").append(respCode).append("\n").append("respMsg=").append(respMessage);
            }
            LogUtil.log("pay return = " + builder.toString());
            reportPayFailure(respCode, builder.toString());
            if(DDGameInstace.mUserPayCallBack != null) {
                DDGameInstace.mUserPayCallBack.payFailed(respCode, builder.toString());
            }
            PayCenterActivity.this.finish();//支付失败
        }
    }

    /**
     * Shown for submit status 208: a confirm dialog with an HTML message whose right button closes
     * it and opens the phone binding dialog. The left button, hint and sub view are hidden,
     * leaving the right button as the only action.
     */
    private void showNoAppAccountWarning() {
        final DialogUtil.ConfirmDialog dialog = DialogUtil.createConfirmDialog(this);
        dialog.show();
        dialog.setMessage(Html.fromHtml("您还是试玩帐户，安全起见，\n建议您<font color=\"#FF3300\">绑定手机号</font>!"));
        dialog.getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showBindPhoneDialog();
            }
        });
        dialog.getLeftButton().setVisibility(View.GONE);
        dialog.getHintView().setVisibility(View.GONE);
        dialog.getSubView().setVisibility(View.GONE);
    }

    /**
     * Builds a fresh binding dialog each time and points the bindPhoneEt, bindPhoneCodeEt and
     * getCodeTv fields at its views, which sendVerifyCode and bindPhoneNumber read. Tapping the
     * first-try row dismisses it, and both that and the back key cancel the SMS countdown so it
     * stops updating a closed dialog.
     */
    private void showBindPhoneDialog() {
        View layout = LayoutInflater.from(this).inflate(ResourceUtil.getResId(getPackageName(), "layout", "bind_phone"), null);
        ScrollView scrollView = (ScrollView)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bind_frame"));
        bindPhoneEt = (EditText)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bindPhoneEt"));
        bindPhoneCodeEt = (EditText)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bindPhoneCodeEt"));
        getCodeTv = (TextView)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bindPhoneGetRoundedTv"));
        getCodeTv.setText("获取验证码");
        getCodeTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendVerifyCode();
            }
        });
        bindDoTv = (TextView)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bindPhoneDoTv"));
        bindDoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                bindPhoneNumber();
            }
        });
        firstTryLl = (LinearLayout)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "bindPhoneFirstTryTv"));
        firstTryLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                bindPhoneDialog.dismiss();
                if (codeCountDownTimer != null) {
                    codeCountDownTimer.cancel();
                    codeCountDownTimer = null;
                }
            }
        });
        // The contact label opens a QQ chat through QqUtil with the same number it displays.
        qqNumTv = (TextView)layout.findViewById(ResourceUtil.getResId(getPackageName(), "id", "qq_num_tv"));
        qqNumTv.setText("100000000");
        qqNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QqUtil.openQqChat(PayCenterActivity.this, "100000000");
            }
        });
        // Title-less device-default dialog sized to its content; outside touches do not close it.
        bindPhoneDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        bindPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindPhoneDialog.setContentView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bindPhoneDialog.setCanceledOnTouchOutside(false);
        bindPhoneDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (codeCountDownTimer != null) {
                        codeCountDownTimer.cancel();
                        codeCountDownTimer = null;
                    }
                }
                // Returning false keeps the default back handling, which still closes the dialog.
                return false;
            }
        });
        bindPhoneDialog.show();
    }

    /**
     * Requires both the phone number and the code to be non-empty after trimming, then posts them
     * to the bind URL. On 200 the stored binding flag becomes 1, the float view and notice are
     * created and the login callback gets the user id and auth; 551 and 552 report a login
     * failure, store 0 and finish; other statuses store 0 and toast. onFailure is empty.
     */
    private void bindPhoneNumber() {
        String mobile = bindPhoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = bindPhoneCodeEt.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "正在请求中", true, true);//弹出加载进度框
        progressDialog.setCanceledOnTouchOutside(false);
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                progressDialog.dismiss();
                if (jsonData.getStatus() == 200) {
                    Toast.makeText(PayCenterActivity.this, "绑定手机号码成功", Toast.LENGTH_SHORT).show();
                    AppConfig.configStore.setMobileBinded(1);//设置绑定状态
                    DDGameInstace.createFloatView();//创建悬浮窗
                    DDGameInstace.showNotice();
                    if(DDGameInstace.mUserCallback != null) {
                        DDGameInstace.mUserCallback.Success(AppConfig.configStore.getUserId(), AppConfig.configStore.getAuth());
                    }
                    // The binding dialog closes only on success; on other statuses it stays open
                    // so the user can correct the input.
                    bindPhoneDialog.dismiss();
                } else if(jsonData.getStatus() == 551 || jsonData.getStatus() == 552) {
                    DDGameInstace.loginFailed(jsonData.getErrormsg());
                    AppConfig.configStore.setMobileBinded(0);//设置绑定状态
                    PayCenterActivity.this.finish();
                } else {
                    AppConfig.configStore.setMobileBinded(0);//设置绑定状态
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {

            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("code", code);
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getBindPhoneUrl(this), params);
    }

    /**
     * Requests an SMS code for the trimmed phone number with type "4". On 200 the button is greyed
     * and unclickable for 60 seconds, its text counting down as 重新获取(N); onFinish restores
     * bg_pwd_org_style, clickability and the 获取验证码 text. The timer is kept in codeCountDownTimer
     * so leaving the dialog can cancel it.
     */
    private void sendVerifyCode() {
        String mobile = bindPhoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "正在请求中", true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        HttpRequest request = new HttpRequest().setCallback(new HttpRequest.HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(HttpJSONData jsonData) {
                progressDialog.dismiss();
                if (jsonData.getStatus() == 200) {//发送验证码成功
                    getCodeTv.setClickable(false);
                    Toast.makeText(PayCenterActivity.this, "验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
                    int getCodeTimeGreyId = ResourceUtil.getResId(getPackageName(), "drawable", "bg_pwd_prompt_style");
                    getCodeTv.setBackgroundResource(getCodeTimeGreyId);
                    // With 60000 ms and 1000 ms ticks, millisUntilFinished / 1000 truncates, e.g.
                    // 59500 ms left shows 重新获取(59).
                    codeCountDownTimer = new CountDownTimer(60000, 1000) {

                        @Override
                        public void onFinish() {
                            if (getCodeTv != null) {
                                int getCodeTimeOrgId = ResourceUtil.getResId(getPackageName(), "drawable", "bg_pwd_org_style");
                                getCodeTv.setBackgroundResource(getCodeTimeOrgId);
                                getCodeTv.setClickable(true);
                                getCodeTv.setText("获取验证码");
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (getCodeTv != null) {
                                getCodeTv.setText("重新获取" + "(" + millisUntilFinished / 1000 + ")");
                            }
                        }
                    };
                    codeCountDownTimer.start();
                } else if(jsonData.getStatus() == 551 || jsonData.getStatus() == 552) {
                    // A login failure is handed to DDGameInstace.loginFailed, and the dialog and
                    // this screen stay open.
                    DDGameInstace.loginFailed(jsonData.getErrormsg());
                }else {//显示错误信息
                    Toast.makeText(PayCenterActivity.this, jsonData.getErrormsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpJSONData jsonData) {

            }
        });
        request.setLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "4");
        params.put("mobile", mobile);
        TaskUtil.execute(TaskUtil.Type.commit, request, ApiUrls.getSendCodeUrl(this), params);
    }
}
