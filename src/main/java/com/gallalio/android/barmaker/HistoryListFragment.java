/*
 * Shows the scan history as a list that can be opened, deleted from, cleared, or served by a local
 * web server. History is one JSON array string under "extra_history_data" in the
 * "BarMaker_history" preferences. onActivityCreated reads it into historyData, and loadHistory
 * turns each entry into a row map for the adapter. Edits change historyData and commit it, and the
 * caller then reloads the rows. The server field is started and stopped by
 * HistoryServerSwitchListener, and stopped again here on detach.
 */
package com.gallalio.android.barmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import com.gallalio.ssaobjia.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryListFragment extends ListFragment
{

    private final WeakHandler dataObserver = new WeakHandler(this);
    /**
     * Package-visible so the click, switch and search listeners can reach the host; null after
     * onDetach.
     */
    HistoryListActivity activity;
    private String historyData;
    /**
     * Null while the history server switch is off; HistoryServerSwitchListener creates and drops
     * it.
     */
    com.gallalio.android.barmaker.scanner.WebServer server;
    private ArrayList items = new ArrayList();
    com.gallalio.android.common.FilterableListAdapter adapter;

    /**
     * Rebuilds items from historyData, mapping the stored keys extra_content, extra_type,
     * extra_result, extra_format and extra_level to content, info, result, format and level. Empty
     * or non-array text throws before the loop, so the list stays empty and the adapter is not
     * notified.
     */
    public void loadHistory()
    {
        if(activity == null)
            return;
        items.clear();
        try
        {
            JSONArray jsonArray = new JSONArray(historyData);
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap map = new HashMap();
                map.put("content", jsonObject.optString("extra_content", ""));
                map.put("info", jsonObject.optString("extra_type", ""));
                map.put("result", jsonObject.optString("extra_result", ""));
                map.put("format", jsonObject.optString("extra_format", ""));
                map.put("level", jsonObject.optString("extra_level", ""));
                items.add(map);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e){}
    }

    public final void openHistoryItem(int position)
    {
        if (activity == null)
            return;
        // The adapter resolves the position to its row map, and a null map ends the call.
        HashMap item = adapter.getItemMap(position);
        if (item == null)
            return;
        // Reverses the key mapping of loadHistory, so BarDecodeActivity gets the entry back under
        // its extra_ names.
        Bundle bundle = new Bundle();
        bundle.putString("extra_result", (String)item.get("result"));
        bundle.putString("extra_content", (String)item.get("content"));
        bundle.putString("extra_type", (String)item.get("info"));
        bundle.putString("extra_format", (String)item.get("format"));
        bundle.putString("extra_level", (String)item.get("level"));
        Intent intent = new Intent(activity, BarDecodeActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Replaces the history with an empty JSON array, written as "[]", and commits it; the caller
     * must call loadHistory to empty the rows.
     */
    public void clearHistory()
    {
        if (activity == null)
            return;
        try
        {
            JSONArray jsonArray = new JSONArray();
            historyData = jsonArray.toString();
            SharedPreferences.Editor editor = activity.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE).edit();
            editor.putString("extra_history_data", historyData);
            editor.commit();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copies all entries except position into a new array and saves it. An out-of-range
     * position removes nothing. It does not reload the list.
     */
    public void deleteHistoryItem(int position)
    {
        if (activity == null)
            return;
        try
        {
            final JSONArray stored = new JSONArray(historyData);
            final JSONArray kept = new JSONArray();

            for(int j = 0; j < stored.length(); j++)
            {
                if (j == position)
                    continue;
                kept.put(stored.getJSONObject(j));
            }

            historyData = kept.toString();
            SharedPreferences.Editor editor = activity.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE).edit();
            editor.putString("extra_history_data", historyData);
            editor.commit();
        }
        catch (Exception e) {}
    }
    /**
     * Writes historyData as it is, without parsing or checking it.
     */
    public void saveHistory()
    {
        if(activity == null)
            return;
        SharedPreferences.Editor editor = activity.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE).edit();
        editor.putString("extra_history_data", historyData);
        editor.commit();
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        if(activity == null)
        {
            return;
        }
        // Content is shown as the first line and the type as the second.
        adapter = new com.gallalio.android.common.FilterableListAdapter(activity, items, new String[]{"content", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new ItemClickListener(this));
        registerForContextMenu(getListView());
        SharedPreferences prefs = activity.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE);
        // Missing history reads as empty text, which loadHistory turns into an empty list.
        historyData = prefs.getString("extra_history_data", "");
        // Runs after the adapter exists, because loadHistory notifies it.
        loadHistory();
    }

    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a HistoryListActivity, or this cast throws ClassCastException.
        this.activity = (HistoryListActivity)activity;
    }
    
    public final boolean onContextItemSelected(MenuItem menuitem)
    {
        if (this.activity == null)
            return false;
        if(menuitem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
        {
            // Only delete is handled here; it asks for confirmation before DeleteClickListener
            // acts on row p.
            final int p = ((android.widget.AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo()).position;
            if(menuitem.getItemId() == R.id.item_delete)
            {
                (new android.app.AlertDialog.Builder(this.activity)).setTitle(R.string.delete).setMessage(R.string.delete_prompt)
                .setPositiveButton(android.R.string.yes, new DeleteClickListener(this, p))
                .setNegativeButton(android.R.string.no, null).create().show();
                return true;
            }
        }
        return super.onContextItemSelected(menuitem);
    }

    public final void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        if (activity == null)
            return;
        // No context menu is offered while the search view is expanded.
        if (activity.searchView != null && !activity.searchView.isIconified())
            return;

        if(contextmenuinfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            int i = ((AdapterView.AdapterContextMenuInfo)contextmenuinfo).position;
            MenuInflater menuinflater = activity.getMenuInflater();
            // The header shows the row's type text; i indexes items directly.
            contextmenu.setHeaderTitle((CharSequence)((HashMap)items.get(i)).get("info"));
            menuinflater.inflate(R.menu.context_history, contextmenu);
        }
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    }

    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The switch in this layout starts and stops the history web server through
        // HistoryServerSwitchListener.
        View view = layoutinflater.inflate(R.layout.list_history, viewgroup, false);
        ((Switch)view.findViewById(R.id.checkBoxHistoryServer)).setOnCheckedChangeListener(new HistoryServerSwitchListener(this));

        return view;
    }

    public final void onDetach()
    {
        super.onDetach();
        activity = null;
        // Stops and drops any server, so the switch builds a new one the next time it is turned
        // on.
        if(server != null)
        {
            server.stopServer();
            server = null;
        }
    }

}
