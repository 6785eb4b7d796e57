/*
 * Reads the typed text, completes it for the selected format, and starts the barcode image screen
 * with the text, the static format key and the format name as extras.
 */
package com.gallalio.android.barmaker;

import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;

final class GenerateClickListener implements View.OnClickListener {

    final InputActivity activity;
    GenerateClickListener(InputActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        CharSequence text = activity.inputField.getText();

        // Nothing starts when the field is empty.
        if(text == null || text.length() == 0) return;
        String txt = text.toString();

        // EAN-8 and EAN-13 share one check routine and UPC-A has its own; the digit is appended as
        // text, so 12 typed digits become 13.
        if (InputActivity.format.equalsIgnoreCase(BarcodeFormat.EAN_8.toString()) || InputActivity.format.equalsIgnoreCase(BarcodeFormat.EAN_13.toString())) {
            int checkDigit = InputActivity.computeEan13Check(txt);
            txt = txt + checkDigit;
        } else if (InputActivity.format.equalsIgnoreCase(BarcodeFormat.UPC_A.toString())) {
            int checkDigit = InputActivity.computeUpcaCheck(txt);
            txt = txt + checkDigit;
        } else if (InputActivity.format.equalsIgnoreCase(BarcodeFormat.ITF.toString()) && (txt.length() % 2 != 0)) {
            txt = "0" + txt;
        }

        Intent intent = new Intent(activity, ImageBarcodeActivity.class);
        intent.putExtra("Context", txt);
        intent.putExtra("Format", InputActivity.format);
        intent.putExtra("FormatName", activity.formatName);
        activity.startActivity(intent);
    }
}
