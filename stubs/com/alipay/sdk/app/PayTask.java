/*
 * Stand-in for the Alipay client (billing, not rebuilt): every payment answers unpaid, as a user
 * who cancels.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Pays the order; the answer reads "resultStatus=<code>;memo=<message>". */
    public String pay(String orderInfo) {
        return "resultStatus=6001;memo=用户取消";
    }
}
