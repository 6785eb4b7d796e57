/*
 * Stand-in for the app store's self-update SDK, which can't be had here: the store's answer is never received,
 * so there is nothing to parse.
 */
package com.xiaomi.market.sdk;

final class UpdateInfoParser {
    private UpdateInfoParser() {
    }

    static MarketDownloader.UpdateInfo parse(String rawInfo) {
        return null;
    }
}
