/*
 * Stand-in for the map SDK's SKLogging (com.zentatec.ngx.util): writes to android.util.Log while
 * logs are enabled.
 */
package com.zentatec.ngx.util;

import android.util.Log;

public final class SKLogging {

    private static volatile boolean enabled;

    private SKLogging() {
    }

    public static void enableLogs(boolean enable) {
        enabled = enable;
    }

    public static void writeLog(String tag, String message, int level) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
