/*
 * Writes logcat messages under tags prefixed "UpdateCheck-", splitting messages longer than 3000
 * characters into consecutive chunks. Debug output depends on a static flag seeded from the build
 * config, while info and error always write. Levels 0 to 4 map to error, warn, info, debug and
 * verbose in writeLog.
 */
package com.xiaomi.market.sdk;

import android.text.TextUtils;
import android.util.Log;

public final class UpdateCheckLog {
    /**
     * Public and non-final, so callers can switch debug output on or off at runtime.
     */
    public static boolean debugEnabled = BuildConfig.debug;

    private static String buildTag(String tag) {
        return "UpdateCheck-" + tag;
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            logWithLevel(buildTag(tag), message, 3);
        }
    }

    // Long messages are written in chunks of 3000 characters
    private static void logWithLevel(String tag, String message, int level) {
        if (TextUtils.isEmpty(message) || message.length() <= 3000) {
            writeLog(tag, message, level);
            return;
        }
        // Example: a 6000-character message runs chunks 0, 1 and 2. Chunk 2 has start equal to end
        // and is skipped, so exactly two 3000-character pieces are written.
        for (int chunk = 0; chunk <= message.length() / 3000; chunk++) {
            int start = chunk * 3000;
            int end = Math.min(message.length(), (chunk + 1) * 3000);
            if (start < end) {
                writeLog(tag, message.substring(start, end), level);
            }
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        String fullTag = buildTag(tag);
        if (TextUtils.isEmpty(message) || message.length() <= 3000) {
            writeError(fullTag, message, throwable);
            return;
        }
        // Each chunk passes the throwable again, so its stack trace is logged once per chunk.
        for (int chunk = 0; chunk <= message.length() / 3000; chunk++) {
            int start = chunk * 3000;
            int end = Math.min(message.length(), (chunk + 1) * 3000);
            if (start < end) {
                writeError(fullTag, message.substring(start, end), throwable);
            }
        }
    }

    public static void error(String tag, String message) {
        logWithLevel(buildTag(tag), message, 0);
    }

    private static void writeLog(String tag, String message, int level) {
        if (message == null) {
            message = "";
        }
        switch (level) {
            case 0:
                Log.e(tag, message);
                return;
            case 1:
                Log.w(tag, message);
                return;
            case 2:
                Log.i(tag, message);
                return;
            case 3:
                Log.d(tag, message);
                return;
            case 4:
                Log.v(tag, message);
                return;
            // Unknown level numbers are dropped without any output.
            default:
                return;
        }
    }

    private static void writeError(String tag, String message, Throwable throwable) {
        if (message == null) {
            message = "";
        }
        Log.e(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        logWithLevel(buildTag(tag), message, 2);
    }
}
