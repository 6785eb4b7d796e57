package com.gallalio.android.barmaker;

import android.view.ContextMenu;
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
        // Ids 105 to 108 stay clear of the QR menu's 101 to 104 and of the barcode menu's small
        // ids.
        menu.add(0, 105, 0, R.string.camera);
        menu.add(0, 106, 0, R.string.gallery);
        menu.add(0, 107, 0, R.string.clone);
        menu.add(0, 108, 0, R.string.scan_to_pc);
    }
}
