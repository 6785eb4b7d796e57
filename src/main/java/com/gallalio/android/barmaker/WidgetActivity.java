/*
 * Hosts the widget configuration fragment and offers static helpers that read and delete a JSON
 * string stored per widget id in a private preferences file.
 */
package com.gallalio.android.barmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WidgetActivity extends AppCompatActivity {

    public static String loadWidgetJson(Context context, final int appWidgetId) {
        SharedPreferences packageData = context.getSharedPreferences("com.gallalio.android.barmaker.Widget", MODE_PRIVATE);
        // The key is pref_json_ plus the id, e.g. pref_json_42, and an unknown id gives an empty
        // string, not null.
        return packageData.getString("pref_json_" + Integer.toString(appWidgetId), "");
    }

    public static void removeWidgetJson(Context context, final int appWidgetId) {
        String prefName = "pref_json_" + Integer.toString(appWidgetId);
        SharedPreferences packageData = context.getSharedPreferences("com.gallalio.android.barmaker.Widget", MODE_PRIVATE);
        SharedPreferences.Editor editor = packageData.edit();
        editor.remove(prefName);
        // commit writes the removal before it returns.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the activity's content area, so no layout file is needed.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new WidgetConfigFragment()).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
