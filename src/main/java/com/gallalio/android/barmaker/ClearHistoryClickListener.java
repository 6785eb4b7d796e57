/*
 * Runs when the clear-history dialog is confirmed. It closes the search view, then empties the
 * stored history, then reloads the rows so the list shows empty.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;

final class ClearHistoryClickListener implements android.content.DialogInterface.OnClickListener
{

    private final HistoryListActivity activity;

    ClearHistoryClickListener(HistoryListActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.closeSearchView();
        if (activity.fragment == null)
            return;
        activity.fragment.clearHistory();
        // clearHistory does not touch the rows, so this reload is what updates the list.
        activity.fragment.loadHistory();
    }
}
