/*
 * Follows a home-screen widget from configuration to deletion: configure creates a widget id
 * through the shadow AppWidgetManager, runs WidgetActivity for it with the two switches set and
 * picks a list row, and what the provider drew is read back from the views the manager holds for
 * that id. The tests check the JSON WidgetActivity stores per widget, the drawn bitmap's pixels
 * and decoded text, and how update and delete broadcasts redraw or clear a widget.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Configures a new widget the way the home screen does and picks the given row. */
    private int configure(int row, boolean transparent, boolean invert) {
        // Creating the id with the provider and its layout lets getViewFor later return the views
        // drawn for it.
        int id = widgets.createWidget(BarcodeWidgetProvider.class, R.layout.barcode_widget);
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) activity.findViewById(R.id.checkBoxTransparent)).setChecked(transparent);
        ((Switch) activity.findViewById(R.id.checkBoxInvert)).setChecked(invert);
        // The switches must be set before the row is clicked, since the click stores the choice
        // and finishes the activity.
        ListView list = activity.findViewById(android.R.id.list);
        // The child view at the row stands for the clicked item; position and id are both given as
        // the row.
        list.performItemClick(list.getChildAt(row), row, row);

        // A configure activity has to finish with RESULT_OK and hand back the widget id for the
        // home screen to keep the widget.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    private ImageView image(int id) {
        return widgets.getViewFor(id).findViewById(R.id.imageBarcode);
    }

    /**
     * Null when nothing was drawn, which the unconfigured widget check relies on.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void configureDrawUpdateAndDelete() throws Exception {
        // rows are newest first: row 0 is the last sample, the Code 39 one
        int id = configure(0, false, true);
        // loadWidgetJson returns the JSON text stored for the id; Invert records the switch.
        JSONObject stored = new JSONObject(WidgetActivity.loadWidgetJson(app, id));
        assertEquals("0123456789", stored.getString("content"));
        assertTrue(stored.getBoolean("Invert"));

        Bitmap drawn = bitmap(image(id));
        // With Invert on, the corner of the image is black.
        assertEquals(Color.BLACK, drawn.getPixel(0, 0));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // XOR with 0xffffff flips the red, green and blue bytes and keeps alpha, turning the
            // image back into dark bars on light so the reader can decode it.
            pixels[i] ^= 0xffffff;
        }
        assertEquals("0123456789", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels)))).getText());

        // Clearing the image first proves that the update broadcast draws it again from the stored
        // JSON.
        image(id).setImageDrawable(null);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, BarcodeWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bitmap(image(id)));

        // Deletion removes the stored entry; loadWidgetJson then gives an empty string.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, BarcodeWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", WidgetActivity.loadWidgetJson(app, id));
    }

    @Test
    public void switchesAndRowsPickWhatIsDrawn() throws Exception {
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class).setup().get();
        // Saving through BarcodeListActivity before the widget activity starts puts these two into
        // its list.
        BarcodeListActivity.addBarcode(list, "first", "PDF_417", "One", "");
        BarcodeListActivity.addBarcode(list, "second", "QR_CODE", "Two", "");

        // saved barcodes replace the samples; the last row is the first saved
        int id = configure(1, true, false);
        assertEquals("first", new JSONObject(WidgetActivity.loadWidgetJson(app, id)).getString("content"));
        Bitmap drawn = bitmap(image(id));
        // The Transparent switch leaves the corner pixel fully transparent.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
        assertEquals("first", ImageBarcodeActivityTest.decode(drawn, true).getText());

        // a widget with nothing stored is not drawn
        int other = widgets.createWidget(BarcodeWidgetProvider.class, R.layout.barcode_widget);
        // Its views carry no drawable, so bitmap returns null.
        assertNull(bitmap(image(other)));
    }
}
