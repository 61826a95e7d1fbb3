/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): its log, which writes
 * to Android's.
 */
package com.landicorp.android.eptapi.utils;

public final class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
