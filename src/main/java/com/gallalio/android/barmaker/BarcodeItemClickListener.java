/*
 * Turns a tap on a barcode row into a call to BarcodeListFragment.openBarcode, passing on the
 * tapped position unchanged.
 */
package com.gallalio.android.barmaker;

import android.view.View;
import android.widget.AdapterView;

final class BarcodeItemClickListener implements AdapterView.OnItemClickListener
{
    private final BarcodeListFragment fragment;

    BarcodeItemClickListener(BarcodeListFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        fragment.openBarcode(position);
    }
}
