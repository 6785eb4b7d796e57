/*
 * Exercises the update-check helpers after a BarMakerActivity has been set up, since the existing
 * comment below says screen start keeps the context they use. activity builds the ResolveInfo
 * entries the resolver is checked against. Then come the chunked log calls, the result toast
 * calls, and one run of ApkVerifyTask with no update info to work on.
 */
package com.xiaomi.market.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.gallalio.android.barmaker.BarMakerActivity;
import com.gallalio.ssaobjia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckHelpersTest {

    /**
     * Builds a resolvable activity in package pkg whose exported flag decides whether the resolver
     * may pick it.
     */
    private static ResolveInfo activity(String pkg, boolean exported) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        r.activityInfo.exported = exported;
        return r;
    }

    @Test
    public void screenStartKeepsContextForResolverLogAndToasts() {
        // The check at screen start keeps the context the resolver asks the package manager through.
        BarMakerActivity screen = Robolectric.setupActivity(BarMakerActivity.class);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(market, activity("store.hidden", false));
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(market, activity("store.open", true));
        // The unexported match is skipped, and the exported one's package is returned.
        assertEquals("store.open", PackageResolver.findExportedPackage(market));
        // An intent nothing resolves gives null.
        assertNull(PackageResolver.findExportedPackage(new Intent("no.such.ACTION")));

        ShadowLog.clear();
        // The debug line writes nothing, since the six entries counted below all come from the
        // calls after it.
        UpdateCheckLog.debug("T", "hidden");
        // 7000 characters are split into chunks of 3000, 3000 and 1000, which are entries 0 to 2.
        UpdateCheckLog.error("T", new String(new char[7000]).replace('\0', 'x'));
        // 6000 characters give two chunks, entries 3 and 4, and entry 4 carries the exception at
        // error level.
        UpdateCheckLog.error("T", new String(new char[6000]).replace('\0', 'y'), new RuntimeException());
        UpdateCheckLog.info("T", null);
        // Every tag gets the "UpdateCheck-" prefix.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UpdateCheck-T");
        assertEquals(6, logs.size());
        assertEquals(3000, logs.get(0).msg.length());
        assertEquals(1000, logs.get(2).msg.length());
        assertEquals(Log.ERROR, logs.get(4).type);
        assertTrue(logs.get(4).throwable instanceof RuntimeException);
        assertEquals(Log.INFO, logs.get(5).type);
        // A null message is logged as an empty string at info level.
        assertEquals("", logs.get(5).msg);

        ToastUtils.showResultToast(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Result code 0 shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        ToastUtils.showResultToast(-2);
        shadowOf(Looper.getMainLooper()).idle();
        // Code -2 shows the update_result_minus_two text.
        assertEquals(screen.getString(R.string.update_result_minus_two), ShadowToast.getTextOfLatestToast());

        // No update info to be had: the downloaded APK is neither resolved nor verified.
        new ApkVerifyTask(new MarketDownloader(), "/data/update.apk", true).run();
        // The task runs on this thread, so an empty log under its tag right after run shows it
        // wrote nothing.
        assertTrue(ShadowLog.getLogsForTag("UpdateCheck-MarketUpdateDownload").isEmpty());
    }
}
