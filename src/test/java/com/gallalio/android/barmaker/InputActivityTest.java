/*
 * Drives barcode creation end to end: a menu pick on BarMakerActivity gives the intent for
 * InputActivity, text typed there plus the generate button gives the intent for
 * ImageBarcodeActivity, and the image that activity shows is decoded back with the
 * ImageBarcodeActivityTest helpers. The helpers chain in that order, each taking the intent the
 * step before captured, so any step can also be fed a hand-made intent with "Format", "FormatName"
 * or "Context" extras. Further tests check check-digit completion, format name parsing and the
 * character filters of the custom key listeners.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app builds its barcode images from pixel arrays, which Robolectric's default graphics mode keeps, so
 * the shown images decode without native graphics (whose runtime has no Linux Arm library).
 */
@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {

    /** Opens the button's context menu and clicks the item at that position. */
    static Intent pickFromMenu(BarMakerActivity activity, int buttonId, int position) {
        // The click shows the button's context menu as a dialog; idling the main looper lets it
        // appear before the latest dialog is fetched.
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(position);
        // Idling again records the start that the item click triggers; the returned intent is null
        // if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts ImageBarcodeActivity with the intent and decodes the image it shows. */
    static Result shownCode(Intent intent) throws Exception {
        // setup() runs create, start and resume, then await waits for the image work before the
        // view is read.
        ImageBarcodeActivity activity = Robolectric.buildActivity(ImageBarcodeActivity.class, intent).setup().get();
        ImageBarcodeActivityTest.await(activity);
        return ImageBarcodeActivityTest.decode(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_barcode)).getDrawable()).getBitmap());
    }

    /**
     * setText passes through the field's input filters, so the field keeps only what they let
     * through, not always the whole text given.
     */
    static InputActivity typeIn(Intent intent, String text) {
        InputActivity input = Robolectric.buildActivity(InputActivity.class, intent).setup().get();
        ((TextView) input.findViewById(R.id.edit_input)).setText(text);
        return input;
    }

    /**
     * Returns the intent the generate button started, or null when it started none.
     */
    static Intent generate(InputActivity input) {
        input.findViewById(R.id.button_gen).performClick();
        return shadowOf(input).getNextStartedActivity();
    }

    /**
     * One menu pick is reused for both entries: an empty entry starts nothing, and multi-line text
     * survives the round trip into a QR code.
     */
    @Test
    public void typedTextBecomesQrCode() throws Exception {
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);
        // Dropping starts recorded while the launcher was set up makes pickFromMenu return the
        // intent of the menu click.
        shadowOf(activity).clearNextStartedActivities();
        Intent toInput = pickFromMenu(activity, R.id.butQRCode, 0);

        assertNull(generate(typeIn(toInput, "")));

        Result shown = shownCode(generate(typeIn(toInput, "Hello, QR\nsecond line")));
        assertEquals(BarcodeFormat.QR_CODE, shown.getBarcodeFormat());
        assertEquals("Hello, QR\nsecond line", shown.getText());
    }

    /**
     * Each row is checked in turn on one launcher: the key listener set for the format, the
     * "Context" extra passed on, and the decoded image. Check-digit rows expect the typed digits
     * cut to the body length plus the computed digit, e.g. EAN_8 keeps 9638507 and adds 4, since
     * 9·3+6+3·3+8+5·3+0+7·3 = 86 and 10−6 = 4; ITF 12345 has odd length and gains a leading 0.
     */
    @Test
    public void barcodeMenuFormatsGetTheirKeysFiltersAndCheckDigits() throws Exception {
        // menu position, typed text, key listener, encoded content, format
        Object[][] cases = {
                {0, "CODE-39 $", Code39KeyListener.class, "CODE-39 $", BarcodeFormat.CODE_39},
                {1, "Code 128!", AsciiKeyListener.class, "Code 128!", BarcodeFormat.CODE_128},
                {2, "963850799", DigitsKeyListener.class, "96385074", BarcodeFormat.EAN_8},
                {3, "40063813339399", DigitsKeyListener.class, "4006381333931", BarcodeFormat.EAN_13},
                {4, "12345", DigitsKeyListener.class, "012345", BarcodeFormat.ITF},
                {5, "0360002914599", DigitsKeyListener.class, "036000291452", BarcodeFormat.UPC_A},
                {6, "31415", CodabarKeyListener.class, "31415", BarcodeFormat.CODABAR},
                {7, "PDF 417 text", TextKeyListener.class, "PDF 417 text", BarcodeFormat.PDF_417},
                {8, "Aztec text", TextKeyListener.class, "Aztec text", BarcodeFormat.AZTEC},
                {9, "Data Matrix text", TextKeyListener.class, "Data Matrix text", BarcodeFormat.DATA_MATRIX},
        };
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);
        for (Object[] c : cases) {
            InputActivity input = typeIn(pickFromMenu(activity, R.id.butBarcode, (Integer) c[0]), (String) c[1]);
            // The format name is the failure message, so a wrong listener names its row.
            assertSame(c[4].toString(), c[2], input.inputField.getKeyListener().getClass());
            Intent toImage = generate(input);
            assertEquals(c[3], toImage.getStringExtra("Context"));
            Result shown = shownCode(toImage);
            assertEquals(c[4], shown.getBarcodeFormat());
            assertEquals(c[3], shown.getText());
        }
    }

    /**
     * Feeds InputActivity a hand-made intent naming the format directly, skipping the menu. EAN_13
     * 100000000003 weighs 1 and 3 alternately, giving 1+3·3 = 10; UPC_A 10000000009 weighs odd
     * positions 3, giving 3·1+3·9 = 30.
     */
    @Test
    public void generateCompletesDigitsAsEachFormatNeeds() {
        // Sums already divisible by 10 give check digit 0; an even-length ITF entry is left as typed.
        String[][] cases = {
                {"EAN_13", "100000000003", "1000000000030"},
                {"UPC_A", "10000000009", "100000000090"},
                {"ITF", "1234", "1234"},
        };
        for (String[] c : cases) {
            Intent toInput = new Intent().putExtra("Format", c[0]).putExtra("FormatName", c[0]);
            assertEquals(c[0], c[2], generate(typeIn(toInput, c[1])).getStringExtra("Context"));
        }
    }

    /**
     * An unknown format name falls back to QR_CODE while the "Context" text is still encoded;
     * parseFormat also accepts lower case and maps null to QR_CODE.
     */
    @Test
    public void unknownOrLowerCaseFormatNames() throws Exception {
        Intent unknown = new Intent().putExtra("Format", "NO_SUCH_FORMAT")
                .putExtra("Context", "fallback").putExtra("FormatName", "");
        Result shown = shownCode(unknown);
        assertEquals(BarcodeFormat.QR_CODE, shown.getBarcodeFormat());
        assertEquals("fallback", shown.getText());
        assertEquals(BarcodeFormat.UPC_A, ImageBarcodeActivity.parseFormat("upc_a"));
        assertEquals(BarcodeFormat.QR_CODE, ImageBarcodeActivity.parseFormat(null));
    }

    @Test
    public void keyListenersKeepOnlyTheirFormatsCharacters() {
        // In these inputs the Code 39 listener drops lower-case letters, & and é rather than
        // upper-casing them; the ASCII listener drops tab, newline and é; the Codabar listener
        // keeps A and D but drops a, E and x.
        assertEquals("-CD 12%$./+*", filter(new Code39KeyListener(null), "ab-CD 12%$./+*&\u00e9"));
        assertEquals("a b~!", filter(new AsciiKeyListener(null), "a b\t~\n!\u00e9"));
        assertEquals("12A+-*/$.:D", filter(new CodabarKeyListener(null), "12aEA+-*/$.:xD"));
    }

    /**
     * Applies the listener as an InputFilter would when all of typed is inserted into an empty
     * field at 0, returning what it lets through.
     */
    static String filter(InputFilter listener, String typed) {
        return listener.filter(typed, 0, typed.length(), new SpannableString(""), 0, 0).toString();
    }
}
