/*
 * Dialog button handler that deletes the history entry at a fixed list position, then reloads the
 * history so the list no longer shows it.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;

final class DeleteClickListener implements DialogInterface.OnClickListener {

    final HistoryListFragment listFragment;
    final int position;
    DeleteClickListener(HistoryListFragment fragment, final int pos) {
        listFragment = fragment;
        position = pos;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        listFragment.deleteHistoryItem(position);
        listFragment.loadHistory();
    }
}
