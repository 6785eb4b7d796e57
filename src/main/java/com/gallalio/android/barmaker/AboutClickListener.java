/*
 * Opens the about screen from the settings fragment's host activity when the about preference is
 * clicked, and returns false so the click counts as not handled.
 */
package com.gallalio.android.barmaker;

import android.preference.Preference;

import com.gallalio.android.common.about.AboutActivity;

final class AboutClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;
    AboutClickListener(SettingsFragment sf) {
        fragment = sf;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AboutActivity.launch(fragment.host);
        return false;
    }
}
