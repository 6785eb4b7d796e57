package com.gallalio.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Two-line list adapter over a list of maps: the values under the "from" keys are shown in the
 * "to" views of each row. The filter keeps the rows where one of those values contains the text,
 * ignoring case; an empty text shows every row again.
 */
public class FilterableListAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    /**
     * The caller's list. Callers refill it in place and then call notifyDataSetChanged.
     */
    private final List<HashMap<String, Object>> items;
    /**
     * The rows on screen: items itself while no filter text is set, a filtered copy otherwise.
     */
    private List<HashMap<String, Object>> shown;
    private final String[] from;
    private final int[] to;
    private Filter filter;

    public FilterableListAdapter(Context context, List<HashMap<String, Object>> items, String[] from, int[] to) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.shown = items;
        this.from = from;
        this.to = to;
    }

    /**
     * The map of the row shown at this position, or null when there is no such row.
     */
    public HashMap<String, Object> getItemMap(int position) {
        if (position < 0 || position >= shown.size())
            return null;
        return shown.get(position);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        HashMap<String, Object> map = shown.get(position);
        for (int i = 0; i < to.length; i++) {
            Object value = map.get(from[i]);
            ((TextView) view.findViewById(to[i])).setText(value == null ? "" : value.toString());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new RowFilter();
        return filter;
    }

    private final class RowFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                results.values = items;
                results.count = items.size();
                return results;
            }
            String text = constraint.toString().toLowerCase(Locale.getDefault());
            List<HashMap<String, Object>> matches = new ArrayList<>();
            for (HashMap<String, Object> map : new ArrayList<>(items)) {
                for (String key : from) {
                    Object value = map.get(key);
                    if (value != null && value.toString().toLowerCase(Locale.getDefault()).contains(text)) {
                        matches.add(map);
                        break;
                    }
                }
            }
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shown = (List<HashMap<String, Object>>) results.values;
            notifyDataSetChanged();
        }
    }
}
