/*
 * Shows the saved barcode list in a fragment and moves that list between shared preferences and
 * text files. The list is one JSON array string under key extra_barcodes_data in the
 * BarMaker_barcodes preferences: addBarcode appends to it, importBarcodes merges a file's array
 * into it, and exportBarcodes writes it unchanged to a fixed external path. Import starts from the
 * options menu through the system document picker (request 1) or FileChoiceActivity (request 2),
 * and onActivityResult reads the chosen file, merges it, then has the fragment reload and refresh.
 * Permission requests 300 and 301 resume the chooser or the export once storage access is granted.
 */
package com.gallalio.android.barmaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.gallalio.android.common.filedialog.FileChoiceActivity;
import com.gallalio.ssaobjia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeListActivity extends AppCompatActivity {
    /**
     * Set in onCreateOptionsMenu so onBackPressed can collapse the search item; null until the
     * menu has been created.
     */
    private Menu menu;
    BarcodeListFragment fragment;
    /**
     * Assigned in onCreateOptionsMenu; onBackPressed checks it for null because back can be
     * pressed before the menu exists.
     */
    SearchView searchView;

    private final SearchView.OnQueryTextListener queryListener = new BarcodeListSearchListener(
            this);


    /**
     * Writes the stored JSON string byte for byte as UTF-8 to BarMaker/barmaker_list.txt under
     * external storage, so an export can be read back by importBarcodes. When nothing has been
     * stored the default "" is written, giving an empty file. Errors are only printed, with no
     * toast.
     */
    private void exportBarcodes(){
        SharedPreferences prefs = getSharedPreferences("BarMaker_barcodes", MODE_PRIVATE);
        String oldData = prefs.getString("extra_barcodes_data", "");

        String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BarMaker/barmaker_list.txt";

        // The path is built with slashes, so p is found and the BarMaker folder is created when
        // absent; the mkdirs result is ignored, and if it fails the stream below throws and is
        // caught.
        int p = exportPath.lastIndexOf("/");
        if (p != -1){
            String folder = exportPath.substring(0, p);
            File dir = new File(folder);
            if (!dir.exists()){
                dir.mkdirs();
            }
        }


        // try-with-resources closes the stream on every path; the toast naming the path is reached
        // only after the write and flush succeed.
        try (FileOutputStream oStream = new FileOutputStream(exportPath)) {
            IOUtils.write(oldData, oStream, "UTF-8");
            oStream.flush();

            Toast.makeText(this, this.getString(R.string.export) + " " + exportPath,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one barcode to the stored list unless an entry with the same format and content is
     * already there, in which case nothing is written. Stored data that does not parse as an
     * array, including the "" default on first use, leaves jsonArray null, so a new array holding
     * just this barcode replaces it.
     */
    public static void addBarcode(Activity activity, String text, String format, String formatName, String extra){
        SharedPreferences prefs = activity.getSharedPreferences("BarMaker_barcodes", MODE_PRIVATE);
        String oldData = prefs.getString("extra_barcodes_data", "");
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(oldData);

            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Both fields must match: content "123" saved as QR_CODE and again as CODE_128
                // gives two entries.
                if (jsonObject.getString("format").equals(format) && jsonObject.getString("content").equals(text)){
                    return;
                }
            }
        } catch (Exception e) {

        }

        if (jsonArray == null){
            jsonArray = new JSONArray();
        }

        try {
            JSONObject barcode = new JSONObject();

            // The keys content, format and format_name are the same ones importBarcodes requires,
            // so entries added here survive an export and re-import.
            barcode.put("content", text);
            barcode.put("format", format);
            barcode.put("format_name", formatName);
            barcode.put("custom_text", extra);

            jsonArray.put(barcode);

            String data = jsonArray.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("extra_barcodes_data", data);
            // commit writes synchronously, so the list is on disk before this method returns.
            editor.commit();
        }catch (Exception e){}
    }

    /**
     * Appends every JSON object in the stream that has content, format and format_name to the
     * stored list and saves it. Returns false, leaving preferences untouched, when the stream
     * can't be read, isn't a JSON array, or holds a non-object element; returns true otherwise,
     * even when no element qualifies. No duplicate check is made, so importing the same file twice
     * stores each entry twice.
     */
    private static boolean importBarcodes(Activity activity, InputStream iStream){
        String newData;
        JSONArray newArray;

        try {
            newData = IOUtils.toString(iStream, "UTF-8");
            newArray = new JSONArray(newData);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        SharedPreferences prefs = activity.getSharedPreferences("BarMaker_barcodes", MODE_PRIVATE);
        String oldData = prefs.getString("extra_barcodes_data", "");
        JSONArray oldArray = null;

        try {
            oldArray = new JSONArray(oldData);
        }catch (Exception e){

        }

        // Unparsable stored data, including the "" default, is replaced by an empty array, so the
        // import becomes the whole list.
        if (oldArray == null){
            oldArray = new JSONArray();
        }

        try {
            for (int i = 0; i < newArray.length(); i++){
                JSONObject jsonObject = newArray.getJSONObject(i);
                if (jsonObject.has("content") && jsonObject.has("format") && jsonObject.has("format_name")){
                    oldArray.put(jsonObject);
                }
            }
        }catch (Exception e){
            // getJSONObject throws on a non-object element; returning here happens before the save
            // below, so a partly merged array is discarded.
            return false;
        }

        String data = oldArray.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("extra_barcodes_data", data);
        editor.commit();

        return true;
    }

    /**
     * Request 2 carries a file path extra from FileChoiceActivity; request 1 carries a content URI
     * from the document picker. Cancelled or data-less results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && null != data) {

            if(requestCode == 2){
                String path = data.getStringExtra("file_path");
                // A missing file_path extra gives a null path, which makes the stream constructor
                // throw; the catch turns that into the failure toast.
                try (FileInputStream iStream = new FileInputStream(path)) {

                    if (importBarcodes(this, iStream)){
                        // The fragment reloads from preferences before refreshing, so the merged
                        // entries appear in the list.
                        fragment.loadBarcodes();
                        fragment.refreshBarcodeList();
                        Toast.makeText(this, R.string.import_succeed, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if(requestCode == 1){
                Uri uri = data.getData();

                // A null URI ends here with no toast.
                if (uri != null){
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {

                        if (importBarcodes(this, inputStream)){
                            fragment.loadBarcodes();
                            fragment.refreshBarcodeList();
                            Toast.makeText(this, R.string.import_succeed, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        SearchView searchView = this.searchView;
        // While the search box is expanded, back closes it instead of leaving the activity.
        if (searchView != null && !searchView.isIconified()) {
            // Submitting the empty query hands it to the query listener before the view is
            // iconified, so the list filter is reset.
            searchView.setQuery("", true);
            searchView.setIconified(true);
            MenuItemCompat.collapseActionView(this.menu
                    .findItem(R.id.item_search));
        }else {
            super.onBackPressed();
        }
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
        fragment = new BarcodeListFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();

        // Keeps the keyboard hidden on entry even though the layout holds a search field.
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_list, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu
                .findItem(R.id.item_search));
        searchView.setOnQueryTextListener(queryListener);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home button finishes the activity rather than navigating up.
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.item_import: {
                // From API 21 the system picker is used, filtered to openable text/plain
                // documents; older versions go straight to FileChoiceActivity with type 0, whose
                // result arrives as request 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TITLE, "barmaker_list.txt");
                        startActivityForResult(intent, 1);
                    }catch (Exception e){
                        e.printStackTrace();

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            Intent intent = new Intent(BarcodeListActivity.this, FileChoiceActivity.class);
                            intent.putExtra("type", 0);
                            startActivityForResult(intent, 2);
                        } else {
                            Toast.makeText(this, R.string.write_storage_permission_prompt, Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(BarcodeListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                        }
                    }
                }else {
                    Intent intent = new Intent(BarcodeListActivity.this, FileChoiceActivity.class);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, 2);
                }
                return true;
            }
            case R.id.item_export: {

                // Export needs write storage permission; without it request 301 is made and the
                // export runs from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    exportBarcodes();

                } else {
                    Toast.makeText(this, R.string.write_storage_permission_prompt, Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(BarcodeListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 301);
                }

                return true;
            }
            default:
                break;
        }
        // Returning false for unhandled items lets other menu handlers process them.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300){
            // The first granted entry starts the chooser; looping to the shorter array's length
            // avoids overrunning either one, and empty arrays, as from an interrupted request, do
            // nothing.
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(BarcodeListActivity.this, FileChoiceActivity.class);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, 2);
                    return;
                }
            }
        }else if (requestCode == 301){
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    exportBarcodes();
                    return;
                }
            }
        }
    }
}
