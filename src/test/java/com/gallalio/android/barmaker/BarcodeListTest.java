/*
 * Robolectric tests of BarcodeListActivity: the saved list, the search filter, row actions from
 * the long-press menu, handing a PNG back to a GET_CONTENT caller, and importing and exporting the
 * list as JSON text. The list is stored as one JSON array string in shared preferences, which
 * stored() reads back, so each step is checked both in the adapter and in storage. Filtering runs
 * on its own thread, so waitForCount polls until the adapter shows the expected number of rows.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.gallalio.android.common.filedialog.FileChoiceActivity;
import com.gallalio.ssaobjia.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Real bitmap pixels are needed to decode the PNG handed back in getContentHandsBackPng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeListTest {

    private static BarcodeListActivity start(Intent intent) {
        BarcodeListActivity activity = Robolectric.buildActivity(BarcodeListActivity.class, intent).setup().get();
        // Idling runs what setup posted to the main thread before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Filter results come back from the filter's own thread. */
    private static void waitForCount(BarcodeListActivity activity, int count) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds; the final assert fails with the real count
        // if it never matches.
        for (int i = 0; i < 200 && activity.fragment.adapter.getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, activity.fragment.adapter.getCount());
    }

    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BarMaker_barcodes", 0)
                .getString("extra_barcodes_data", null);
    }

    /** Long-press menu of a row; item 0 is delete, 1 is rename. */
    private static void contextMenu(BarcodeListActivity activity, int row, int item) {
        ListView list = activity.fragment.getListView();
        // The row's context menu shows as a dialog here, so the item is chosen by clicking it in
        // the latest dialog.
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFilterOpenRenameDelete() throws Exception {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        launcher.findViewById(R.id.butMyBarcode).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        BarcodeListActivity activity = start(intent);
        // A list opened from the launcher starts with three sample entries.
        assertEquals(3, activity.fragment.adapter.getCount());

        // "39" is only in the third sample's name; the tap opens that row, not the first stored one
        activity.searchView.setQuery("39", false);
        waitForCount(activity, 1);
        ListView list = activity.fragment.getListView();
        // Position 0 of the filtered list is the CODE_39 sample, so the intent proves the click
        // reads the shown rows through the adapter.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageBarcodeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("0123456789", open.getStringExtra("Context"));
        assertEquals("CODE_39", open.getStringExtra("Format"));
        // Clearing the text and closing the search view must bring all three rows back.
        activity.searchView.setQuery("", false);
        activity.searchView.setIconified(true);
        waitForCount(activity, 3);

        // Rename row 1: the new name reaches both the adapter map and the stored JSON element at
        // the same index.
        contextMenu(activity, 1, 1);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Home page");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home page", activity.fragment.adapter.getItemMap(1).get("format_name"));
        assertEquals("Home page", new JSONArray(stored()).getJSONObject(1).getString("format_name"));

        // Deleting row 0 after the confirm leaves two rows, and the renamed entry moves to index 0
        // in storage.
        contextMenu(activity, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.fragment.adapter.getCount());
        JSONArray left = new JSONArray(stored());
        assertEquals(2, left.length());
        assertEquals("Home page", left.getJSONObject(0).getString("format_name"));
    }

    @Test
    public void getContentHandsBackPng() throws Exception {
        ImageBarcodeActivityTest.forgetFileProviderRoots();
        // A throwaway list activity stores a PDF417 entry first; the GET_CONTENT activity started
        // next shows it as row 0.
        BarcodeListActivity.addBarcode(start(new Intent()), "pdf text", "PDF_417", "PDF417", "");
        BarcodeListActivity activity = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        ListView list = activity.fragment.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);

        // Picking a row finishes with RESULT_OK and a URI that the content resolver can open as a
        // PNG that decodes back to the same text.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(result.getData())) {
            png = BitmapFactory.decodeStream(in);
        }
        assertEquals("pdf text", ImageBarcodeActivityTest.decode(png).getText());
    }

    @Test
    public void importThroughFileChooserAndExport() throws Exception {
        // With activity checking on, starting an intent that no installed activity handles fails
        // instead of being recorded; write permission is granted for the export step.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BarcodeListActivity activity = start(new Intent());
        BarcodeListActivity.addBarcode(activity, "hello", "QR_CODE", "QR Code", "");

        // No document picker here: the file chooser opens instead
        shadowOf(activity).clickMenuItem(R.id.item_import);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChoiceActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is asked for type 0 and answers with the picked path in the file_path extra.
        assertEquals(0, chooser.getIntExtra("type", -1));

        File file = new File(activity.getCacheDir(), "in.txt");
        Files.write(file.toPath(), ("[{\"content\":\"a\",\"format\":\"QR_CODE\",\"format_name\":\"A\"},"
                + "{\"content\":\"b\",\"format\":\"QR_CODE\"}]").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
        assertEquals(activity.getString(R.string.import_succeed), ShadowToast.getTextOfLatestToast());
        // the element without format_name is dropped
        assertEquals(2, activity.fragment.adapter.getCount());
        // Imported entries come after the existing one: hello stays at index 0 and A is index 1.
        assertEquals("A", activity.fragment.adapter.getItemMap(1).get("format_name"));

        shadowOf(activity).clickMenuItem(R.id.item_export);
        // Export writes the stored JSON string unchanged to BarMaker/barmaker_list.txt on external
        // storage.
        File export = new File(Environment.getExternalStorageDirectory(), "BarMaker/barmaker_list.txt");
        assertEquals(stored(), new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void duplicateAndMalformedEntriesOnAddAndImport() throws Exception {
        BarcodeListActivity activity = start(new Intent());
        activity.getSharedPreferences("BarMaker_barcodes", 0).edit().putString("extra_barcodes_data", "garbage").commit();
        // stored text that does not parse is replaced; the same format and content is not added twice
        BarcodeListActivity.addBarcode(activity, "12345670", "EAN_8", "EAN-8", "x");
        BarcodeListActivity.addBarcode(activity, "12345670", "EAN_8", "Other", "y");
        BarcodeListActivity.addBarcode(activity, "12345670", "CODE_128", "Code 128", "");
        JSONArray saved = new JSONArray(stored());
        // Two are stored: the second EAN_8 add with the same content is skipped and the first
        // keeps custom text x, while CODE_128 with that content is a new entry.
        assertEquals(2, saved.length());
        assertEquals("x", saved.getJSONObject(0).getString("custom_text"));
        String before = stored();

        File file = new File(activity.getCacheDir(), "bad.txt");
        // Text that is not JSON and an array of numbers both fail the import through request code
        // 2 and leave storage as it was.
        for (String bad : new String[]{"not json", "[1, 2]"}) {
            Files.write(file.toPath(), bad.getBytes(StandardCharsets.UTF_8));
            Intent data = new Intent().putExtra("file_path", file.getPath());
            activity.onActivityResult(2, Activity.RESULT_OK, data);
            assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(before, stored());
        }
    }
}
