package com.lanverix.data;

import java.io.Serializable;

/** The platform's start data, fetched by DDGameInstace.init. */
public class StartData implements Serializable {
    public boolean isLoadSuccess;
    public int isStop;
    public String stopReason;
    public int nowVersion;
    public String PackageUrl;
    public String notice;
}
