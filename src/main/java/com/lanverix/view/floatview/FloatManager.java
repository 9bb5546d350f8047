/*
 * Drives the floating SDK icon and its pop-up menu in the app's window manager. showFloat adds a
 * FloatView and hooks clickListener to it. A click schedules, on the main-thread handler, the
 * creation of a MenuFloatView and a side-specific PopupWindow anchored to the icon, and records in
 * PreferebceManager that the menu is showing, a flag FloatView also reads. hideMenu and hideFloat
 * undo these steps, menu first. One WindowManager.LayoutParams instance is handed to both
 * FloatView and MenuFloatView, so the two windows share position and flags.
 */
package com.lanverix.view.floatview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanverix.DDGameInstace;
import com.lanverix.activity.WebViewActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.utils.ResourceUtil;

public class FloatManager{
    /**
     * Guards showFloat and hideFloat so the icon window is added once and removed once per show.
     */
    private boolean floatShown;
    private Context context;
    private WindowManager windowManager;

    private View menuView;
    private boolean rightSide;
    private PopupWindow popupWindow;
    /**
     * Delay before the menu is built: 100 ms when the icon currently reports visible, 20 ms
     * otherwise.
     */
    private int delayMillis;
    private FloatView floatView;
    private MenuFloatView menuFloatView;
    /**
     * Filled in by the FloatView constructor and then reused for MenuFloatView, so the menu window
     * is added with whatever position the icon last had.
     */
    private WindowManager.LayoutParams layoutParams;
    private boolean iconVisible;
    private PreferebceManager preferenceManager;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
        }
    };

    public FloatManager(Context context) {
        layoutParams = new WindowManager.LayoutParams();
        floatView = null;
        floatShown = false;
        delayMillis = 20;
        this.context = context;
        preferenceManager = new PreferebceManager(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private NoDuplicateClickListener clickListener = new NoDuplicateClickListener() {
        @Override
        public void onNoDuplicateClick(View view) {
            // floatView must already exist; this listener is only attached in showFloat.
            iconVisible = floatView.isVisible();
            rightSide = preferenceManager.isRightSide();
            if (iconVisible) {
                delayMillis = 100;
            } else {
                delayMillis = 20;
            }
            iconVisible = false;
            // Building the menu in a delayed post to the main looper keeps all window changes on
            // the UI thread and after the chosen delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuFloatView = new MenuFloatView(context, layoutParams, windowManager);
                    menuFloatView.setOnClickListener(new NoDuplicateClickListener() {
                        @Override
                        public void onNoDuplicateClick(View view) {
                            hideMenu();
                        }
                    });
                    windowManager.addView(menuFloatView, layoutParams);
                    // rightSide comes from the side the icon was last dropped on; the layout, the
                    // animation style and the popup gravity all follow it.
                    if (rightSide) {
                        int menuRightLayoutId = ResourceUtil.getResId(context.getPackageName(), "layout", "float_layout_right");
                        menuView = View.inflate(context, menuRightLayoutId, null);
                    } else {
                        int menuLeftLayoutId = ResourceUtil.getResId(context.getPackageName(), "layout", "float_layout_left");
                        menuView = View.inflate(context, menuLeftLayoutId, null);
                    }
                    //绑定
                    bindMenuViews();
                    popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setTouchable(true);
                    popupWindow.setClippingEnabled(false);
                    if (rightSide) {
                        int id = ResourceUtil.getResId(context.getPackageName(), "style", "MenuRightAnimation");
                        popupWindow.setAnimationStyle(id);
                        popupWindow.showAtLocation(floatView, Gravity.RIGHT, 0, 0);
                        preferenceManager.setMenuShowing(true);
                    } else {
                        int id = ResourceUtil.getResId(context.getPackageName(), "style", "MenuLeftAnimation");
                        popupWindow.setAnimationStyle(id);
                        popupWindow.showAtLocation(floatView, Gravity.LEFT, 0, 0);
                        preferenceManager.setMenuShowing(true);
                    }
                    // Stops the icon's hide and edge timers while the menu is open so it does not
                    // fade; hideMenu restarts the hide timer.
                    cancelFloatTimers();
                }
            }, delayMillis);
        }
    };

    /**
     * Can be called repeatedly: after the first call popupWindow is null and nothing happens.
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private void bindMenuViews() {
        int userCenterTvId = ResourceUtil.getResId(context.getPackageName(), "id", "user_center_tv");
        TextView userCenterTV = menuView.findViewById(userCenterTvId);

        int hideTvId = ResourceUtil.getResId(context.getPackageName(), "id", "hide_tv");
        TextView hideTv = menuView.findViewById(hideTvId);

        userCenterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserCenter();
            }
        });
        hideTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the whole float through DDGameInstace and stores in AppConfig that it
                // should not be shown.
                DDGameInstace.removeFloatView();
                AppConfig.configStore.setFloatVisible(false);
            }
        });
    }

    private void openUserCenter() {
        // Without an auth token the user center is not opened; a login failure is reported with a
        // message asking the user to log in first.
        if (TextUtils.isEmpty(AppConfig.configStore.getAuth())) {
            DDGameInstace.loginFailed("请先登录");
        } else {
            // The page URL reaches WebViewActivity under the "url" key; the optional callback is
            // told only after the activity start is requested.
            Intent intent = new Intent(context, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", AppConfig.getUserCenterUrl());
            intent.putExtras(bundle);
            context.startActivity(intent);
            if (DDGameInstace.mUserCenterCallback != null) {
                DDGameInstace.mUserCenterCallback.openUserCenter();
            }
        }
    }

    public void showFloat() {
        if (!floatShown) {
            // A new FloatView is created on each show; it restores its saved position and starts
            // its own hide timer.
            floatView = new FloatView(context, layoutParams, windowManager);
            floatView.setNoDuplicateClickListener(clickListener);
            windowManager.addView(floatView, layoutParams);
            floatShown = true;
        }
    }

    public void hideFloat() {
        if (floatShown) {
            // Timers and a pending menu build or removal are cancelled before removal so nothing
            // is scheduled for the removed icon.
            cancelFloatTimers();
            handler.removeCallbacksAndMessages(null);
            // The menu window goes before the icon; menuFloatView is non-null only between a
            // click's delayed build and hideMenu.
            if (menuFloatView != null) {
                dismissPopup();
                windowManager.removeView(menuFloatView);
                preferenceManager.setMenuShowing(false);
                menuFloatView = null;
            }
            windowManager.removeView(floatView);
            floatShown = false;
        }
    }

    public void hideMenu() {
        dismissPopup();
        // The popup is dismissed at once and the menu window is removed 200 ms later on the main
        // thread. The hide timer restarts only if a menu window was actually removed, but
        // menuFloatView is cleared in either case.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuFloatView != null) {
                    windowManager.removeView(menuFloatView);
                    preferenceManager.setMenuShowing(false);
                    startFloatTimer();
                }
                menuFloatView = null;
            }
        }, 200);
    }

    public void startFloatTimer() {
        // Does nothing when showFloat has not run yet.
        if (floatView != null) {
            floatView.startHideTimer();
        }
    }

    public void cancelFloatTimers() {
        if (floatView != null) {
            floatView.cancelHideTimer();
            floatView.cancelSecondTimer();
        }
    }

}
