/*
 * Stand-in for the app store's self-update SDK, which can't be had here: the store is never reached and no
 * update is offered.
 */
package com.xiaomi.market.sdk;

import android.content.Context;

public final class XiaomiUpdateAgent {
    private XiaomiUpdateAgent() {
    }

    public static void a() {
    }

    /** Keeps the context for the SDK's helpers and checks nothing; no download is started. */
    public static void update(Context context) {
        AppContext.init(context);
        UpdateCheckLog.debug("MarketUpdateAgent", "app store not reachable, no update offered");
    }
}
