package com.lanverix.utils;

/** One entry of the image loader's request error log. */
public class HttpRequestErrorLogData {
    public final int statusCode;
    public final String url;
    public final String errorMessage;
    public final int time;
    public final int startTime;

    public HttpRequestErrorLogData(int statusCode, String url, String errorMessage, int time, int startTime) {
        this.statusCode = statusCode;
        this.url = url;
        this.errorMessage = errorMessage;
        this.time = time;
        this.startTime = startTime;
    }

    /** One log line: start second, status, milliseconds taken, URL and error. */
    @Override
    public String toString() {
        return startTime + "\t" + statusCode + "\t" + time + "\t" + url + "\t" + errorMessage;
    }
}
