/*
 * Stand-in for the app store's self-update SDK, which can't be had here: the update downloader. Nothing is ever
 * downloaded, so nothing verifies and nothing is installed.
 */
package com.xiaomi.market.sdk;

final class MarketDownloader {
    final UpdateState updateState = new UpdateState();

    static final class UpdateInfo {
        String resolveSource;
    }

    static final class UpdateState {
        String rawInfo;
        UpdateInfo appInfo;
        UpdateInfo updateInfo;

        void applyAppInfo() {
            updateInfo = appInfo;
        }
    }

    /** Resolves a downloaded path against the source; the stand-in keeps the path. */
    String resolvePath(String path, String resolveSource) {
        return path;
    }

    /** Verifies a downloaded APK; the stand-in downloaded nothing, so nothing verifies. */
    boolean verifyApk(String path) {
        return false;
    }

    /** Installs a verified APK; never reached. */
    void installApk(String path) {
    }
}
