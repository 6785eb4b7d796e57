/*
 * Filters the barcode list as the search text changes and leaves query submission to the search
 * view's default handling.
 */
package com.gallalio.android.barmaker;

import android.support.v7.widget.SearchView;

final class BarcodeListSearchListener implements SearchView.OnQueryTextListener {
    final BarcodeListActivity activity;

    BarcodeListSearchListener(BarcodeListActivity owner) {
        activity = owner;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // The fragment or its adapter may still be null; any text typed before both exist is not
        // filtered.
        if (activity.fragment != null && activity.fragment.adapter != null)
        {
            activity.fragment.adapter.getFilter().filter(newText);
        }
        // Returning false tells the SearchView the event was not consumed here.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }
}
