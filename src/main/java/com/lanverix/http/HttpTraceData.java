/*
 * Timings of one image request, handed to ImageLoaderUtilV2's trace hook: each set call records
 * the current time of its step.
 */
package com.lanverix.http;

/**
 * Fields are public and set without checks, so a step whose set call never ran stays 0, and a span
 * such as dnsEnd - dnsStart means something only when both of its marks were set.
 */
public class HttpTraceData {
    public String url;
    public String type;
    public int code;
    public Throwable error;
    /**
     * Each holds the wall-clock millisecond at which its set call ran; for example, start 1000 and
     * end 1350 give a 350 ms request.
     */
    public long start, end, dnsStart, dnsEnd, tcpStart, tcpEnd, requestStart, requestEnd,
            responseStart, responseEnd, inputStart, inputEnd;

    /**
     * This is wall-clock time, so a change to the device clock between two marks skews the span
     * between them.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setStart() {
        start = now();
    }

    public void setEnd() {
        end = now();
    }

    public void setDnsStart() {
        dnsStart = now();
    }

    public void setDnsEnd() {
        dnsEnd = now();
    }

    public void setTcpStart() {
        tcpStart = now();
    }

    public void setTcpEnd() {
        tcpEnd = now();
    }

    public void setRequestStart() {
        requestStart = now();
    }

    public void setRequestEnd() {
        requestEnd = now();
    }

    public void setResponseStart() {
        responseStart = now();
    }

    public void setResponseEnd() {
        responseEnd = now();
    }

    public void setInputStart() {
        inputStart = now();
    }

    public void setInputEnd() {
        inputEnd = now();
    }
}
