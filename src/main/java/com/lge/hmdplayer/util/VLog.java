/*
 * Logging wrapper over android.util.Log. It prefixes every tag with "[LGHMD]" and every message
 * with the caller's file, line and method, taken from a stack trace. The v, d and i methods log
 * only when ENABLE_LOG is true; that flag is read once at class load from a system property. The
 * w, e, ew and p methods always log.
 */
package com.lge.hmdplayer.util;

import android.os.SystemProperties;
import android.util.Log;

public class VLog {

    public static final String MAIN_TAG = "HMDMAIN";
    /**
     * Used only to compute ENABLE_LOG in the static block.
     */
    private static boolean sIsLogEnable = true;

    private static final boolean ENABLE_LOG;
    private static final String LOG_TAG = "[LGHMD]";

    private static final int REAL_METHOD_POS = 2;

    static {
        // The property defaults to 1, so logging stays on unless it is set to 0. It is read only
        // once, so a later change takes effect only in a new process.
        sIsLogEnable = SystemProperties.getInt("persist.service.main.enable", 1) != 0;
        Log.i(LOG_TAG, "logServiceEnable 0 is log disable => logServiceEnable value : " + sIsLogEnable);
        ENABLE_LOG = sIsLogEnable;
    }

    private static String prefix() {
        // Stack index 0 is prefix, 1 is the public VLog method and 2 is that method's caller.
        // prefix must therefore be called directly from a VLog logging method; any extra wrapper
        // layer shifts the reported location. It builds a Throwable on every call.
        StackTraceElement realMethod = new Throwable().getStackTrace()[REAL_METHOD_POS];
        return "[" + realMethod.getFileName() + ":" + realMethod.getLineNumber() + ":"
        + realMethod.getMethodName() + "()] ";
    }

    public static void v(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.v(LOG_TAG + tag, prefix() + msg);
        }
    }
    /**
     * The single-argument forms log the fixed message "called" to trace method entry.
     */
    public static void v(String tag) {
        if (ENABLE_LOG) {
            Log.v(LOG_TAG + tag, prefix() + "called");
        }
    }

    public static void d(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.d(LOG_TAG + tag, prefix() + msg);
        }
    }

    public static void d(String tag) {
        if (ENABLE_LOG) {
            Log.d(LOG_TAG + tag, prefix() + "called");
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (ENABLE_LOG) {
            Log.d(LOG_TAG + tag, prefix() + msg,tr);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (ENABLE_LOG) {
            Log.i(LOG_TAG + tag, prefix() + msg,tr);
        }
    }

    public static void i(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.i(LOG_TAG + tag, prefix() + msg);
        }
    }

    public static void i(String tag) {
        if (ENABLE_LOG) {
            Log.i(LOG_TAG + tag, prefix() + "called");
        }
    }

    public static void w(String tag, String msg) {
        // w will be enable always
        Log.w(LOG_TAG + tag, prefix() + msg);

    }
    public static void w(String tag, String msg, Exception ex) {
        // w will be enable always
        Log.w(LOG_TAG + tag, prefix() + msg,ex);

    }
    public static void w(String tag) {
        // w will be enable always
        Log.w(LOG_TAG + tag, prefix() + "called");

    }

    public static void e(String tag, String msg) {
        // e will be enable always
        Log.e(LOG_TAG + tag, prefix() + msg);

    }

    public static void e(String tag, String msg, Exception ex) {
        // e will be enable always
        Log.e(LOG_TAG + tag, prefix() + msg,ex);

    }

    /**
     * Error-level counterpart of the "called" trace, logged even when ENABLE_LOG is false.
     */
    public static void ew(String tag) {
        // e will be enable always
        Log.e(LOG_TAG + tag, prefix() + "called");

    }

    /**
     * Logs at debug level but ignores ENABLE_LOG, unlike d.
     */
    public static void p(String tag, String msg) {
        Log.d(LOG_TAG + tag, prefix() + msg);
    }
}
