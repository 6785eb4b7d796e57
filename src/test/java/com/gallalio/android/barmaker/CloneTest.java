/*
 * Drives the scanner from the main activity's context menu and checks what ScannerActivity does
 * with a decoded Result. Item 107 leads to a clone path: the scanner finishes without saving
 * history and starts ImageBarcodeActivity with "Context" and "Format" extras, whose redrawn bitmap
 * is decoded back to the same text and format. Item 105 starts the scanner for a result, which is
 * answered with both the app's own extras and SCAN_RESULT-style extras and records one history
 * entry per distinct code. setUp hooks every MediaPlayer created, so the beeps list counts how
 * many players the scans made.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.gallalio.android.barmaker.scanner.ScannerActivity;
import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloneTest {

    /**
     * Filled by the create listener registered in setUp, one shadow per MediaPlayer built during
     * the test, so its size is the number of beeps started.
     */
    private final List<ShadowMediaPlayer> beeps = new ArrayList<>();

    /** The beep resource is playable here as on a device. */
    @Before
    public void setUp() {
        // Gives every data source a default MediaInfo, so the beep resource can be prepared and
        // played under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
    }

    /**
     * Returns the raw JSON text stored under "extra_history_data", or "" when nothing was saved;
     * the clone test compares against that "" directly.
     */
    private static String history(Context context) {
        return context.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE)
                .getString("extra_history_data", "");
    }

    @Test
    public void scannedCodeIsClonedWithSameContentAndFormat() throws Exception {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        launcher.onContextItemSelected(new RoboMenuItem(107));
        // The context item started the scanner with a plain startActivity, and that intent is
        // replayed into a real ScannerActivity so it keeps the clone request.
        Intent start = shadowOf(launcher).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, start).setup().get();

        // No raw bytes, no result points and no bitmap are given; the clone path needs only the
        // text and the format.
        scanner.handleResult(new Result("geo:40.6892,-74.0445", null, null, BarcodeFormat.QR_CODE), null);
        assertTrue(scanner.isFinishing());
        // The clone path finishes the scanner without writing any history, so the preference still
        // holds its "" default.
        assertEquals("", history(scanner));
        Intent clone = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ImageBarcodeActivity.class.getName(), clone.getComponent().getClassName());
        assertEquals("geo:40.6892,-74.0445", clone.getStringExtra("Context"));
        assertEquals("QR_CODE", clone.getStringExtra("Format"));

        ImageBarcodeActivity image = Robolectric.buildActivity(ImageBarcodeActivity.class, clone).setup().get();
        assertFalse(image.isFinishing());
        assertEquals(image.getString(R.string.clone), image.getTitle().toString());
        // The info line shows the geo content as "40.6892, -74.0445" rather than the raw "geo:"
        // text.
        assertEquals("40.6892, -74.0445", ((TextView) image.findViewById(R.id.text_info)).getText().toString());
        // The clone image is built off the main thread, so the bitmap exists only after await.
        ImageBarcodeActivityTest.await(image);
        Result cloned = ImageBarcodeActivityTest.decode(image.barcodeBitmap);
        assertEquals("geo:40.6892,-74.0445", cloned.getText());
        assertEquals(BarcodeFormat.QR_CODE, cloned.getBarcodeFormat());
    }

    /** A plain scan answers its caller with the extras and keeps one history entry per code. */
    @Test
    public void scanResultExtrasAndHistoryDuplicates() throws Exception {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        launcher.onContextItemSelected(new RoboMenuItem(105));
        // This item uses startActivityForResult with request code 4, and each scanner below is
        // started from that same intent.
        ShadowActivity.IntentForResult start = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(4, start.requestCode);

        // Raw bytes {1, 2} and two byte segments are attached so the SCAN_RESULT_BYTES and
        // SCAN_RESULT_BYTE_SEGMENTS_n extras can be checked.
        Result raw = new Result("WIFI:S:home;T:WPA;P:secret;;", new byte[]{1, 2}, null, BarcodeFormat.QR_CODE);
        raw.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, "Q");
        raw.putMetadata(ResultMetadataType.BYTE_SEGMENTS, Arrays.asList(new byte[]{7}, new byte[]{8, 9}));
        // The same Result is handled twice by two fresh scanners; the history length must stay 1
        // after the second pass because the entry is a duplicate.
        for (int scan = 0; scan < 2; scan++) {
            ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, start.intent).setup().get();
            // An 8 by 8 bitmap is passed so that extra_bitmap is filled and can be decoded back.
            scanner.handleResult(raw, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            Intent result = shadowOf(scanner).getResultIntent();
            assertEquals("WIFI:S:home;T:WPA;P:secret;;", result.getStringExtra("extra_result"));
            assertEquals("WIFI", result.getStringExtra("extra_type"));
            assertEquals("QR_CODE", result.getStringExtra("extra_format"));
            assertEquals("Q", result.getStringExtra("extra_level"));
            // The readable summary goes out twice, as extra_content and as the standard
            // EXTRA_TEXT.
            assertEquals(result.getStringExtra("extra_content"), result.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(result.getStringExtra("extra_content").contains("home"));
            assertNotNull(ScannerActivity.decodeBitmap(result.getByteArrayExtra("extra_bitmap")));
            assertEquals("WIFI:S:home;T:WPA;P:secret;;", result.getStringExtra("SCAN_RESULT"));
            assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
            assertEquals("Q", result.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
            assertArrayEquals(new byte[]{1, 2}, result.getByteArrayExtra("SCAN_RESULT_BYTES"));
            // The extra name ends in the segment index, so _1 holds the second segment {8, 9}.
            assertArrayEquals(new byte[]{8, 9}, result.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_1"));
            assertEquals(1, new JSONArray(history(scanner)).length());
        }
        // Only the first scan saved an entry, so only it beeped.
        assertEquals(1, beeps.size());
        // The one player that was made was actually started, not just created.
        assertTrue(beeps.get(0).isReallyPlaying());

        // Same content under another raw text is a new entry.
        assertTrue(HistoryListActivity.saveHistory(launcher, "a", "a", "TEXT", "QR_CODE", "L"));
        assertFalse(HistoryListActivity.saveHistory(launcher, "a", "a", "TEXT", "QR_CODE", "L"));
        assertTrue(HistoryListActivity.saveHistory(launcher, "a", "A", "TEXT", "QR_CODE", "L"));
        assertEquals(3, new JSONArray(history(launcher)).length());
    }
}
