/*
 * Closes the widget setup screen when cancel is clicked; it does nothing once the fragment has
 * detached and its activity reference is null.
 */
package com.gallalio.android.barmaker;

import android.view.View;

final class WidgetCancelClickListener implements View.OnClickListener {
    final WidgetConfigFragment fragment;

    WidgetCancelClickListener(WidgetConfigFragment owner) {
        fragment = owner;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.activity != null)
            fragment.activity.finish();
    }
}
