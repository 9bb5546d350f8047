/*
 * Shared by the job tests: the stand-in platform server on the manifest's port, the game launched
 * from the manifest as Android would, and waits for answers that come back from other threads.
 */
package com.lorvevio.chuangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanverix.DDGameInstace;
import com.lanverix.activity.DDGameLoginActivity;
import com.lanverix.stubserver.PlatformServer;
import com.lanverix.utils.ResourceUtil;
import com.lorvevio.chuangqi.channel.ChannelApiHelper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected static final int PORT = 8765;
    protected static PlatformServer server;
    private static int nextHandle = 100;
    private static int nextPhone = 1000;

    protected Application app;
    protected AppActivity game;
    protected ActivityController<AppActivity> gameController;
    /** The controller of the activity that startNext started last. */
    protected ActivityController<? extends Activity> nextController;

    @Before
    public void launchGame() throws Exception {
        if (server == null) {
            server = PlatformServer.start(PORT);
        }
        server.startData.nowVersion = 1;
        server.startData.isStop = 0;
        server.startData.notice = "";
        app = RuntimeEnvironment.getApplication();
        relaunch();
    }

    /** Launches the game from the manifest's launcher entry, as Android does, and waits for init. */
    protected void relaunch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        gameController = Robolectric.buildActivity(AppActivity.class, launch).setup();
        game = gameController.get();
        waitFor(() -> DDGameInstace.mStartData != null);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Lets background answers arrive for ms of real time, without moving the looper's clock. */
    protected static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Moves the looper's clock on, past NoDuplicateClickListener's interval and any delays. */
    protected static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static Fragment screen(DDGameLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(id("content_layout"));
    }

    /** The sid and pwd that the login URL gives Lua must be this user id and this session. */
    protected static void assertLoginOf(String url, String userId, String auth) {
        String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(auth.getBytes());
        assertTrue(url, url.contains("&sid=" + userId + "&pwd=" + token + "&"));
    }

    protected static int newHandle() {
        return nextHandle++;
    }

    /** A fresh phone number, unknown to the server. */
    protected static String newPhone() {
        return "139" + System.nanoTime() % 100000 + (nextPhone++);
    }

    /** The argument of the last call to the Lua function handle, or null. */
    protected static String luaArg(int handle) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.startsWith("call " + handle + " ")) {
                last = item.msg.substring(("call " + handle + " ").length());
            }
        }
        return last;
    }

    protected static String waitForLua(int handle) throws Exception {
        waitFor(() -> luaArg(handle) != null);
        return luaArg(handle);
    }

    /** Starts the activity that the app asked for last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        nextController = controller;
        return controller.get();
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the stand-in server down, as with a lost network, then starts a new one. */
    protected static void offline(Steps steps) throws Exception {
        server.stop();
        try {
            steps.run();
        } finally {
            server = PlatformServer.start(PORT);
        }
    }

    /** Waits for the lost-network message; the request's progress dialog must be gone by then. */
    protected static void awaitNetworkError() throws Exception {
        waitFor(() -> "网络异常，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    protected static int id(String name) {
        return ResourceUtil.getResId("com.lorvevio.chuangqi", "id", name);
    }

    protected static <V extends View> V view(Activity activity, String name) {
        return activity.findViewById(id(name));
    }

    protected static void type(Activity activity, String name, String text) {
        ((TextView) view(activity, name)).setText(text);
    }

    protected static void click(Activity activity, String name) {
        view(activity, name).performClick();
    }

    /** The window of that view class on the game's screen, or null. */
    protected <V extends View> V window(Class<V> type) {
        WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** Posts a form to the stand-in server as another device would, returning the JSON text. */
    protected static String post(String path, String auth, String... pairs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("AUTH", auth);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** A phone-registered account made on the server by another device; its name is the number. */
    protected static String phoneAccount() throws Exception {
        String phone = newPhone();
        post("user/sendcode", "", "type", "1", "mobile", phone);
        post("user/register", "", "type", "1", "mobile", phone, "code", server.codeFor(phone));
        return phone;
    }

    /** Lua asks for the login; the SDK's login activity comes up. */
    protected DDGameLoginActivity openLoginActivity(int loginHandle) throws Exception {
        ChannelApiHelper.setLoginCallbackHandler(loginHandle);
        ChannelApiHelper.login();
        DDGameLoginActivity login = startNext(DDGameLoginActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Lua asks for the login; the login screen comes up. */
    protected DDGameLoginActivity openLogin(int loginHandle) throws Exception {
        DDGameLoginActivity login = openLoginActivity(loginHandle);
        waitFor(() -> view(login, "loginEnterGameTv") != null);
        return login;
    }

    /** Whether the adapter told the game this, as its log line says. */
    protected static boolean adapterSaid(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dongdong")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /** Logs in through the login screen as a user types it; returns the string Lua got. */
    protected String loginAs(String account) throws Exception {
        int handle = newHandle();
        DDGameLoginActivity login = openLogin(handle);
        if (view(login, "auto_login_layout").getVisibility() == View.VISIBLE) {
            click(login, "changeAccountTv");
        }
        type(login, "loginUserEt", account);
        type(login, "loginPwdEt", "secret1");
        click(login, "loginEnterGameTv");
        return waitForLua(handle);
    }
}
