/*
 * Posts a form to the platform server with HttpURLConnection, sending the session (AUTH), the
 * device id (DEVICEID) and the app id (APPID) as headers, and parses the reply into HttpJSONData.
 * TaskUtil runs it off the main thread and hands the outcome to its HttpCallback.
 */
package com.lanverix.http;

import com.lanverix.config.AppConfig;
import com.lanverix.utils.IoUtils;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {

    public interface HttpCallback {
        void onStart();

        void onProgress(int progress);

        void onSuccess(HttpJSONData data);

        void onFailure(HttpJSONData data);
    }

    /** Receives the timings of a finished request. */
    public interface TraceHook {
        void onTrace(HttpTraceData data);
    }

    private HttpCallback callback;
    private boolean loading = true;
    private boolean cacheable = true;

    public HttpRequest setCallback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /** Posts params to url; throws on a network failure. */
    public HttpJSONData post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(cacheable);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("AUTH", AppConfig.configStore.getAuth());
            connection.setRequestProperty("DEVICEID", AppConfig.configStore.getDeviceImei());
            connection.setRequestProperty("APPID", AppConfig.configStore.getAppId());
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new HttpJSONData(code, "网络异常，请稍后重试", new JSONObject());
            }
            return HttpJSONData.parse(IoUtils.readStream(connection.getInputStream(), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
