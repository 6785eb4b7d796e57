/*
 * Exercises the settings screen through its list rows and dialogs as a user would: open starts the
 * Preferences activity and returns the SettingsFragment it hosts, tap clicks a preference row, and
 * choose and typeSize act on the dialog that tap opened. Values are read back both from default
 * shared preferences and from summaries and enabled states; a second open in the same test shows
 * that what was stored survives a new screen. onPreferenceChange is also called directly to check
 * the size bounds.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.gallalio.android.common.about.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Idling lets the fragment transaction commit, so the fragment is found in the content
     * container.
     */
    private static SettingsFragment open() {
        Preferences p = Robolectric.setupActivity(Preferences.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Rows are matched by identity against the adapter, so the row's position need not be known; a
     * switch row opens no dialog, so after tapping one the latest dialog may be an earlier one.
     */
    private static AlertDialog tap(SettingsFragment f, String key) {
        ListView list = (ListView) f.getActivity().findViewById(android.R.id.list);
        Preference p = f.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) shadowOf(list).performItemClick(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The item index follows the preference's entry order, e.g. 3 for Error_Level stores "H".
     */
    private static void choose(SettingsFragment f, String key, int item) {
        shadowOf(tap(f, key)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text goes into the preference's own EditText before OK is pressed, as a typed entry
     * would.
     */
    private static void typeSize(SettingsFragment f, String text) {
        AlertDialog d = tap(f, "Size");
        ((EditTextPreference) f.findPreference("Size")).getEditText().setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a missing summary into "null" instead of failing on it.
     */
    private static String summary(SettingsFragment f, String key) {
        return String.valueOf(f.findPreference(key).getSummary());
    }

    @Test
    public void settingsScreenSummariesSwitchesAndAbout() {
        SettingsFragment f = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.getActivity());
        assertEquals("Level L", summary(f, "Error_Level"));
        assertEquals("Level 2", summary(f, "Error_Level_pdf417"));
        assertEquals("400", summary(f, "Size"));
        assertEquals("Black", summary(f, "Color"));
        assertFalse(f.findPreference("Size").isEnabled());
        assertTrue(f.findPreference("ColorBackground").isEnabled());

        // The summary follows the stored value at once, without reopening the screen.
        choose(f, "Error_Level", 3);
        assertEquals("H", prefs.getString("Error_Level", null));
        assertEquals("Level H", summary(f, "Error_Level"));
        // Item 4 stores 0xFF0000FF, which the reopened screen shows as Blue.
        choose(f, "ColorBackground", 4);
        assertEquals(0xFF0000FF, prefs.getInt("ColorBackground", 0));

        // Tapping the Auto_Size switch flips it, and Size becomes editable.
        tap(f, "Auto_Size");
        assertTrue(f.findPreference("Size").isEnabled());
        typeSize(f, "300");
        assertEquals("300", prefs.getString("Size", null));
        assertEquals("300", summary(f, "Size"));
        // Turning Transparent on disables the background colour choice.
        tap(f, "Transparent");
        assertFalse(f.findPreference("ColorBackground").isEnabled());

        // Opened again, the screen shows what was stored.
        f = open();
        // Enabled states here come from the stored switches, not from taps on this new screen.
        assertEquals("Blue", summary(f, "ColorBackground"));
        assertTrue(f.findPreference("Size").isEnabled());
        assertFalse(f.findPreference("ColorBackground").isEnabled());

        tap(f, "app_about");
        assertEquals(AboutActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Size must parse as a number of at least 200: "abc" and 199 are refused, 200 is taken and
     * becomes the summary; CustomText shows its new text as summary.
     */
    @Test
    public void preferenceChangeRules() {
        SettingsFragment f = open();
        Preference size = f.findPreference("Size");
        assertFalse(f.onPreferenceChange(size, "abc"));
        assertFalse(f.onPreferenceChange(size, "199"));
        assertTrue(f.onPreferenceChange(size, "200"));
        assertEquals("200", summary(f, "Size"));
        assertTrue(f.onPreferenceChange(f.findPreference("CustomText"), "Shop"));
        assertEquals("Shop", summary(f, "CustomText"));
    }
}
