/*
 * Confirms deletion of one barcode. It removes the entry at the captured position, then rebuilds
 * the rows, because deleteBarcode alone does not refresh.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;

final class DeleteBarcodeClickListener implements DialogInterface.OnClickListener
{
    private final BarcodeListFragment fragment;
    private final int position;
    DeleteBarcodeClickListener(BarcodeListFragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        fragment.deleteBarcode(position);
        fragment.refreshBarcodeList();
    }
}
