/*
 * Forwards a tap on a list row to saveBarcode with the row's position, which saveBarcode maps back
 * to an index in the JSON array stored in reverse.
 */
package com.gallalio.android.barmaker;

import android.view.View;
import android.widget.AdapterView;

final class WidgetItemClickListener implements AdapterView.OnItemClickListener {
    final WidgetConfigFragment fragment;

    WidgetItemClickListener(WidgetConfigFragment owner) {
        fragment = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                                  long id) {
        fragment.saveBarcode(position);
    }
}
