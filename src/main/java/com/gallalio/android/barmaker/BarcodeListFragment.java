/*
 * Shows the saved barcodes as a list and lets the user open, rename or delete them. The barcodes
 * are kept as one JSON array string under "extra_barcodes_data" in the "BarMaker_barcodes"
 * preferences. barcodesData holds that string, refreshBarcodeList turns it into row maps in items,
 * and the adapter built in onActivityCreated shows and filters those rows. Rename and delete edit
 * the JSON string, commit it, and then need a refresh to update the rows. openBarcode,
 * renameBarcode, deleteBarcode and the lifecycle and menu callbacks return early once onDetach has
 * cleared the activity.
 */
package com.gallalio.android.barmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.gallalio.ssaobjia.R;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BarcodeListFragment extends ListFragment
{
    /**
     * Set in onAttach and cleared in onDetach, so null means the fragment is detached.
     */
    private BarcodeListActivity activity;
    /**
     * Stored JSON array text whose entries carry content, format, format_name and sometimes
     * custom_text; changes reach storage only when renameBarcode or deleteBarcode commits them.
     */
    private String barcodesData;
    /**
     * Row maps keyed content, format, raw, format_name and custom_text, rebuilt in full by
     * refreshBarcodeList and shown through the adapter.
     */
    private ArrayList items = new ArrayList();
    /**
     * Null until onActivityCreated builds it.
     */
    com.gallalio.android.common.FilterableListAdapter adapter;

    /**
     * Only reads the stored string and does not rebuild the rows; it yields null when nothing has
     * been saved, which onActivityCreated treats as a first run.
     */
    public final void loadBarcodes()
    {
        barcodesData = activity.getSharedPreferences("BarMaker_barcodes", Context.MODE_PRIVATE).getString("extra_barcodes_data", null);
    }

    /**
     * Opens the row at pos. For an ACTION_GET_CONTENT launch it returns a PNG of the barcode to
     * the caller; otherwise it starts ImageBarcodeActivity with the row's fields.
     */
    public final void openBarcode(int pos)
    {
        if (activity == null)
            return;

        String barcode_type, barcode_name, barcode_custom_text, barcode_raw_content;
        int size;

        try
        {
            // The adapter resolves pos to its row map, and a null map ends the call.
            HashMap map = adapter.getItemMap(pos);
            if (map == null)
                return;
            barcode_type = (String) map.get("format");
            barcode_name = (String) map.get("format_name");
            barcode_custom_text = (String) map.get("custom_text");
            // raw is the unparsed stored text and is what gets encoded; content holds only the
            // display form.
            barcode_raw_content = (String) map.get("raw");
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The side is 90% of the shorter screen edge with a floor of 200 pixels. A 1080x1920
            // screen gives 972, while a 200x300 screen gives 180, which is raised to 200.
            size = (int) (0.9 * Math.min(metrics.widthPixels, metrics.heightPixels));
            if (size < 200)
                size = 200;
        }
        catch (Exception e)
        {
            // Any failure reading the row or the display leaves nothing to show, so the method
            // returns.
            e.printStackTrace();
            return;
        }

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Intent intent = activity.getIntent();
            // Another app asked for an image: hand back the barcode as a PNG instead of showing it
            if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_GET_CONTENT))
            {
                // Black on white and square. The error level comes from the "Error_Level"
                // preference and defaults to "L", or from "Error_Level_pdf417" ("2") for PDF417.
                Bitmap bitmap = ImageBarcodeActivity.encodeBarcode(barcode_raw_content, barcode_type, ImageBarcodeActivity.parseFormat(barcode_type) == BarcodeFormat.PDF_417 ? prefs.getString("Error_Level_pdf417", "2") : prefs.getString("Error_Level", "L"), size, size, Color.BLACK, Color.WHITE, false);
                // Uses the external cache if there is one, falls back to the internal cache, and
                // gives up when neither exists.
                File file = activity.getExternalCacheDir();
                if(file == null)
                {
                    file = activity.getCacheDir();
                    if(file == null)
                        return;
                }

                // The file name is fixed, so each request overwrites the previous share.png.
                String file_path = file.getAbsolutePath() + "/share.png";
                FileOutputStream stream = new FileOutputStream(file_path);
                if (bitmap != null)
                {
                    if(bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream))
                    {

                        Uri imageUri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            imageUri = FileProvider.getUriForFile(activity, "com.gallalio.android.barmaker.selfupdate.fileprovider", new File(file_path));
                        else
                            imageUri = Uri.fromFile(new File(file_path));

                        // The action string is the activity's class name and the data is the image
                        // URI; the read-grant flag lets the receiving app open that URI.
                        Intent resultIntent = new Intent(activity.getLocalClassName(), imageUri);
                        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        // Finishing hands the result back to the app that asked for the image.
                        activity.finish();
                    }
                }
                // Reached both after a successful write and when the bitmap is null.
                stream.close();
            }
            else
            {
                // Normal launch: the raw content travels under the extra key "Context", next to
                // Format, FormatName and CustomText.
                Intent viewIntent = new Intent(activity, ImageBarcodeActivity.class);
                viewIntent.putExtra("Context", barcode_raw_content);
                viewIntent.putExtra("Format", barcode_type);
                viewIntent.putExtra("FormatName", barcode_name);
                viewIntent.putExtra("CustomText", barcode_custom_text);
                startActivity(viewIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets format_name of the stored entry at pos, commits the new JSON, then rebuilds the rows.
     * An empty name is ignored. A pos outside the array throws in getJSONObject, and the catch
     * leaves both the data and the list unchanged.
     */
    public final void renameBarcode(int pos, String newName)
    {
        if (newName.length() == 0)
            return;

        if (activity == null)
            return;

        try
        {
            JSONArray jsonArray = new JSONArray(barcodesData);
            JSONObject jsonObject = jsonArray.getJSONObject(pos);
            jsonObject.put("format_name", newName);
            jsonArray.put(pos, jsonObject);

            barcodesData = jsonArray.toString();
            SharedPreferences.Editor editor = activity.getSharedPreferences("BarMaker_barcodes", Context.MODE_PRIVATE).edit();
            editor.putString("extra_barcodes_data", barcodesData);
            // commit writes synchronously, so storage already matches barcodesData when the list
            // is rebuilt.
            editor.commit();
            refreshBarcodeList();
        }
        catch (Exception e) {}
    }

    /**
     * Parses barcodesData and rebuilds items in stored order, then notifies the adapter. Text that
     * is not a JSON array, such as the empty string set when the samples fail, throws before the
     * loop; items stays cleared and the adapter is not notified.
     */
    public final void refreshBarcodeList()
    {
        items.clear();
        try
        {
            JSONArray jsonArray = new JSONArray(barcodesData);
            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap map = new HashMap();
                // ZXing's ResultParser classifies the text (for example as a URL or geo point),
                // and getDisplayResult gives a readable form for the first line; raw bytes, points
                // and format are not needed for parsing, so they are passed as null.
                map.put("content", com.google.zxing.client.result.ResultParser.parseResult(new com.google.zxing.Result(jsonObject.optString("content", ""), null, null, null)).getDisplayResult());
                map.put("format", jsonObject.optString("format", ""));
                map.put("raw", jsonObject.optString("content", ""));
                map.put("format_name", jsonObject.optString("format_name", ""));
                map.put("custom_text", jsonObject.optString("custom_text", ""));
                items.add(map);
            }

            adapter.notifyDataSetChanged();

            return;
        }
        catch (Exception e) {}
    }

    /**
     * Copies every entry except pos into a new array and commits it, so a pos out of range removes
     * nothing. It does not rebuild the rows; DeleteBarcodeClickListener calls refreshBarcodeList
     * right after it.
     */
    public final void deleteBarcode(int pos)
    {
        if (activity == null)
            return;
        try
        {
            final JSONArray jsonArray = new JSONArray(barcodesData);
            final JSONArray keptArray = new JSONArray();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                if (i == pos)
                    continue;
                keptArray.put(jsonArray.getJSONObject(i));
            }

            barcodesData = keptArray.toString();
            SharedPreferences.Editor editor = activity.getSharedPreferences("BarMaker_barcodes", Context.MODE_PRIVATE).edit();
            editor.putString("extra_barcodes_data", barcodesData);
            editor.commit();
        }
        catch (Exception e) {}

    }

    /**
     * Builds the adapter over items, with content on text1 and format_name on text2. It then wires
     * item taps and the context menu and loads the stored barcodes. With nothing stored, it seeds
     * three sample entries in memory only; these are saved when a later rename or delete commits
     * barcodesData.
     */
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            return;
        adapter = new com.gallalio.android.common.FilterableListAdapter(activity, items, new String[]{"content", "format_name"}, new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new BarcodeItemClickListener(this));
        registerForContextMenu(getListView());
        loadBarcodes();
        if (barcodesData == null)
        {
            JSONArray samples = new JSONArray();

            try {
                JSONObject sample = new JSONObject();
                sample.put("content", "geo:30.000000,120.000000");
                sample.put("format", "QR_CODE");
                sample.put("format_name", "QR Code");

                samples.put(sample);

                sample = new JSONObject();
                sample.put("content", "http://www.barmaker.example/");
                sample.put("format", "QR_CODE");
                sample.put("format_name", "QR Code");

                samples.put(sample);

                sample = new JSONObject();
                sample.put("content", "0123456789");
                sample.put("format", "CODE_39");
                sample.put("format_name", "Code 39");

                samples.put(sample);

                barcodesData = samples.toString();
            }
            catch (Exception e)
            {
                // Empty text makes the refresh below produce an empty list.
                barcodesData = "";
            }
        }
        // Runs last because it needs both the adapter and barcodesData set above.
        refreshBarcodeList();
    }

    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a BarcodeListActivity, or this cast throws ClassCastException.
        this.activity = (BarcodeListActivity)activity;
    }

    /**
     * Handles delete and rename from the long-press menu, and both ask first. Delete confirms
     * through DeleteBarcodeClickListener. Rename shows an EditText hinted with the current name,
     * and RenameBarcodeClickListener reads its text only when OK is pressed.
     */
    public final boolean onContextItemSelected(MenuItem item)
    {
        if (activity == null)
            return false;
        if(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
        {
            final int p = ((android.widget.AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
            switch(item.getItemId())
            {
                default:
                    break;
                case R.id.item_delete:
                    (new android.app.AlertDialog.Builder(activity)).setTitle(R.string.delete).setMessage(R.string.delete_prompt)
                    .setPositiveButton(android.R.string.yes, new DeleteBarcodeClickListener(this, p))
                    .setNegativeButton(android.R.string.no, null).create().show();
                    return true;
                case R.id.item_rename:
                    EditText nameInput = new EditText(activity);
                    // p indexes items directly to fetch the current name used as the hint.
                    nameInput.setHint((String)((HashMap)items.get(p)).get("format_name"));
                    (new android.app.AlertDialog.Builder(activity)).setView(nameInput).setTitle(R.string.file_name)
                    .setPositiveButton(android.R.string.ok, new RenameBarcodeClickListener(this, p, nameInput))
                    .setNegativeButton(android.R.string.cancel, null).create().show();
                    return true;
            }
        }
        // Other item ids, and menus without adapter info, fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (activity == null)
            return;
        // No context menu is offered while the search view is expanded.
        if (activity.searchView != null && !activity.searchView.isIconified())
            return;

        if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            int i = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            MenuInflater inflater = activity.getMenuInflater();
            // The header shows the row's format_name; i indexes items directly.
            menu.setHeaderTitle((CharSequence)((HashMap)items.get(i)).get("format_name"));
            inflater.inflate(R.menu.context_list, menu);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list, container, false);
    }

    public final void onDetach()
    {
        super.onDetach();
        // After this, the null checks in the methods above turn them into no-ops.
        activity = null;
    }
}
