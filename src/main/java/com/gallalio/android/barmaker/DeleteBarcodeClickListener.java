package com.gallalio.android.barmaker;

import android.content.DialogInterface;

/**
 * Confirmed delete. deleteBarcode only saves, so the list is refreshed here afterwards.
 */
final class DeleteBarcodeClickListener implements DialogInterface.OnClickListener
{
    private final BarcodeListFragment fragment;
    private final int p;
    DeleteBarcodeClickListener(BarcodeListFragment barcodelistfragment, int i)
    {
        fragment = barcodelistfragment;
        p = i;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        fragment.deleteBarcode(p);
        fragment.refreshBarcodeList();
    }
}
