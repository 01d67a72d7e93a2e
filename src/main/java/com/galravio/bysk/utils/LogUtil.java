/*
 * Thin wrappers over android.util.Log; the one-argument i logs under the fixed tag "bysk", and the
 * others take the caller's tag.
 */
package com.galravio.bysk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "bysk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
