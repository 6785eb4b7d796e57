/*
 * Robolectric tests that drive BarDecodeActivity three ways: from a gallery pick that
 * BarMakerActivity forwards as ACTION_SEND, from an ACTION_VIEW picture, and from result extras.
 * png() writes pictures into the cache, awaitDecode waits out the background decode, and menuOf
 * builds a real menu so item visibility and selection can be checked. Each test then reads the
 * activity's text views, the intents it started, the clipboard and its dialogs.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * NATIVE graphics mode gives real bitmap pixels, which png() needs so the written PNG holds the
 * code and the decoder can find it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarDecodeActivityTest {

    /** A PNG file in the app's cache holding the code, or a blank picture when format is null. */
    static Uri png(String text, BarcodeFormat format, int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (format != null) {
            // The ERROR_CORRECTION hint M is what the first test later expects to see in the level
            // view.
            BitMatrix m = new MultiFormatWriter().encode(text, format, width, height,
                    Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, "M"));
            // Every set module becomes a black pixel and the rest stays white from eraseColor, so
            // a null format yields a plain white picture.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (m.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
        }
        File file = File.createTempFile("code", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Waits for the DecodeTask running on the thread pool and its result on the main thread. */
    static void awaitDecode(BarDecodeActivity activity) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; the loop ends early once the content view
        // has text or any toast was shown, and idling the main looper each round lets the posted
        // result run.
        for (int i = 0; i < 200 && text(activity, R.id.textViewContent).isEmpty() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Menu menuOf(Activity activity) {
        // A PopupMenu supplies a real Menu instance without a toolbar; calling create then prepare
        // makes item visibility reflect the activity's current result.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryImageIsDecodedShownAndOpened() throws Exception {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        launcher.onContextItemSelected(new RoboMenuItem(106));
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());

        String url = "https://example.org/a?b=1";
        // Feeding back a QR picture of the URL makes the launcher forward it to BarDecodeActivity
        // as an ACTION_SEND intent, which then starts that activity.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(png(url, BarcodeFormat.QR_CODE, 300, 300)));
        Intent forward = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, forward.getAction());

        BarDecodeActivity activity = Robolectric.buildActivity(BarDecodeActivity.class, forward).setup().get();
        awaitDecode(activity);
        // The decoded text, its parsed type, format and error-correction level each land in their
        // own view, and a URI result relabels OK as open_url.
        assertEquals(url, text(activity, R.id.textViewContent));
        assertEquals("URI", text(activity, R.id.textViewContentType));
        assertEquals("QR_CODE", text(activity, R.id.textViewBarType));
        assertEquals("M", text(activity, R.id.textViewLevel));
        assertEquals(activity.getString(R.string.open_url), text(activity, R.id.ok));

        Menu menu = menuOf(activity);
        // For a URI the url menu item is visible, and both it and the OK button start an intent
        // whose data is the decoded URL.
        assertTrue(menu.findItem(R.id.item_url).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.item_url));
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.ok).performClick();
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());

        activity.onOptionsItemSelected(menu.findItem(R.id.item_copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.item_share));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.imageViewBar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(url, shadowOf(dialog).getTitle().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageQR)).getDrawable());
    }

    @Test
    public void viewedPictureWithoutCodeSaysSo() throws Exception {
        // A 200x120 all-white picture: decoding finds nothing, a decode_nofound toast appears, the
        // content stays empty and the activity stays open.
        Intent view = new Intent(Intent.ACTION_VIEW, png(null, null, 200, 120));
        BarDecodeActivity activity = Robolectric.buildActivity(BarDecodeActivity.class, view).setup().get();
        awaitDecode(activity);
        assertEquals(activity.getString(R.string.decode_nofound), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.textViewContent));
        assertFalse(activity.isFinishing());

        // Closed while decoding: the system has taken the screen's windows, the progress dialog's too.
        List<Runnable> decoding = new ArrayList<>();
        // Tasks are queued instead of run, so the activity can be destroyed and all windows closed
        // before the decode finishes; running them afterwards passes only if the late result
        // handling throws nothing.
        ShadowPausedAsyncTask.overrideExecutor(decoding::add);
        ActivityController<BarDecodeActivity> closed = Robolectric.buildActivity(BarDecodeActivity.class, view).setup();
        closed.pause().stop().destroy();
        WindowManagerGlobal.getInstance().closeAll(null, null, null);
        decoding.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity with the result already given in the five extras, so no picture is
     * decoded.
     */
    private static BarDecodeActivity showExtras(String result, String content, String type, String format, String level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarDecodeActivity.class)
                .putExtra("extra_result", result).putExtra("extra_content", content)
                .putExtra("extra_type", type).putExtra("extra_format", format).putExtra("extra_level", level);
        return Robolectric.buildActivity(BarDecodeActivity.class, intent).setup().get();
    }

    /** Scanned or history results come as extras; the type picks the menu item and what OK opens. */
    @Test
    public void resultTypeChoosesMenuItemAndOkAction() throws Exception {
        BarDecodeActivity geo = showExtras("geo:48.85,2.35", "48.85, 2.35", "GEO", "QR_CODE", "H");
        BarDecodeActivity isbn = showExtras("9780201633610", "9780201633610", "ISBN", "EAN_13", "");
        // The error view is visible for the geo result with level H and gone for the ISBN result
        // with an empty level.
        assertEquals(View.VISIBLE, geo.findViewById(R.id.textViewError).getVisibility());
        assertEquals(View.GONE, isbn.findViewById(R.id.textViewError).getVisibility());
        // Each row holds an activity, the menu item its type should show, and the data string that
        // both that item and OK must start.
        Object[][] cases = {{geo, R.id.item_geo, "geo:48.85,2.35"},
                {isbn, R.id.item_search, "https://books.google.com/books?vid=ISBN9780201633610"}};
        for (Object[] c : cases) {
            BarDecodeActivity activity = (BarDecodeActivity) c[0];
            Menu menu = menuOf(activity);
            assertTrue(menu.findItem((Integer) c[1]).isVisible());
            activity.onOptionsItemSelected(menu.findItem((Integer) c[1]));
            assertEquals(c[2], shadowOf(activity).getNextStartedActivity().getDataString());
            activity.findViewById(R.id.ok).performClick();
            assertEquals(c[2], shadowOf(activity).getNextStartedActivity().getDataString());
        }

        // The raw result is the vCard text, while the content extra holds a readable form of it.
        String card = "BEGIN:VCARD\nN:Lovelace;Ada\nTEL:+441234\nEND:VCARD";
        BarDecodeActivity activity = showExtras(card, "Ada Lovelace\n+441234", "ADDRESSBOOK", "QR_CODE", "M");
        Menu menu = menuOf(activity);
        // Add contact asks first; after the positive button the card is written to contact.vcf in
        // the external cache, or the internal cache when there is none, and opened as
        // text/x-vcard.
        activity.onOptionsItemSelected(menu.findItem(R.id.item_add_contact));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("text/x-vcard", shadowOf(activity).getNextStartedActivity().getType());
        File cache = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        assertEquals(card, new String(Files.readAllBytes(new File(cache, "contact.vcf").toPath())));
        // For a contact, OK finishes the activity, as it does below for a result with no type.
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());

        BarDecodeActivity untyped = showExtras("plain", "plain", null, "QR_CODE", "L");
        untyped.findViewById(R.id.ok).performClick();
        assertTrue(untyped.isFinishing());
    }
}
