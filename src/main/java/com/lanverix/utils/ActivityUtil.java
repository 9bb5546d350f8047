/*
 * Starts an activity from any context, with optional extras, and can then close the caller.
 */
package com.lanverix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtil {

    /** Starts cls with extras; finish closes the calling activity. */
    public static void startActivity(Context context, Class<?> cls, boolean finish, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A context that is not an activity has no task of its own, so the platform needs
        // FLAG_ACTIVITY_NEW_TASK to start from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // finish has no effect for a context that is not an activity.
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
