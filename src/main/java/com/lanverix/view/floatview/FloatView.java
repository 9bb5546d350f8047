/*
 * Renders the draggable floating icon as its own window and changes its look over time. Touches
 * move the window with the finger, and on release it slides to the nearer screen edge in 16 ms
 * steps driven by message 2 of the main-thread handler. The end x, the y and the side are saved in
 * PreferebceManager for the next FloatView. Two java.util.Timer chains run off the UI thread and
 * only post messages: after 3 s idle the icon turns transparent (message 0), and 500 ms later it
 * shows the side-specific edge icon (message 1). Taps reach the click listener only when no drag
 * or slide is in progress.
 */
package com.lanverix.view.floatview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanverix.DDGameInstace;
import com.lanverix.config.LogUtil;
import com.lanverix.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FloatView extends ImageView {

    private boolean dragged = false;
    private boolean onRightSide = false;
    private boolean touching = false;       // finger touches the view
    /**
     * Set false when the icon fades or slides and true once the edge icon is shown; FloatManager
     * reads it to pick its menu delay.
     */
    private boolean visible;
    /**
     * Set by a touch outside the window; when true it lets the hide timer fire even if touching is
     * still set.
     */
    private boolean outside = false;

    /**
     * Cleared while a slide runs and restored after its last step, so taps during a slide are not
     * delivered.
     */
    private boolean clickable = true;
    private boolean sliding;

    private float savedTouchX;
    private float touchDownX;               // x coord in view
    private float touchDownY;               // y coord in view

    private NoDuplicateClickListener clickListener;
    private int iconNormal;
    private int iconTransparent;
    private int iconRight;
    private int iconLeft;

    private int edgeMargin;
    private Timer secondTimer;
    private TimerTask secondTimerTask;
    private Timer hideTimer;
    private TimerTask hideTimerTask;
    /**
     * Checked inside the hide timer task, and by ACTION_UP and ACTION_OUTSIDE to decide whether a
     * new hide timer must be started.
     */
    private boolean hideTimerCancelled;
    private boolean secondTimerCancelled;

    private PreferebceManager preferences = null;
    private boolean animating = false;
    private int slideSteps;
    private float slideDistance;
    private int slideIndex;
    private float rawX;                     // x coord on screen
    private float rawY;                     // y coord on screen
    /**
     * Window x at the start of a slide; each step subtracts a fraction of slideDistance from it.
     */
    private float slideStartX;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //开始隐藏
                case 0:
                    // The hide timer fired: fade to the transparent icon, drop the spent timer,
                    // and start the 500 ms timer that posts message 1.
                    visible = false;
                    setImageResource(iconTransparent);
                    cancelHideTimer();
                    startSecondTimer();

                    break;
                // show the half icon against the edge
                case 1:
                    // Shows the icon for the saved side: iconLeft when onRightSide is set,
                    // iconRight otherwise.
                    cancelSecondTimer();
                    visible = true;
                    if (onRightSide) {
                        setImageResource(iconLeft);
                    } else {
                        setImageResource(iconRight);
                    }
                    break;
                // one step of the slide towards the edge
                case 2:
                    visible = false;
                    // The message after the last step arrives with slideIndex one past slideSteps,
                    // so it restores clicks and then falls through to ending the animation below.
                    if (slideIndex == slideSteps + 1) {
                        clickable = true;
                    }
                    // The step count scales with the distance relative to screen width and is
                    // recomputed on every message. Example: edgeMargin 12, slideDistance 300 and
                    // screenWidth 1080 give 2*12*300/1080 = 6.67, truncated to 6 steps of 50 px.
                    slideSteps = (int) (2 * edgeMargin * Math.abs(slideDistance) / screenWidth);
                    if (slideIndex <= slideSteps) {
                        // Step i puts the window at slideStartX minus i/slideSteps of the distance,
                        // so the last step lands on slideStartX - slideDistance, the edge position
                        // held in rawX.
                        layoutParams.x = (int) (slideStartX - slideIndex * slideDistance / slideSteps);
                        windowManager.updateViewLayout(self, layoutParams);
                        slideIndex++;
                        // Each step schedules the next one about a frame (16 ms) later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                            }
                        }, 16);
                    } else {
                        // The slide is done; onTouchEvent handles touches again.
                        animating = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private View self = this;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private int screenWidth;

    public FloatView(Context context, WindowManager.LayoutParams params, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        int iconNormal = ResourceUtil.getResId(context.getPackageName(), "drawable", "icon_float");
        int iconTransparent = ResourceUtil.getResId(context.getPackageName(), "drawable", "icon_float_transparent");
        int iconRight = ResourceUtil.getResId(context.getPackageName(), "drawable", "icon_float_right");
        int iconLeft = ResourceUtil.getResId(context.getPackageName(), "drawable", "icon_float_left");

        this.iconNormal = iconNormal;
        this.iconTransparent = iconTransparent;
        this.iconRight = iconRight;
        this.iconLeft = iconLeft;

        layoutParams = params;
        dragged = false;
        // This margin only feeds the step count in message 2: landscape gives 20 and portrait
        // gives 12.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            edgeMargin = 20;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            edgeMargin = 12;
        }
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        preferences = new PreferebceManager(getContext());
        // init layoutParams
        params.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        params.format = PixelFormat.RGBA_8888;
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Position and side are restored from the last drop, so a recreated icon appears where the
        // user left it.
        params.x = (int) preferences
                .getLastX();
        params.y = (int) preferences.getLastY(0.0F);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onRightSide = preferences.isRightSide();
        // set appearance
        setImageResource(iconNormal);
        // The icon starts fully drawn and the 3 s fade countdown begins at once.
        startHideTimer();
    }

    private void moveWindow() {
        // sliding is true only when called from ACTION_UP; ACTION_MOVE always takes the other
        // branch.
        if (sliding) {
            clickable = false;
            // slideStartX is the start x and rawX the edge target here, so this is start minus
            // end; the steps of message 2 subtract fractions of it.
            slideDistance = slideStartX - rawX;
            slideIndex = 0;
            // y is fixed once from the release point; only x is animated.
            layoutParams.y = (int) (rawY - touchDownY);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }, 16);
        } else {
            // Keeps the touch point under the finger: window origin = screen coordinate minus the
            // offset inside the view.
            layoutParams.x = (int) (rawX - touchDownX);
            layoutParams.y = (int) (rawY - touchDownY);
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void startHideTimer() {
        LogUtil.log("--->>startTimerCount");
        hideTimerCancelled = false;
        hideTimer = new Timer();
        hideTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Fires unless the finger is down or the timer was cancelled; an outside touch
                // forces it regardless. It runs on the timer thread, so it only posts to the
                // handler.
                if (!(touching || hideTimerCancelled) || outside) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        hideTimer.schedule(hideTimerTask, 3000L);
    }

    public void cancelHideTimer() {
        LogUtil.log("--->>cancelTimerCount");
        // The flag is set before cancelling, so a task that has already started can still see it
        // and skip posting.
        hideTimerCancelled = true;
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (hideTimerTask != null) {
            hideTimerTask.cancel();
            hideTimerTask = null;
        }
    }

    public void startSecondTimer() {
        LogUtil.log("--->>startSecondTimerCount");
        secondTimerCancelled = false;
        secondTimer = new Timer();
        secondTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!secondTimerCancelled) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        secondTimer.schedule(secondTimerTask, 500L);
    }

    public void cancelSecondTimer() {
        LogUtil.log("--->>cancelSecondTimerCount");
        secondTimerCancelled = true;
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
        if (secondTimerTask != null) {
            secondTimerTask.cancel();
            secondTimerTask = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a slide every event is swallowed without effect, but true is still returned.
        if (!animating) {
            touching = true;
            outside = false;
            sliding = false;
            // Reset on every event; only ACTION_UP sets a real slide start.
            slideStartX = 0f;
            rawX = event.getRawX();
            rawY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log("--->>ACTION_DOWN");
                    dragged = false;
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    cancelHideTimer();
                    cancelSecondTimer();
                    break;

                case MotionEvent.ACTION_MOVE:
                    LogUtil.log("--->>ACTION_MOVE");
                    int moveX = Math.abs((int) (event.getX() - touchDownX));
                    int moveY = Math.abs((int) (event.getY() - touchDownY));
                    // Movement over 5 px on either axis from the down point counts as a drag;
                    // smaller jitter still ends as a tap.
                    if (moveX > 5 || moveY > 5) {
                        dragged = true;
                        setImageResource(iconNormal);
                        moveWindow();
                        // Dragging closes any open menu.
                        DDGameInstace.removeFloatViewMenu();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    LogUtil.log("--->>ACTION_UP");
                    touching = false;
                    // Integer division, e.g. a width of 1080 gives 540; a release at or left of it
                    // slides to the left edge.
                    float screenHalf = screenWidth / 2;
                    if (dragged) {
                        animating = true;
                        sliding = true;
                        savedTouchX = touchDownX;
                        dragged = false;
                        if (rawX <= screenHalf) {
                            // Left side: start at the current window x (touch minus offset) and
                            // end at x 0. Right side: start at the raw touch x and end at
                            // screenWidth plus the touch offset plus the icon width.
                            this.slideStartX = rawX - touchDownX;
                            rawX = 0;
                            onRightSide = false;
                        } else {
                            this.slideStartX = rawX;
                            rawX = screenWidth + touchDownX + self.getWidth();
                            onRightSide = true;
                        }
                        moveWindow();
                        // The slide's end x is saved, not the current position, together with y
                        // corrected by the touch offset.
                        preferences.setLastX(rawX);
                        preferences.setLastY(rawY - touchDownY);
                        preferences.setRightSide(onRightSide);
                        // Restarts the fade countdown that ACTION_DOWN cancelled.
                        if (hideTimerCancelled) {
                            startHideTimer();
                        }
                    } else {
                        setImageResource(iconNormal);
                        // A tap is delivered only when no running slide has disabled clicks.
                        if (clickListener != null && clickable) {
                            clickListener.onClick(this);
                        }
                    }
                    // The offsets are cleared so the next gesture starts from fresh ACTION_DOWN
                    // values.
                    touchDownY = 0;
                    touchDownX = 0;
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    LogUtil.log("--->>ACTION_OUTSIDE");

                    // With the menu open, a touch elsewhere closes the menu and lets the hide
                    // timer fire. Otherwise, a touch elsewhere changes nothing while the edge icon
                    // is shown. When it is not shown, the touch marks outside and restarts the
                    // fade countdown if that was cancelled.
                    if (preferences.isMenuShowing()) {
                        outside = true;
                        visible = false;
                        DDGameInstace.removeFloatViewMenu();
                    } else {
                        if (visible) {
                            outside = false;
                        } else {
                            outside = true;
                            if (hideTimerCancelled) {
                                startHideTimer();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        // Always consumes events, so the whole gesture keeps coming to this view.
        return true;
    }

    public void setNoDuplicateClickListener(NoDuplicateClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
