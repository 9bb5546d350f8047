/*
 * Runs platform requests off the main thread and delivers their callbacks on the main looper:
 * onStart, then onSuccess with the parsed answer, or onFailure when the network fails.
 */
package com.lanverix.utils;

import android.os.Handler;
import android.os.Looper;

import com.lanverix.config.LogUtil;
import com.lanverix.http.HttpJSONData;
import com.lanverix.http.HttpRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskUtil {

    public enum Type {
        commit
    }

    /**
     * A cached pool makes threads on demand and reuses idle ones, so one request never waits in a
     * queue behind another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Type type, final HttpRequest request, final String url, Map params) {
        // params is copied into a String-to-String form before the worker thread reads it; a null
        // params throws here, on the caller's thread.
        final Map<String, String> form = new HashMap<String, String>(params);
        final HttpRequest.HttpCallback callback = request.getCallback();
        // Both callbacks go through this main-looper handler, so they run on the UI thread
        // whatever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // onStart is posted from this worker before the result is, so it always runs
                // before onSuccess or onFailure.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                HttpJSONData answer;
                boolean failed = false;
                // Any exception from post becomes an answer with code -1, a network-error message
                // and an empty JSON body, which goes to onFailure; any answer that post returns
                // goes to onSuccess whatever its own code is.
                try {
                    answer = request.post(url, form);
                } catch (Exception e) {
                    LogUtil.log("request failed: " + url + " " + e);
                    answer = new HttpJSONData(-1, "网络异常，请检查网络", new JSONObject());
                    failed = true;
                }
                // These are copied into final locals because the anonymous Runnable below can
                // capture only final values.
                final HttpJSONData data = answer;
                final boolean failure = failed;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure) {
                            callback.onFailure(data);
                        } else {
                            callback.onSuccess(data);
                        }
                    }
                });
            }
        });
    }
}
