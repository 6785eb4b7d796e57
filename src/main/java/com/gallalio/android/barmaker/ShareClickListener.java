/*
 * Shows the decoded result as a barcode image in a dialog titled with the result text. It prefers
 * the image bytes in the launching intent's extra_bitmap and otherwise renders an image from the
 * activity's result text, bar type and error level.
 */
package com.gallalio.android.barmaker;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallalio.android.barmaker.scanner.ScannerActivity;
import com.gallalio.ssaobjia.R;

final class ShareClickListener implements View.OnClickListener {

    final BarDecodeActivity activity;
    ShareClickListener(BarDecodeActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View view) {
        Bitmap qrImage = null;
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        // The extra is optional, and a missing key or null bytes lead to the rendered fallback.
        if(extras != null && extras.containsKey("extra_bitmap")) {
            byte[] byteArray = extras.getByteArray("extra_bitmap");
            if (byteArray != null) {
                qrImage = ScannerActivity.decodeBitmap(byteArray);
            }
        }
        // The fallback is 300 by 300 pixels, black on a transparent background.
        if(qrImage == null) qrImage = ImageBarcodeActivity.encodeBarcode(activity.resultText, activity.barType, activity.errorLevel, 300, 300, Color.BLACK, Color.TRANSPARENT, true);
        // If neither source yields an image, no dialog appears.
        if(qrImage == null) return;
        
        LayoutInflater factory = LayoutInflater.from(activity);
        final View shareLayout = factory.inflate(R.layout.share_dialog, null);
        ((ImageView)shareLayout.findViewById(R.id.imageQR)).setImageBitmap(qrImage);
        // The OK button has no listener, so it only dismisses the dialog.
        AlertDialog shareDlg = new AlertDialog.Builder(activity).setTitle(activity.resultText).setPositiveButton(android.R.string.ok, null).setView(shareLayout).create();
        shareDlg.show();
    }
}
