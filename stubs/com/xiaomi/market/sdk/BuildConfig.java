/* Stand-in for the app store's self-update SDK, which can't be had here: its build flags. */
package com.xiaomi.market.sdk;

final class BuildConfig {
    static final boolean debug = false;

    private BuildConfig() {
    }
}
