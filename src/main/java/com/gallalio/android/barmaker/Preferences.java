/*
 * Builds the settings screen by replacing the activity's whole content area with a new
 * SettingsFragment each time the activity is created.
 */
package com.gallalio.android.barmaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen; it only hosts SettingsFragment.
 */
public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
