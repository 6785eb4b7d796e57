package com.gallalio.android.barmaker;

import android.view.View;

import com.gallalio.android.common.about.AboutActivity;

final class CopyrightClickListener implements View.OnClickListener {
    final BarMakerActivity activity;

    CopyrightClickListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        // Starts the shared about screen, using this activity as the context.
        AboutActivity.launch(activity);
    }
}
