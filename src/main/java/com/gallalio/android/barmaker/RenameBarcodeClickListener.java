package com.gallalio.android.barmaker;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads the EditText when OK is pressed, so it gets the text typed by then.
 */
final class RenameBarcodeClickListener implements android.content.DialogInterface.OnClickListener
{

    private final BarcodeListFragment fragment;
    private final int p;
    private final EditText input;
    RenameBarcodeClickListener(BarcodeListFragment barcodelistfragment, int i, EditText edittext)
    {
        fragment = barcodelistfragment;
        p = i;
        input = edittext;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        fragment.renameBarcode(p, input.getText().toString());
    }
}
