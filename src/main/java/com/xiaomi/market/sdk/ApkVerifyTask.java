package com.xiaomi.market.sdk;

import android.text.TextUtils;

/**
 * Runs the steps for one downloaded APK path; a null or empty path does nothing.
 */
final class ApkVerifyTask implements Runnable {
    final String apkPath;
    final MarketDownloader downloader;
    final boolean needsResolve;

    ApkVerifyTask(MarketDownloader marketDownloader, String path, boolean resolve) {
        this.downloader = marketDownloader;
        this.apkPath = path;
        this.needsResolve = resolve;
    }

    @Override
    public final void run() {
        if (TextUtils.isEmpty(this.apkPath)) {
            return;
        }
        MarketDownloader downloader = this.downloader;
        // Reload the app info if it or the update info is missing
        if (downloader.updateState.appInfo == null || downloader.updateState.updateInfo == null) {
            downloader.updateState.appInfo = UpdateInfoParser.parse(downloader.updateState.rawInfo);
            if (downloader.updateState.appInfo != null) {
                downloader.updateState.applyAppInfo();
            }
        }
        String path = this.apkPath;
        if (this.needsResolve) {
            // Without update info there is no source to resolve against, so the task stops.
            if (this.downloader.updateState.updateInfo == null) return;
            path = MarketDownloader.access$1500(this.downloader, path, this.downloader.updateState.updateInfo.resolveSource);
        }
        // The last step runs only after this check passes; a failed check only logs.
        if (!MarketDownloader.access$1700(this.downloader, path)) {
            UpdateCheckLog.error("MarketUpdateDownload", "verify downloaded apk failed");
            return;
        }
        MarketDownloader.access$1900(this.downloader, path);
    }
}
