/*
 * Opens the clicked view's context menu, so the QR code source is chosen from that menu, not by
 * this click.
 */
package com.gallalio.android.barmaker;

import android.view.View;

final class QrCodeButtonClickListener implements View.OnClickListener {
    final BarMakerActivity activity;

    QrCodeButtonClickListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        v.showContextMenu();
    }
}
