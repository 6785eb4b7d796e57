/*
 * Save-dialog button handler that stores the shown barcode's content, format and custom text in
 * the saved list under the typed remark, then toasts a confirmation.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.gallalio.ssaobjia.R;

final class SaveDialogClickListener implements DialogInterface.OnClickListener {
    final ImageBarcodeActivity activity;
    final EditText textInput;
    SaveDialogClickListener(ImageBarcodeActivity a, EditText t) {
        activity = a;
        textInput = t;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String remark = textInput.getText().toString();
        // A blank remark falls back to the format's display name, so every saved entry has a
        // label.
        if(remark.length() == 0) remark = activity.formatName;
        BarcodeListActivity.addBarcode(activity, activity.content, activity.format, remark, activity.customText);
        Toast.makeText(activity, R.string.saved, Toast.LENGTH_LONG).show();
    }
}
