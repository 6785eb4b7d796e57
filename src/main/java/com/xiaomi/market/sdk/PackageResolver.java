/*
 * Finds the package of the first enabled, exported activity that can handle an intent, querying
 * the package manager through the app context.
 */
package com.xiaomi.market.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public final class PackageResolver {
    public static String findExportedPackage(Intent intent) {
        for (ResolveInfo resolveInfo : queryActivities(intent)) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.enabled && activityInfo.exported) {
                return activityInfo.packageName;
            }
        }
        return null;
    }

    private static List<ResolveInfo> queryActivities(Intent intent) {
        List<ResolveInfo> list = null;
        try {
            list = AppContext.getPackageManager().queryIntentActivities(intent, 0);
        } catch (Exception e) {
            UpdateCheckLog.error("PkgUtils", e.getMessage(), e);
        }
        // A failed query is logged and becomes an empty list, so findExportedPackage returns null
        // instead of throwing.
        return list != null ? list : new ArrayList<>();
    }
}
