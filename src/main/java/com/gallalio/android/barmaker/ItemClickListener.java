/*
 * Passes a tap on a history row to the fragment, which opens the entry at that row position; the
 * row id is not used.
 */
package com.gallalio.android.barmaker;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {

    final HistoryListFragment listFragment;
    ItemClickListener(HistoryListFragment fragment) {
        listFragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        listFragment.openHistoryItem(position);
    }
}
