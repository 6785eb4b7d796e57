/*
 * Exercises the history screen end to end, using native graphics so stored previews have real
 * pixels to decode. openHistory saves entries through HistoryListActivity.saveHistory, then opens
 * the list from the main activity's history menu item. The first test filters with the search
 * view, opens a row in BarDecodeActivity, deletes a row and clears everything, checking the
 * adapter and the stored JSON array after each confirmed dialog. The second turns on the history
 * web server, fetches its page over loopback port 8080 and checks HTML escaping, then turns the
 * server off and makes sure the port is free again.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.gallalio.android.barmaker.scanner.WebServerTest;
import com.gallalio.ssaobjia.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    /**
     * Each entry's five strings are passed to saveHistory in order: shown text, raw text, type,
     * format and level.
     */
    private static HistoryListActivity openHistory(String[]... entries) {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        for (String[] e : entries) {
            HistoryListActivity.saveHistory(launcher, e[0], e[1], e[2], e[3], e[4]);
        }
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.item_history));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
    }

    /** The filter publishes its rows from its own thread through the main looper. */
    private static void awaitCount(ListView list, int count) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart (about 2 seconds), idling the main looper each round
        // so the filter's posted results reach the adapter; the final assert fails if the count is
        // never reached.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    /**
     * Counts the entries in the stored history JSON array.
     */
    private static int stored(Context context) throws Exception {
        return new JSONArray(context.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE)
                .getString("extra_history_data", "")).length();
    }

    /**
     * Presses the positive button of the latest dialog, then idles the looper so the work it posts
     * runs before the asserts.
     */
    private static void clickYes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listSearchOpenDeleteAndClear() throws Exception {
        HistoryListActivity activity = openHistory(
                new String[]{"first text", "first text", "TEXT", "QR_CODE", "L"},
                new String[]{"40.6892, -74.0445", "geo:40.6892,-74.0445", "GEO", "QR_CODE", "M"},
                new String[]{"4006381333931", "4006381333931", "PRODUCT", "EAN_13", ""});
        ListView list = activity.fragment.getListView();
        assertEquals(3, list.getAdapter().getCount());

        // Only the GEO entry contains "40.68", so the filtered list narrows to one row.
        activity.searchView.setQuery("40.68", false);
        awaitCount(list, 1);
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarDecodeActivity.class.getName(), open.getComponent().getClassName());
        // The row opens BarDecodeActivity with its raw text, type and level, not the shown
        // "40.6892, -74.0445".
        assertEquals("geo:40.6892,-74.0445", open.getStringExtra("extra_result"));
        assertEquals("GEO", open.getStringExtra("extra_type"));
        assertEquals("M", open.getStringExtra("extra_level"));
        BarDecodeActivity entry = Robolectric.buildActivity(BarDecodeActivity.class, open).setup().get();
        // The preview is scaled to 256 by 256 without filtering, so its edges stay sharp, and
        // decoded by shape: transparent pixels count as light, drawn ones as dark.
        Bitmap preview = ((BitmapDrawable) ((ImageView) entry.findViewById(R.id.imageViewBar)).getDrawable()).getBitmap();
        assertEquals("geo:40.6892,-74.0445", ImageBarcodeActivityTest.decode(
                Bitmap.createScaledBitmap(preview, 256, 256, false), true).getText());
        // An empty query restores all three rows.
        activity.searchView.setQuery("", false);
        awaitCount(list, 3);

        // Supplies the position 0 info that a long press on the first row would carry, so the
        // fragment knows which row to delete.
        RoboMenuItem delete = new RoboMenuItem(R.id.item_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        };
        activity.fragment.onContextItemSelected(delete);
        clickYes();
        assertEquals(2, list.getAdapter().getCount());
        // After the first row is deleted, the new first row is the GEO entry; the "info" field of
        // a row map holds the type.
        assertEquals("GEO", activity.fragment.adapter.getItemMap(0).get("info"));
        assertEquals(2, stored(activity));

        // Clear all asks for confirmation too, and only the yes click empties both the adapter and
        // the stored array.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_clear_all));
        clickYes();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, stored(activity));
    }

    @Test
    public void serverSwitchServesEscapedHistoryPage() throws Exception {
        HistoryListActivity activity = openHistory(
                new String[]{"<b>Tom & \"Jerry\"</b>", "<b>Tom & \"Jerry\"</b>", "TEXT", "QR_CODE", "L"});
        Switch serverSwitch = (Switch) activity.findViewById(R.id.checkBoxHistoryServer);
        // Another test's server may still be closing.
        assertTrue(WebServerTest.portFree());
        // The first click starts the server, and the switch text then shows its port.
        serverSwitch.performClick();
        String page;
        try {
            assertTrue(serverSwitch.getText().toString().contains(":8080"));
            // Sends a bare HTTP/1.0 request and reads until the server closes the connection.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
                socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                page = out.toString("UTF-8");
            }
        } finally {
            // Turning the switch off in finally stops the server even if an assertion fails, so
            // later tests can bind port 8080.
            serverSwitch.performClick();
        }
        assertTrue(page.startsWith("HTTP/1.0 200 OK"));
        // Each entry is listed as "format - type".
        assertTrue(page.contains("QR_CODE - TEXT"));
        // Every special character is escaped, and the raw "<b>Tom" never reaches the page.
        assertTrue(page.contains("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;"));
        assertFalse(page.contains("<b>Tom"));

        assertEquals(activity.getString(R.string.history_server_off_prompt), serverSwitch.getText().toString());
        // After the switch is turned off, its prompt text is restored and nothing listens on the
        // port any more.
        assertTrue("server still running", WebServerTest.portFree());
    }
}
