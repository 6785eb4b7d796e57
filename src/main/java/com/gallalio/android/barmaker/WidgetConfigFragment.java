/*
 * Lets the user pick which saved barcode a home-screen widget shows. On creation it reads the
 * widget id from the launch intent, loads the saved barcode JSON array from preferences or builds
 * three samples, and lists the entries newest first with their display text and format name.
 * Tapping an entry stores a copy of it, with the transparent and invert switch states, under a
 * per-widget preference key. It then redraws the widget and returns RESULT_OK with the widget id.
 * The activity field is set on attach and cleared on detach, so the listeners check it before use.
 */
package com.gallalio.android.barmaker;

import android.app.Activity;
import android.app.ListFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;

import com.gallalio.ssaobjia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetConfigFragment extends ListFragment {
    /**
     * The adapter is built over this same list instance, and loadBarcodes clears and refills it in
     * place so the adapter sees the changes.
     */
    private ArrayList<Map<String,String>> items = new ArrayList<Map<String,String>>();
    private SimpleAdapter adapter;
    /**
     * Package-visible so the cancel listener can finish the activity; it is null between detach
     * and the next attach.
     */
    WidgetActivity activity;
    /**
     * The raw JSON array text. It is read again in saveBarcode, so the list positions and array
     * indexes must come from the same text.
     */
    private String json;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * If json is empty or malformed, the JSONArray constructor throws and nothing is listed; this
     * includes the empty string set when building the samples fails.
     */
    private void loadBarcodes ()
    {
        items.clear();

        try {
            JSONArray jsonRoot = new JSONArray(json);

            // Newest entries first
            for (int i = jsonRoot.length() - 1; i >= 0; i--)
            {
                JSONObject jsonObject = jsonRoot.getJSONObject(i);
                Map<String,String> item = new HashMap<>();

                // Wrapping the raw text in a Result with no bytes, points or format lets
                // ResultParser classify it, so the list shows its readable form, not the raw
                // content.
                item.put("content", com.google.zxing.client.result.ResultParser.parseResult(new com.google.zxing.Result(jsonObject.getString("content"), null, null, null)).getDisplayResult());
                // The keys content and format must match the from-array given to the SimpleAdapter
                // in onActivityCreated.
                item.put("format", jsonObject.getString("format_name"));

                items.add(item);
            }

            // Notifying once after the whole rebuild makes the list redraw a single time.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public final void saveBarcode (int position)
    {
        View v = getView();

        if (v != null && activity != null) {
            try {
                // With three entries, the top position 0 maps to array index 2, and position 2
                // maps to index 0.
                JSONArray jsonRoot = new JSONArray(json);
                // The list is shown in reverse order, so map the position back to the array index
                JSONObject jobj = jsonRoot.getJSONObject(jsonRoot.length() - 1 - position);
                // The switches are read at tap time, so they must be set before an entry is
                // chosen.
                jobj.put("Transparent", ((Switch) v.findViewById(R.id.checkBoxTransparent)).isChecked());
                jobj.put("Invert", ((Switch) v.findViewById(R.id.checkBoxInvert)).isChecked());

                String widgetJson = jobj.toString();

                String strWidgetID = Integer.toString(widgetId);
                // One preferences file holds every widget, keyed by widget id; widget 42 is stored
                // under pref_json_42.
                SharedPreferences.Editor editor = activity.getSharedPreferences("com.gallalio.android.barmaker.Widget", Context.MODE_PRIVATE).edit();
                editor.putString("pref_json_" + strWidgetID, widgetJson);
                // commit writes synchronously, so the JSON is stored before the widget is redrawn
                // and the activity finishes.
                editor.commit();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
                // The widget is drawn here because the host sends no update when a configuration
                // activity finishes.
                BarcodeWidgetProvider.updateWidget(activity, appWidgetManager, widgetId, widgetJson);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Without this result, as on cancel, the activity ends with RESULT_CANCELED and
                // the host drops the widget.
                activity.setResult(Activity.RESULT_OK, resultValue);
                activity.finish();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // widgetId starts as INVALID_APPWIDGET_ID, so missing extras also end the activity below.
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            // A bundle that lacks the id also yields INVALID_APPWIDGET_ID through the default
            // value.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            activity.finish();
            return;
        }

        // simple_list_item_2 shows the content on its first line and the format name on its
        // second.
        adapter = new SimpleAdapter(activity, items, android.R.layout.simple_list_item_2,
                new String[] {"content", "format"},
                new int[] { android.R.id.text1, android.R.id.text2 });

        setListAdapter(adapter);

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A tap saves the tapped entry at once and closes the screen, with no separate confirm
        // step.
        getListView().setOnItemClickListener(new WidgetItemClickListener(this));
        registerForContextMenu(getListView());

        // Reads the list saved in BarMaker_barcodes under extra_barcodes_data; it is null when
        // nothing has been saved.
        SharedPreferences pref = activity.getSharedPreferences("BarMaker_barcodes", Context.MODE_PRIVATE);
        json = pref.getString("extra_barcodes_data", null);

        // Sample barcodes used when none are saved yet
        if (json == null)
        {
            JSONArray jsonRoot = new JSONArray();

            try {
                JSONObject jobj = null;

                jobj = new JSONObject();
                jobj.put("content", "geo:23.953396,117.33725");
                jobj.put("format", "QR_CODE");
                jobj.put("format_name", "QR Code");
                jsonRoot.put(jobj);

                jobj = new JSONObject();
                jobj.put("content", "http://www.barmaker.example/");
                jobj.put("format", "QR_CODE");
                jobj.put("format_name", "QR Code");
                jsonRoot.put(jobj);

                jobj = new JSONObject();
                jobj.put("content", "0123456789");
                jobj.put("format", "CODE_39");
                jobj.put("format_name", "Code 39");
                jsonRoot.put(jobj);

                // The samples are kept only in json and are not written back to preferences.
                json = jsonRoot.toString();
            } catch (Exception e) {
                json = "";
            }
        }

        // This runs after the adapter exists, because loadBarcodes calls notifyDataSetChanged on
        // it.
        loadBarcodes();
    }

    @Override
    public final void onAttach (Activity attachedActivity)
    {
        super.onAttach(attachedActivity);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (WidgetActivity) attachedActivity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id android.R.id.list, because
        // ListFragment finds its list by that id.
        View v = inflater.inflate(R.layout.lagout_widget, container, false);

        ((Button) v.findViewById(R.id.cancel)).setOnClickListener(new WidgetCancelClickListener(this));

        return v;
    }

    @Override
    public final void onDetach ()
    {
        super.onDetach();

        // Cleared so listeners that outlive the attachment, such as the cancel button's, find null
        // instead of a stale activity.
        activity = null;
    }
}
