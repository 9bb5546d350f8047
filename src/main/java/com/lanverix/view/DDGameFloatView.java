/*
 * A floating button placed in its own window through WindowManager. After inflation it sets the
 * window's layout params, wires the menu entries and starts an idle timer. Touches drive the
 * state: dragging moves the window, and releasing after a drag slides it in 50px steps to the
 * nearer screen edge through handler messages 10002 and 10003. A tap toggles a side menu:
 * contentLayout when docked left, leftContentLayout when docked right. Two java.util.Timer tasks
 * post to a main-looper handler. Five seconds after a release, message 10000 swaps in a
 * transparent icon. 500 ms later, message 10001 swaps in an edge icon. A touch down cancels both
 * timers.
 */
package com.lanverix.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanverix.DDGameInstace;
import com.lanverix.activity.WebViewActivity;
import com.lanverix.config.AppConfig;
import com.lanverix.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class DDGameFloatView extends RelativeLayout {
    private ImageView iconView;
    private LinearLayout contentLayout;
    private TextView userCenterTv;
    private TextView backTv;

    private LinearLayout leftContentLayout;
    private TextView leftUserCenterTv;
    private TextView leftBackTv;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    /**
     * Which screen edge the button last docked to; it decides which of the two menus opens.
     */
    private boolean dockedLeft = true;
    /**
     * downX/downY are the touch point inside the view at ACTION_DOWN. Subtracting them from the
     * raw screen coordinates keeps the window's corner at the same offset from the finger.
     */
    private float downX;
    private float downY;
    /** 悬浮窗上次的y坐标 */
    private int savedY;
    boolean dragged;
    /**
     * x used by updatePosition(false) to snap to an edge; it is only ever set to 0 or screenWidth.
     */
    private float savedX;
    /**
     * Distance in pixels a finger must move along either axis before the gesture counts as a drag
     * instead of a tap.
     */
    private int touchSlop = 20;

    private View.OnClickListener clickListener;

    /**
     * True while an edge slide runs. Touch handling then stops sampling positions and changing
     * state, because the handler owns rawX.
     */
    private boolean animating = false;
    private int screenWidth;
    private int screenHeight;
    /**
     * Last screen coordinates of the finger; during a slide the handler advances rawX instead.
     */
    private float rawX;
    private float rawY;

    /**
     * Read by the hide task before it posts, so a cancelHide that races with an already-started
     * task still suppresses the message.
     */
    private boolean hideSuspended;
    private Timer hideTimer;
    private TimerTask hideTask;

    private boolean dockSuspended;
    private Timer dockTimer;

    private TimerTask dockTask;

    /**
     * Step budget and counter for the current slide, reset on each release after a drag.
     */
    private int maxSteps;
    private int stepCount;

    boolean expanded = false;
    private int downRawX;
    private int downRawY;
    boolean showing = false;

    /**
     * Runs on the main looper, so timer tasks coming from background threads can touch views only
     * through these messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Idle timeout: the transparent icon is shown unless the menu is open. The dock
                // timer is then armed, so the edge icon follows 500 ms later.
                case 10000:
                    if (!expanded) {
                        int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float_transparent");
                        iconView.setImageResource(resId);
                    }
                    cancelHide();
                    scheduleDock();
                    break;
                case 10001:
                    // Edge icon: dockedLeft picks "icon_float_right", otherwise "icon_float_left",
                    // and an open menu keeps its current icon.
                    cancelDock();
                    if (!expanded && dockedLeft) {
                        int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float_right");
                        iconView.setImageResource(resId);
                    } else if (!expanded && !dockedLeft) {
                        int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float_left");
                        iconView.setImageResource(resId);
                    }
                    break;
                case 10002:
                    // Slide left: each step moves rawX 50px toward 0, clamped at 0, places the
                    // window through updatePosition(true) and reposts this message after 5 ms.
                    // Example: a release at rawX 230 gives maxSteps 230/50+1 = 5, and the steps
                    // land on 180, 130, 80, 30, 0.
                    stepCount++;
                    if (stepCount <= maxSteps) {
                        rawX -= 50;
                        if (rawX < 0) {
                            rawX = 0;
                        }
                        updatePosition(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(10002);
                            }
                        }, 5);
                    }
                    // The flag clears once the edge or the step budget is reached. A final
                    // reposted message finds stepCount past maxSteps, so it does not move the
                    // window and does not repost.
                    if (rawX <= 0 || stepCount >= maxSteps) {
                        animating = false;
                    }
                    break;
                case 10003:
                    // Slide right, mirroring 10002 toward screenWidth. Example: with width 1080
                    // and a release at 900, maxSteps is 180/50+1 = 4, and the steps land on 950,
                    // 1000, 1050, 1080.
                    stepCount++;
                    if (stepCount <= maxSteps) {
                        rawX += 50;
                        if (rawX > screenWidth) {
                            rawX = screenWidth;
                        }
                        updatePosition(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(10003);
                            }
                        }, 5);
                    }
                    if (rawX >= screenWidth || stepCount >= maxSteps) {
                        animating = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public DDGameFloatView(Context context) {
        super(context);
    }

    public DDGameFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DDGameFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opens one menu at once, without animation; dragging an open menu calls it so the menu
     * follows the side under the finger. The left side shows contentLayout with no icon padding.
     * The right side shows leftContentLayout and gives the icon 360px of left padding. Both menus
     * are hidden first so only one is ever visible.
     */
    private void showContent(boolean isLeft) {
        expanded = true;
        int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float");
        iconView.setImageResource(resId);
        contentLayout.setAlpha(255);
        leftContentLayout.setAlpha(255);
        if (isLeft) {
            leftContentLayout.setVisibility(GONE);
            contentLayout.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);

            iconView.setPadding(0, 0, 0, 0);

        } else {
            contentLayout.setVisibility(GONE);
            leftContentLayout.setVisibility(GONE);
            leftContentLayout.setVisibility(VISIBLE);

            iconView.setPadding(360, 0, 0, 0);

        }
    }

    /**
     * With followFinger true the window follows the finger at rawX-downX, rawY-downY: a finger at
     * (500,800) grabbed at (30,40) puts it at (470,760). With followFinger false it snaps to savedX
     * and keeps the last y. Every call restores the opaque icon, and savedY always records the y
     * just applied.
     */
    private void updatePosition(boolean followFinger) {
        int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float");
        iconView.setImageResource(resId);
        if (followFinger) {
            layoutParams.x = (int) (rawX - downX);
            layoutParams.y = (int) (rawY - downY);
        } else {
            layoutParams.x = (int) savedX;
            layoutParams.y = savedY;
        }

        savedY = layoutParams.y;
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Opens WebViewActivity with the user-centre URL under the "url" extra, then notifies the
     * registered user-centre callback if one is set. Without a session it only reports the login
     * failure.
     */
    private void openUserCenter() {
        if (TextUtils.isEmpty(AppConfig.configStore.getAuth())) {
            DDGameInstace.loginFailed("请先登录");
            return;
        }

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", AppConfig.getUserCenterUrl());
        intent.putExtras(bundle);
        getContext().startActivity(intent);
        if (DDGameInstace.mUserCenterCallback != null) {
            DDGameInstace.mUserCenterCallback.openUserCenter();
        }
    }

    /**
     * Slides the matching menu in over 200 ms. The left menu enters from one of its own widths to
     * the left (-1) and the right menu from one width to the right (+1). Because fill-after is
     * off, the view ends at its layout position.
     */
    private void animateExpand() {
        expanded = true;
        // 水平方向从自身宽度之外滑入到原位置
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);
        translateAnimation.setFillEnabled(true);

        TranslateAnimation leftTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        leftTranslateAnimation.setDuration(200);
        leftTranslateAnimation.setFillAfter(false);
        leftTranslateAnimation.setFillEnabled(true);

        contentLayout.setAlpha(255);
        leftContentLayout.setAlpha(255);
        if (dockedLeft) {
            contentLayout.setVisibility(GONE);
            leftContentLayout.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);

            iconView.setPadding(0, 0, 0, 0);
            contentLayout.startAnimation(translateAnimation);

        } else {
            contentLayout.setVisibility(GONE);
            leftContentLayout.setVisibility(GONE);
            leftContentLayout.setVisibility(VISIBLE);

            iconView.setPadding(360, 0, 0, 0);
            leftContentLayout.startAnimation(leftTranslateAnimation);
        }
    }

    /**
     * Clears expanded, starts a 200 ms slide-out on the menu matching dockedLeft, then hides and
     * makes both menus transparent and removes the icon padding straight away.
     */
    public void collapse() {
        expanded = false;
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);
        translateAnimation.setFillEnabled(true);

        TranslateAnimation leftTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        leftTranslateAnimation.setDuration(200);
        leftTranslateAnimation.setFillAfter(false);
        leftTranslateAnimation.setFillEnabled(true);

        if (dockedLeft) {
            contentLayout.startAnimation(leftTranslateAnimation);
        } else {
            leftContentLayout.startAnimation(translateAnimation);
        }
        contentLayout.setAlpha(0);
        contentLayout.setVisibility(GONE);
        leftContentLayout.setAlpha(0);
        leftContentLayout.setVisibility(GONE);
        iconView.setPadding(0, 0, 0, 0);
    }

    /**
     * The showing guard keeps a second call from asking WindowManager to remove a view that is no
     * longer attached, which would throw.
     */
    public void removeFloat() {
        if (showing) {
            windowManager.removeView(this);
            showing = false;
        }
    }

    /**
     * Each call cancels the previous Timer and creates a new one with its own thread. After 5000 ms
     * it posts message 10000 unless cancelHide has set hideSuspended in the meantime.
     */
    public void scheduleHide() {
        cancelHide();
        hideSuspended = false;
        hideTimer = new Timer();
        hideTask = new TimerTask() {
            @Override
            public void run() {
                if (!hideSuspended) {
                    handler.sendEmptyMessage(10000);
                }
            }
        };
        hideTimer.schedule(hideTask, 5000);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dragged = false;
        // Views are found by resource name through ResourceUtil, so the inflated layout must
        // contain every one of these ids or the calls that follow fail with a
        // NullPointerException.
        iconView = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "image"));
        contentLayout = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "content_layout"));
        contentLayout.setVisibility(GONE);

        leftContentLayout = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "left_content_layout"));
        leftContentLayout.setVisibility(GONE);

        iconView.setPadding(0, 0, 0, 0);

        userCenterTv = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "user_center_tv"));
        leftUserCenterTv = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "left_user_center_tv"));

        backTv = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "back_tv"));
        leftBackTv = findViewById(ResourceUtil.getResId(getContext().getPackageName(), "id", "left_back_tv"));

        // Uses the application context, so the window service is not tied to a single activity.
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = getResources().getDisplayMetrics();
        // Screen size is read once here; it serves as the docking edges and the midline that picks
        // a side.
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;

        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.format = PixelFormat.RGBA_8888;

        // 设置FLAG：不获取焦点，窗口外的事件交给后面的窗口，并接收窗口外的触摸通知
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // 调整悬浮窗口至左上角
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值
        layoutParams.x = 0;
        // The initial position is the left edge, vertically centred; a 1920px-tall screen gives y
        // 960.
        layoutParams.y = screenHeight >> 1;

        savedY = layoutParams.y;

        // 设置悬浮窗口长宽数据
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Both user-centre entries first close the menu, then open the user centre.
        userCenterTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
                openUserCenter();
            }
        });

        leftUserCenterTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
                openUserCenter();
            }
        });

        // Both back entries store the float as hidden in the config store and then take the window
        // off screen.
        backTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.configStore.setFloatVisible(false);
                removeFloat();
            }
        });

        leftBackTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.configStore.setFloatVisible(false);
                removeFloat();
            }
        });

        // The idle countdown starts as soon as the view is inflated, before any touch.
        scheduleHide();
    }

    /**
     * Sets the flag before cancelling so a task already running skips its message. The references
     * are cleared so the next schedule call starts fresh.
     */
    public void cancelHide() {
        hideSuspended = true;
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    /**
     * Armed by message 10000, so the edge icon appears 500 ms after the fade; cancelDock mirrors
     * cancelHide.
     */
    public void scheduleDock() {
        dockSuspended = false;
        dockTimer = new Timer();
        dockTask = new TimerTask() {
            @Override
            public void run() {
                if (!dockSuspended) {
                    handler.sendEmptyMessage(10001);
                }
            }
        };
        dockTimer.schedule(dockTask, 500);
    }

    public void cancelDock() {
        dockSuspended = true;
        if (dockTimer != null) {
            dockTimer.cancel();
            dockTimer = null;
        }
        if (dockTask != null) {
            dockTask.cancel();
            dockTask = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positions are sampled only when no slide is running, so the handler's stepping of rawX
        // is not overwritten.
        if (!animating) {
            rawX = event.getRawX();
            rawY = event.getRawY();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the grab point in view and screen coordinates, restores the opaque icon
                // and stops both timers while the finger is down.
                if (!animating) {
                    dragged = false;

                    int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float");
                    iconView.setImageResource(resId);
                    downX = event.getX();
                    downY = event.getY();
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();

                    cancelHide();
                    cancelDock();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!animating) {
                    // Movement is measured against the grab point in screen coordinates. Once it
                    // exceeds 20px on either axis the gesture is a drag and the window follows the
                    // finger.
                    int dX = (int) (event.getRawX() - downRawX);
                    int dY = (int) (event.getRawY() - downRawY);
                    //还可以根据手指移动距离，和移动时间，判断是否发生拖拽
                    if (Math.abs(dX) > touchSlop || Math.abs(dY) > touchSlop) {
                        dragged = true;

                        // While the menu is open, its side switches at the screen midline: with
                        // width 1080, rawX up to 540 shows the left-side menu.
                        if (expanded) {
                            if (rawX <= screenWidth / 2) {
                                showContent(true);
                            } else {
                                showContent(false);
                            }
                        }

                        updatePosition(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!animating) {
                    // After a drag, the nearer edge is chosen by the midline and a slide toward it
                    // starts. dockedLeft is set before the first message is handled, because the
                    // handler runs it later on the same looper.
                    if (dragged) {
                        animating = true;
                        dragged = false;
                        if (rawX <= screenWidth / 2) {
                            stepCount = 0;
                            maxSteps = (int) rawX / 50 + 1;
                            handler.sendEmptyMessage(10002);
                            dockedLeft = true;
                        } else {
                            stepCount = 0;
                            maxSteps = (int) (screenWidth - rawX) / 50 + 1;
                            handler.sendEmptyMessage(10003);
                            dockedLeft = false;
                        }
                    } else {
                        // A tap toggles the menu, notifies any listener set through
                        // setOnClickListener and then snaps the window to the edge on the finger's
                        // side through savedX.
                        if (!expanded) {
                            int resId = ResourceUtil.getResId(getContext().getPackageName(), "drawable", "icon_float");
                            iconView.setImageResource(resId);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateExpand();
                                }
                            }, 500);
                        } else {
                            collapse();
                        }

                        if (clickListener != null) {
                            clickListener.onClick(this);
                        }

                        if (rawX <= screenWidth / 2) {
                            rawX = 0;
                            savedX = 0;
                            updatePosition(false);
                        } else {
                            rawX = screenWidth;
                            savedX = screenWidth;
                            updatePosition(false);
                        }
                    }
                }
                // Runs on every release, including one during a slide, restarting the 5 s idle
                // countdown.
                scheduleHide();
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // FLAG_WATCH_OUTSIDE_TOUCH delivers this event for touches outside the window. An
                // open menu closes, and when docked right the window is placed back at x =
                // screenWidth.
                if (expanded && !animating) {
                    collapse();
                    if (!dockedLeft) {
                        rawX = screenWidth;
                        savedX = screenWidth;
                        updatePosition(false);
                    }

                    scheduleHide();
                }
                break;
        }

        // Returns the result of the parent class's handling; the custom listener is invoked only
        // from the tap branch above.
        return super.onTouchEvent(event);
    }

    /**
     * Reports the showing flag, which removeFloat clears.
     */
    public boolean getIsShow() {
        return showing;
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
