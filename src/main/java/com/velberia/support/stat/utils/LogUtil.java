/*
 * Logs under the tag "StatAgent" only while setOut(true) is in effect, so messages are dropped,
 * unformatted, by default. format fills {} placeholders from left to right.
 */
package com.velberia.support.stat.utils;

import android.util.Log;

/**
 * The SDK's log: messages with {} placeholders, written only when output is switched on (debug).
 */
public class LogUtil {
    private static final String TAG = "StatAgent";
    /**
     * volatile so that a switch made on one thread is seen by loggers on other threads.
     */
    private static volatile boolean out;

    private LogUtil() {
    }

    public static void setOut(boolean enabled) {
        out = enabled;
    }

    /**
     * Replaces each {} in turn with the next argument.
     */
    static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        // Stops at whichever runs out first. Surplus arguments are ignored and surplus {} stay
        // literal: format("a{}b{}", 1) gives "a1b{}".
        while (argIndex < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        return sb.toString();
    }

    public static void d(String msg, Object... args) {
        if (out) {
            Log.d(TAG, format(msg, args));
        }
    }

    public static void e(String msg, Object... args) {
        if (out) {
            Log.e(TAG, format(msg, args));
        }
    }

    /**
     * This overload is chosen whenever a Throwable is the second argument, so its stack trace is
     * logged instead of being used as a placeholder value.
     */
    public static void e(String msg, Throwable tr, Object... args) {
        if (out) {
            Log.e(TAG, format(msg, args), tr);
        }
    }
}
