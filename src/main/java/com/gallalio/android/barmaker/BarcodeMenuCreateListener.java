/*
 * Fills the create-barcode context menu under a fixed header, adding one item per entry in the
 * activity's format labels. Label index i becomes item id i + 1, so the first label gets id 1 and
 * the fourth gets id 4.
 */
package com.gallalio.android.barmaker;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.gallalio.ssaobjia.R;

final class BarcodeMenuCreateListener implements View.OnCreateContextMenuListener {
    final BarMakerActivity activity;

    BarcodeMenuCreateListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.create_barcode);
        // Item ids start at 1
        for (int i = 0; i < activity.formatLabels.length; ++i)
            menu.add(Menu.NONE, i + 1, Menu.NONE, activity.formatLabels[i]);
    }
}
