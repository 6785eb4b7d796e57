/*
 * Maps result codes -1 and -2 to toast messages; any other code shows nothing.
 */
package com.xiaomi.market.sdk;

import android.os.Handler;
import android.os.Looper;

final class ToastUtils {
    public static void showResultToast(int code) {
        switch (code) {
            case -2:
                postToast(ResultCode.minusTwoMessage);
                return;
            case -1:
                postToast(ResultCode.minusOneMessage);
                return;
            default:
                return;
        }
    }

    private static void postToast(int messageRes) {
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(new ToastMessageTask(messageRes));
    }
}
