/* Stand-in for the app store's self-update SDK, which can't be had here: the application context it keeps. */
package com.xiaomi.market.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppContext {
    private static Context context;

    private AppContext() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    static PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
