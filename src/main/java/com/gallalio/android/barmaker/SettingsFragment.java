/*
 * Settings screen that loads the preference layout, fills in the two error-level lists, and keeps
 * summaries and enabled states in step with stored values. onAttach sets host and onDetach clears
 * it, and onActivityCreated skips all setup while host is null. Every change goes through
 * onPreferenceChange, which updates what the screen shows and, through its return value, decides
 * whether the new value is stored.
 */
package com.gallalio.android.barmaker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.InputType;

import com.gallalio.ssaobjia.R;

import java.util.Locale;

public final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private EditTextPreference sizePref;
    private ListPreference errorLevelPref;
    /**
     * Hosting activity, set on attach and cleared on detach; AboutClickListener also uses it to
     * launch the about screen.
     */
    Preferences host;

    @Override
    public final void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        if (host == null)
            return;

        findPreference("app_about").setOnPreferenceClickListener(new AboutClickListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);

        // Levels L, M, Q and H are shown as "Level X", and L is the default when nothing is
        // stored.
        CharSequence[] entries = {"Level L", "Level M", "Level Q", "Level H"};
        CharSequence[] entryValues = {"L", "M", "Q", "H"};
        errorLevelPref = (ListPreference) findPreference("Error_Level");
        errorLevelPref.setEntries(entries);
        errorLevelPref.setEntryValues(entryValues);
        errorLevelPref.setOnPreferenceChangeListener(this);
        String value = prefs.getString("Error_Level", "L");
        errorLevelPref.setValue(value);
        errorLevelPref.setSummary("Level " + value);

        // PDF417 levels 0 to 8 are built in a loop, and Locale.US keeps the digits ASCII whatever
        // the device locale is.
        CharSequence[] entries_pdf417 = new CharSequence[9], entryValues_pdf417 = new CharSequence[9];
        for(int i = 0;i < 9;i++) {
            entries_pdf417[i] = String.format(Locale.US, "Level %d", i);
            entryValues_pdf417[i] = Integer.toString(i);
        }
        // The field is reused, so from here on it refers to the PDF417 list, not the first one.
        errorLevelPref = (ListPreference) findPreference("Error_Level_pdf417");
        errorLevelPref.setEntries(entries_pdf417);
        errorLevelPref.setEntryValues(entryValues_pdf417);
        errorLevelPref.setOnPreferenceChangeListener(this);
        value = prefs.getString("Error_Level_pdf417", "2");
        errorLevelPref.setValue(value);
        errorLevelPref.setSummary("Level " + value);

        ((SwitchPreference) findPreference("Auto_Size")).setOnPreferenceChangeListener(this);
        ((SwitchPreference) findPreference("Transparent")).setOnPreferenceChangeListener(this);

        // The size box can be edited only while auto size is off; unset values default to auto on
        // and size 400.
        boolean autoSize = prefs.getBoolean("Auto_Size", true);
        sizePref = (EditTextPreference) findPreference("Size");
        sizePref.setEnabled(!autoSize);
        sizePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        sizePref.setOnPreferenceChangeListener(this);
        sizePref.setSummary(prefs.getString("Size", "400"));

        // The background colour can be edited only while transparency is off, which is also its
        // default.
        boolean transparent = prefs.getBoolean("Transparent", true);
        findPreference("ColorBackground").setEnabled(!transparent);

        EditTextPreference ctextPref = (EditTextPreference) findPreference("CustomText");
        ctextPref.setSummary(prefs.getString("CustomText", ""));
        ctextPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the attaching activity is not a Preferences.
        host = (Preferences) activity;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        // Either error-level list gets its summary updated, and the change is accepted.
        if(preference.getKey().equals("Error_Level") || preference.getKey().equals("Error_Level_pdf417")) {
            preference.setSummary("Level " + value);
        } else {
            // For the switches, value is the new Boolean, so turning a switch on disables the
            // preference that depends on it.
            if(preference.getKey().equals("Auto_Size")) {
                sizePref.setEnabled(!((Boolean) value));
                return true;
            } else if(preference.getKey().equals("Transparent")) {
                findPreference("ColorBackground").setEnabled(!((Boolean) value));
                return true;
            } else if(preference.getKey().equals("Size")) {
                // Size must parse as an integer of at least 200. For example, "150" or "abc"
                // returns false so nothing is stored, while "400" goes on to update the summary.
                int iv = 0;
                try {
                    iv = Integer.parseInt((String) value);
                } catch(Exception e) {
                    return false;
                }
                if(iv < 200) return false;
            } else if(!preference.getKey().equals("CustomText")) {
                return true;
            }
            preference.setSummary((String) value);
        }
        return true;
    }
}
