/*
 * Filters the history rows as the search text changes by passing each query to the adapter's
 * filter; it does nothing before the fragment or adapter exists.
 */
package com.gallalio.android.barmaker;

final class HistoryQueryListener implements android.support.v7.widget.SearchView.OnQueryTextListener
{

    private final HistoryListActivity activity;

    HistoryQueryListener(HistoryListActivity activity)
    {
        this.activity = activity;
    }

    public final boolean onQueryTextChange(String s)
    {
        if (activity.fragment != null && activity.fragment.adapter != null)
        {
            activity.fragment.adapter.getFilter().filter(s);
        }
        // Returning false in both callbacks lets the SearchView carry out its own default
        // handling.
        return false;
    }

    public final boolean onQueryTextSubmit(String s)
    {
        return false;
    }
}
