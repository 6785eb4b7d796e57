/*
 * Builds the decode context menu from a header and four fixed items: camera, gallery, clone and
 * scan to PC.
 */
package com.gallalio.android.barmaker;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.gallalio.ssaobjia.R;

final class DecodeMenuCreateListener implements View.OnCreateContextMenuListener {
    final BarMakerActivity activity;

    DecodeMenuCreateListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.barcode_decode);
        // Ids 105 to 108 do not overlap the QR menu's 101, 103 and 104, so keep any new item ids
        // distinct from all of them.
        menu.add(Menu.NONE, 105, Menu.NONE, R.string.camera);
        menu.add(Menu.NONE, 106, Menu.NONE, R.string.gallery);
        menu.add(Menu.NONE, 107, Menu.NONE, R.string.clone);
        menu.add(Menu.NONE, 108, Menu.NONE, R.string.scan_to_pc);
    }
}
