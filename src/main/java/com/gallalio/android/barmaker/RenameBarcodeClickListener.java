/*
 * Renames a barcode on OK. It reads the EditText when the button is clicked, not when the dialog
 * is built, and an empty name is ignored by renameBarcode.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;
import android.widget.EditText;

final class RenameBarcodeClickListener implements android.content.DialogInterface.OnClickListener
{

    private final BarcodeListFragment fragment;
    private final int position;
    private final EditText input;
    RenameBarcodeClickListener(BarcodeListFragment fragment, int position, EditText nameInput)
    {
        this.fragment = fragment;
        this.position = position;
        input = nameInput;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        fragment.renameBarcode(position, input.getText().toString());
    }
}
