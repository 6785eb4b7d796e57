/*
 * Two static helpers that build a Toast and show it at once; the resource-id form always uses the
 * short duration.
 */
package com.gallalio.android.barmaker;

import android.content.Context;
import android.widget.Toast;

/**
 * Short-hand for showing a toast.
 */
public final class Toaster {

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
