package com.evvirio.neckmassager.util;

import android.util.Log;

/**
 * Logging. ce is used for the commands that change the device's state.
 */
public class DLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ce(String tag, String msg) {
        Log.e(tag, msg);
    }
}
