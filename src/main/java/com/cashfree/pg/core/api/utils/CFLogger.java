/*
 * One shared logger. String.valueOf makes a null message, such as a null exception message, log as
 * "null".
 */
package com.cashfree.pg.core.api.utils;

import android.util.Log;

/**
 * The library's logger; it writes to android.util.Log.
 */
public class CFLogger {

    private static final CFLogger INSTANCE = new CFLogger();

    public static CFLogger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
