/*
 * Checks a downloaded APK and installs it, reading and updating the downloader's shared update
 * state. If app or update info is missing, they are rebuilt by parsing the raw info. The path can
 * then be resolved against the update info's source. Install happens only when verification
 * passes.
 */
package com.xiaomi.market.sdk;

import android.text.TextUtils;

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
        // A null or empty path ends the task without logging or touching any state.
        if (TextUtils.isEmpty(this.apkPath)) {
            return;
        }
        // Reload the app info if it or the update info is missing
        if (this.downloader.updateState.appInfo == null || this.downloader.updateState.updateInfo == null) {
            this.downloader.updateState.appInfo = UpdateInfoParser.parse(this.downloader.updateState.rawInfo);
            if (this.downloader.updateState.appInfo != null) {
                this.downloader.updateState.applyAppInfo();
            }
        }
        String path = this.apkPath;
        if (this.needsResolve) {
            // Without update info there is no source to resolve against, so the task stops.
            if (this.downloader.updateState.updateInfo == null) return;
            path = this.downloader.resolvePath(path, this.downloader.updateState.updateInfo.resolveSource);
        }
        if (!this.downloader.verifyApk(path)) {
            UpdateCheckLog.error("MarketUpdateDownload", "verify downloaded apk failed");
            return;
        }
        // Install uses the exact path that verifyApk just accepted, resolved or not.
        this.downloader.installApk(path);
    }
}
