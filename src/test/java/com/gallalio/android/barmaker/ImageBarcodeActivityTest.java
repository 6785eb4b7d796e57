/*
 * Covers ImageBarcodeActivity from the extras that InputActivity's Generate button sends: drawing
 * the code, adding and removing a logo, sharing, details, printing, saving a PNG through a
 * document picker or file chooser, saving to the barcode list, home shortcuts, preference changes
 * and fallbacks. Each image is produced by barcodeTask and then shown on the main looper, so tests
 * call await after any step that makes a new image. They then decode barcodeBitmap with ZXing to
 * check its text, format or error-correction level. setUp runs AsyncTasks inline, mounts external
 * storage and clears FileProvider's root cache before every test.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.gallalio.android.common.filedialog.FileChoiceActivity;
import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBarcodeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Any AsyncTask the activity starts runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage reads as mounted, so the save paths that need external storage go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetFileProviderRoots();
    }

    // FileProvider keeps each authority's roots in a static cache, which would point at an
    // earlier test's temporary folders.
    static void forgetFileProviderRoots() throws Exception {
        // The private static field is reached by reflection; clearing it makes FileProvider
        // rebuild every authority's roots on next use.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // The extras InputActivity's Generate button puts
    private static ActivityController<ImageBarcodeActivity> start(String content, String format, String name) throws Exception {
        // Content, format and display name travel under "Context", "Format" and "FormatName".
        Intent intent = new Intent().putExtra("Context", content).putExtra("Format", format).putExtra("FormatName", name);
        // setup runs create, start and resume, and the first image is started in the process.
        ActivityController<ImageBarcodeActivity> c = Robolectric.buildActivity(ImageBarcodeActivity.class, intent).setup();
        await(c.get());
        return c;
    }

    // The image is made on the thread pool, then shown on the main thread
    static void await(ImageBarcodeActivity a) throws Exception {
        // Blocks until the background work ends; idle then runs the posted step that sets
        // barcodeBitmap.
        a.barcodeTask.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Back from another screen, onStart makes the next image
    private static void comeBack(ActivityController<ImageBarcodeActivity> c) throws Exception {
        // restart and resume run onRestart, onStart and onResume, so a new image is made from the
        // current preferences.
        c.restart().resume();
        await(c.get());
    }

    static Result decode(Bitmap b) throws Exception {
        return decode(b, false);
    }

    // With shape, a transparent image reads as its drawn pixels dark on light
    static Result decode(Bitmap b, boolean shape) throws Exception {
        // Copies the pixels row by row; with shape set, a pixel with alpha 0 becomes white and any
        // other pixel becomes black, so a transparent background no longer reads as dark.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; shape && i < px.length; i++) {
            px[i] = Color.alpha(px[i]) == 0 ? Color.WHITE : Color.BLACK;
        }
        // HybridBinarizer turns the luminance into black and white, and MultiFormatReader tries
        // every format, throwing if it finds no code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
    }

    private static void confirm(String typed) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String level(Bitmap b) throws Exception {
        // Reads back the error-correction level ZXing reports for the decoded code.
        return (String) decode(b).getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
    }

    @Test
    public void qrLogoUndoShareDetailsAndPrint() throws Exception {
        ActivityController<ImageBarcodeActivity> c = start("hello", "QR_CODE", "QR Code");
        ImageBarcodeActivity a = c.get();
        // A plain QR code here is drawn at level L.
        assertEquals("L", level(a.barcodeBitmap));

        shadowOf(a).clickMenuItem(R.id.item_add_image);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File logo = new File(a.getCacheDir(), "logo.png");
        // A 200 by 200 solid red PNG in the cache folder serves as the picked logo.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Back from the gallery, the result comes after onStart and before onResume.
        c.pause().stop().restart();
        // The gallery result points at the file URI of that logo.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        c.resume();
        await(a);
        // The logo covers the centre pixel, and the code is redrawn at level H so it still decodes
        // with part of it covered.
        int mid = a.barcodeBitmap.getWidth() / 2;
        assertEquals(Color.RED, a.barcodeBitmap.getPixel(mid, mid));
        assertEquals("H", level(a.barcodeBitmap));

        // A second click on the same item removes the logo, and the code decodes as before.
        shadowOf(a).clickMenuItem(R.id.item_add_image);
        assertNotEquals(Color.RED, a.barcodeBitmap.getPixel(mid, mid));
        assertEquals("hello", decode(a.barcodeBitmap).getText());

        shadowOf(a).clickMenuItem(R.id.item_share_image);
        // Sharing goes through a chooser; the real SEND intent is inside its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through this FileProvider authority and read back through the
        // ContentResolver; the root cache cleared in setUp keeps that lookup on this test's
        // folders.
        assertEquals("com.gallalio.android.barmaker.selfupdate.fileprovider", shared.getAuthority());
        assertEquals("hello", decode(BitmapFactory.decodeStream(a.getContentResolver().openInputStream(shared))).getText());

        shadowOf(a).clickMenuItem(R.id.item_details);
        BarDecodeActivity details = Robolectric.buildActivity(BarDecodeActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("hello", ((TextView) details.findViewById(R.id.textViewContent)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.item_print);
        // The print job reaches the system's print manager, which has no print service here.
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size());
    }

    @Test
    public void savePngToListAndHomeScreen() throws Exception {
        ImageBarcodeActivity a = start("ABC-123", "PDF_417", "PDF417").get();

        shadowOf(a).clickMenuItem(R.id.item_save_image);
        // With no check on activities, the save item starts an ACTION_CREATE_DOCUMENT picker.
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, doc.getAction());
        // The picked document keeps what was written once its stream is closed.
        Uri picked = Uri.parse("content://documents/picked.png");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // The 1 << 20 byte (1 MiB) buffer holds everything until flush or close, so the bytes
        // appear in the document only if the activity closed the stream it wrote.
        shadowOf(a.getContentResolver()).registerOutputStream(picked, new BufferedOutputStream(document, 1 << 20));
        shadowOf(a).receiveResult(doc, Activity.RESULT_OK, new Intent().setData(picked));
        byte[] png = document.toByteArray();
        assertEquals("ABC-123", decode(BitmapFactory.decodeByteArray(png, 0, png.length)).getText());

        // No document picker: the file chooser asks for a name, and ".png" is added to it.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(a).clickMenuItem(R.id.item_save_image);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(FileChoiceActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is started with type extra 1, the same value the permission test below
        // expects.
        assertEquals(1, chooser.getIntExtra("type", -1));
        String path = new File(a.getCacheDir(), "dir/mine").getPath();
        // The chosen path has no extension; the PNG is written to path + ".png".
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file_path", path));
        assertEquals("ABC-123", decode(BitmapFactory.decodeFile(path + ".png")).getText());

        shadowOf(a).clickMenuItem(R.id.item_save_to_list);
        confirm("My code");
        // The saved list is a JSON array in the "BarMaker_barcodes" preferences, and the typed
        // name is stored as format_name.
        JSONObject entry = new JSONArray(a.getSharedPreferences("BarMaker_barcodes", 0)
                .getString("extra_barcodes_data", "")).getJSONObject(0);
        assertEquals("ABC-123", entry.getString("content"));
        assertEquals("PDF_417", entry.getString("format"));
        assertEquals("My code", entry.getString("format_name"));

        shadowOf(a).clickMenuItem(R.id.item_add_to_home);
        confirm("Door");
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the shortcut install request.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Door", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut icon is decoded by shape, because transparent pixels would otherwise read
        // as dark.
        assertEquals("ABC-123", decode(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON), true).getText());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's target intent opens the activity again and redraws the same code.
        ImageBarcodeActivity fromShortcut = Robolectric.buildActivity(ImageBarcodeActivity.class, target).setup().get();
        await(fromShortcut);
        assertEquals("ABC-123", decode(fromShortcut.barcodeBitmap).getText());
    }

    @Test
    public void settingsTakeEffectOnTheNextImage() throws Exception {
        ActivityController<ImageBarcodeActivity> c = start("hello", "QR_CODE", "QR Code");
        ImageBarcodeActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.item_preferences);
        assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Stopping first means comeBack's onStart makes a new image that reads the preferences
        // written next.
        c.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("Auto_Size", false).putString("Size", "300")
                .putInt("Color", Color.BLUE).putInt("ColorBackground", Color.YELLOW).putString("Error_Level", "Q").commit();
        comeBack(c);
        Bitmap b = a.barcodeBitmap;
        // With Auto_Size off, Size 300 gives a 300 pixel wide image: the corner takes the yellow
        // background, some pixel takes the blue foreground, and the level follows Error_Level Q.
        assertEquals(300, b.getWidth());
        assertEquals(Color.YELLOW, b.getPixel(0, 0));
        int[] px = new int[300 * 300];
        b.getPixels(px, 0, 300, 0, 0, 300, 300);
        assertTrue(Arrays.stream(px).anyMatch(p -> p == Color.BLUE));
        assertEquals("Q", level(b));

        c.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("Transparent", true).putString("Size", "150").commit();
        comeBack(c);
        // With Transparent on, the corner pixel is transparent, and a Size of 150 still gives a
        // 200 pixel wide image.
        assertEquals(200, a.barcodeBitmap.getWidth());
        assertEquals(Color.TRANSPARENT, a.barcodeBitmap.getPixel(0, 0));

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("Transparent", false).putString("Size", "400")
                .putBoolean("AddText", true).putString("Error_Level_pdf417", "5").commit();
        // These preferences are written before start, so the new activity reads them when it makes
        // its first image.
        c = start("12345", "CODE_128", "Code 128");
        // An immutable copy keeps this image for comparison after the activity draws a new one.
        Bitmap withContent = c.get().barcodeBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Half height for a linear code plus an eighth of that for the text
        assertEquals(200 + 25, withContent.getHeight());
        c.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("CustomText", "Custom").commit();
        comeBack(c);
        // Setting CustomText changes the drawn text, so the redrawn image differs from the copy.
        assertFalse(withContent.sameAs(c.get().barcodeBitmap.copy(Bitmap.Config.ARGB_8888, false)));

        // PDF417 codes take their level from Error_Level_pdf417 instead of Error_Level.
        assertEquals("5", level(start("pdf text", "PDF_417", "PDF417").get().barcodeBitmap));
    }

    @Test
    public void encodingRulesAndFallbacks() throws Exception {
        // For these arguments encodeBarcode returns null rather than a bitmap, and an unknown
        // format name falls back to QR_CODE.
        assertNull(ImageBarcodeActivity.encodeBarcode("x", "QR_CODE", "X", 200, 200, Color.BLACK, Color.WHITE, false));
        assertEquals(BarcodeFormat.QR_CODE, ImageBarcodeActivity.parseFormat("nonsense"));

        // 10 * 1024 + 1 = 10241 characters, one past 10 KiB; the activity finishes during create
        // without drawing anything.
        char[] big = new char[10 * 1024 + 1];
        Arrays.fill(big, 'a');
        ImageBarcodeActivity tooLong = Robolectric.buildActivity(ImageBarcodeActivity.class, new Intent()
                .putExtra("Context", new String(big)).putExtra("Format", "QR_CODE").putExtra("FormatName", "")).create().get();
        assertTrue(tooLong.isFinishing());

        // Storage permission granted late: only then the file chooser opens.
        ImageBarcodeActivity a = start("hi", "QR_CODE", "QR Code").get();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With request code 300, a denied result (-1) opens nothing, and a granted one (0) opens
        // the file chooser with type 1.
        a.onRequestPermissionsResult(300, write, new int[]{-1});
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onRequestPermissionsResult(300, write, new int[]{0});
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("type", -1));

        // Empty names: the list entry takes the format name, the shortcut the shown content.
        shadowOf(a).clickMenuItem(R.id.item_save_to_list);
        // An empty list name is replaced by the format name "QR Code".
        confirm("");
        assertTrue(a.getSharedPreferences("BarMaker_barcodes", 0).getString("extra_barcodes_data", "")
                .contains("\"format_name\":\"QR Code\""));
        shadowOf(a).clickMenuItem(R.id.item_add_to_home);
        confirm("");
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        // An empty shortcut name is replaced by the shown content "hi".
        assertEquals("hi", sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }
}
