/*
 * The platform server's answer: {"status":…,"errormsg":…,"result":{…}}. A reply that is not such
 * JSON, or a failed request, gives the status passed to the constructor and the error message.
 */
package com.lanverix.http;

import org.json.JSONObject;

public class HttpJSONData {
    private final int status;
    private final String errormsg;
    private final JSONObject result;

    public HttpJSONData(int status, String errormsg, JSONObject result) {
        this.status = status;
        this.errormsg = errormsg;
        this.result = result;
    }

    public static HttpJSONData parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject result = json.optJSONObject("result");
            return new HttpJSONData(json.optInt("status"), json.optString("errormsg"),
                    result != null ? result : new JSONObject());
        } catch (Exception e) {
            return new HttpJSONData(-1, "数据解析失败", new JSONObject());
        }
    }

    public int getStatus() {
        return status;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public JSONObject getResult() {
        return result;
    }
}
