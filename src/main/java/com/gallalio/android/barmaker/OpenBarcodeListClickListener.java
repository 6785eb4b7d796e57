/*
 * Starts BarcodeListActivity from the owning activity with an explicit intent, so the saved list
 * opens on top of the current screen.
 */
package com.gallalio.android.barmaker;

import android.content.Intent;
import android.view.View;

final class OpenBarcodeListClickListener implements View.OnClickListener {
    final BarMakerActivity activity;

    OpenBarcodeListClickListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, BarcodeListActivity.class);
        activity.startActivity(intent);
    }
}
