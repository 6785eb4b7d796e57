/*
 * Dialog confirm handler that creates a shortcut from the text typed in the dialog, or from the
 * default text when the field is left empty.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

final class TextConfirmListener implements DialogInterface.OnClickListener {

    final ImageBarcodeActivity activity;
    final EditText textInput;
    final String defaultText;

    TextConfirmListener(ImageBarcodeActivity a, EditText t, String d) {
        activity = a;
        textInput = t;
        defaultText = d;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String rawString = textInput.getText().toString();
        // TextUtils.isEmpty treats null and zero length alike, while text of only spaces counts as
        // entered.
        if(!TextUtils.isEmpty(rawString)) {
            activity.createShortcut(rawString);
            return;
        }

        activity.createShortcut(defaultText);
    }
}
