/*
 * Draws home-screen barcode widgets from JSON stored per widget id by WidgetActivity. onUpdate
 * loads each widget's JSON and hands it to updateWidget, which renders the barcode with
 * ImageBarcodeActivity's encoder, places it in the widget layout and makes a tap open
 * ImageBarcodeActivity on that barcode. onDeleted removes the stored JSON of deleted widgets so
 * none is left behind.
 */
package com.gallalio.android.barmaker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;

public class BarcodeWidgetProvider extends AppWidgetProvider {

    /**
     * Needs content, format and format_name in the JSON; Invert swaps black and white and
     * Transparent is passed to the encoder, both defaulting to false. Any exception, from bad
     * JSON, a missing key or the encoder, leaves the widget as it was.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String widgetJsonText){
        try {
            JSONObject widgetJsonObject = new JSONObject(widgetJsonText);

            String text = widgetJsonObject.getString("content");
            String format = widgetJsonObject.getString("format");

            int fgColor = Color.BLACK;
            int bgColor = Color.WHITE;
            boolean invertedBarcode = widgetJsonObject.optBoolean("Invert", false);
            boolean transparentBarcode = widgetJsonObject.optBoolean("Transparent", false);

            if (invertedBarcode){
                bgColor = Color.BLACK;
                fgColor = Color.WHITE;
            }

            // Width is fixed at 300; one-dimensional formats get a 300x150 image and all others a
            // square 300x300.
            int w = 300;
            int h;

            if (ImageBarcodeActivity.isOneDimensional(ImageBarcodeActivity.parseFormat(format))) {

                h = 150;
            }else {
                h =  300;
            }

            // The correction argument is "2" for PDF_417 and "L" for every other format.
            Bitmap barcodeBitmap = ImageBarcodeActivity.encodeBarcode(text, format, ImageBarcodeActivity.parseFormat(format) == BarcodeFormat.PDF_417 ? "2" : "L", w, h, fgColor, bgColor, transparentBarcode);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.barcode_widget);
            rv.setImageViewBitmap(R.id.imageBarcode, barcodeBitmap);

            Intent intent = new Intent(context, ImageBarcodeActivity.class);
            intent.putExtra("Context", text);
            intent.putExtra("Format", format);
            intent.putExtra("FormatName", widgetJsonObject.getString("format_name"));
            intent.putExtra("From_Shortcut", true);
            // Using the widget id as request code keeps one PendingIntent per widget, since extras
            // don't make intents distinct; FLAG_CANCEL_CURRENT replaces an older one so the tap
            // carries the current barcode.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.imageBarcode, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);

        } catch (Exception e) {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Drops the stored JSON of each deleted widget so a later widget reusing the id does not
        // load it.
        for (int appWidgetId : appWidgetIds){
            WidgetActivity.removeWidgetJson(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // A widget with no stored JSON is skipped.
        for (int appWidgetId : appWidgetIds) {
            // A null or empty string both mean the widget has no stored JSON.
            String widgetJsonText = WidgetActivity.loadWidgetJson(context, appWidgetId);
            if(widgetJsonText != null && widgetJsonText.length() != 0){
                updateWidget(context, appWidgetManager, appWidgetId, widgetJsonText);
            }else {
                continue;
            }
        }
    }
}
