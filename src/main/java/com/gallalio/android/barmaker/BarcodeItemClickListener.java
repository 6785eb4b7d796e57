package com.gallalio.android.barmaker;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list taps to openBarcode with the adapter position.
 */
final class BarcodeItemClickListener implements AdapterView.OnItemClickListener
{
    private final BarcodeListFragment fragment;

    BarcodeItemClickListener(BarcodeListFragment barcodelistfragment)
    {
        fragment = barcodelistfragment;
    }

    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        fragment.openBarcode(i);
    }
}
