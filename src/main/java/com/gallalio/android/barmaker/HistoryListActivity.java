/*
 * Shows the history list in a fragment with a search box and stores history entries in shared
 * preferences. saveHistory appends an entry to the JSON array under extra_history_data in
 * BarMaker_history unless one with the same content and result already exists. Back closes an open
 * search before leaving, the menu offers clear-all behind a confirmation dialog, and onDestroy has
 * the fragment save its history.
 */
package com.gallalio.android.barmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.gallalio.ssaobjia.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListActivity extends AppCompatActivity {
    private Menu menu;
    HistoryListFragment fragment;
    SearchView searchView;

    private SearchView.OnQueryTextListener queryListener = new HistoryQueryListener(
            this);

    /**
     * Returns true only when the search box was open and has now been cleared and collapsed, which
     * lets onBackPressed consume the press.
     */
    final boolean closeSearchView() {
        if (!(searchView != null && !searchView.isIconified())) {
            return false;
        }
        // Submitting the empty query passes it to the listener so the list filter resets before
        // the box closes.
        searchView.setQuery("", true);
        searchView.setIconified(true);
        MenuItemCompat.collapseActionView(menu
                .findItem(R.id.item_search));
        return true;
    }

    /**
     * Returns false only when an entry with equal extra_result and extra_content exists; for
     * example, saving content "abc" with result "123" twice stores it once. Returns true
     * otherwise, also when building or committing the entry throws.
     */
    public static boolean saveHistory(Activity activity, String content, String result, String type, String format, String correctionLevel){
        SharedPreferences prefs = activity.getSharedPreferences("BarMaker_history", MODE_PRIVATE);
        String oldData = prefs.getString("extra_history_data", "");
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(oldData);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject.getString("extra_result").equals(result) && jsonObject.getString("extra_content").equals(content)){
                    return false;
                }
            }
        } catch (Exception e) {

        }

        // Null only when the stored string failed to parse, including the "" default on first use,
        // so a new array starts the history.
        if (jsonArray == null){
            jsonArray = new JSONArray();
        }

        try {
            JSONObject history = new JSONObject();
            history.put("extra_content", content);
            history.put("extra_result", result);
            history.put("extra_type", type);
            history.put("extra_format", format);
            history.put("extra_level", correctionLevel);

            jsonArray.put(history);

            String data = jsonArray.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("extra_history_data", data);
            // commit writes synchronously, so the entry is stored before true is returned.
            editor.commit();
        }catch (Exception e){}

        return true;
    }

    @Override
    public void onBackPressed() {
        if (closeSearchView()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // A new fragment replaces the content root on every onCreate, including when the activity
        // is recreated.
        fragment = new HistoryListFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();

        // Keeps the keyboard hidden on entry although the menu holds a search field.
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_history, menu);
        // menu is stored before the search view is looked up, and closeSearchView uses it to
        // collapse the search item.
        this.menu = menu;
        searchView = (SearchView) MenuItemCompat.getActionView(menu
                .findItem(R.id.item_search));
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            // The fragment is asked to persist its history when the activity is destroyed; the
            // null check covers a destroy before onCreate assigned it.
            fragment.saveHistory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_clear_all:
                // Yes hands clearing to ClearHistoryClickListener; No has no listener and only
                // dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.clear_history)
                        .setMessage(R.string.clear_history_prompt)
                        .setPositiveButton(android.R.string.yes,
                                new ClearHistoryClickListener(this))
                        .setNegativeButton(android.R.string.no, null).create();
                dialog.show();
                return true;
            // The home button finishes the activity rather than navigating up.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

}
