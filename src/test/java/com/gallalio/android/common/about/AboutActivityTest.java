/*
 * Tests AboutActivity as the launcher opens it from its home button: the shown texts and icon, the
 * intent each button starts, which buttons finish the screen, and that the screen finishes at once
 * when a needed extra is missing.
 */
package com.gallalio.android.common.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.gallalio.android.barmaker.BarMakerActivity;
import com.gallalio.ssaobjia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** The launcher's home button opens the about screen. */
    private static AboutActivity open() {
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        shadowOf(launcher).clickMenuItem(android.R.id.home);
        // The intent the launcher started is replayed so the about screen gets the launcher's
        // extras.
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAppAndItsButtonsWork() {
        AboutActivity a = open();
        assertEquals("BarMaker", text(a, R.id.about_app_name));
        // Index 0 is the left compound drawable, which must hold the app icon.
        assertNotNull(((TextView) a.findViewById(R.id.about_app_name)).getCompoundDrawables()[0]);
        assertEquals("Version 1.0", text(a, R.id.about_version));
        assertTrue(text(a, R.id.about_description).startsWith("BarMaker makes"));
        assertTrue(text(a, R.id.about_copyright).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        a.findViewById(R.id.about_share).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.gallalio.ssaobjia", store.getDataString());
        // The store intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        a.findViewById(R.id.about_visit).performClick();
        assertEquals("http", shadowOf(a).getNextStartedActivity().getData().getScheme());
        // Visiting the site keeps the screen open, while donating finishes it.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.about_donate).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());

        // A fresh screen is opened because the first one is already finishing.
        AboutActivity other = open();
        other.findViewById(R.id.about_close).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void needsAllThreeExtras() {
        Intent noVersion = new Intent().putExtra("app_name", R.string.app_name).putExtra("app_icon", R.drawable.ic_launcher);
        assertTrue(Robolectric.buildActivity(AboutActivity.class, noVersion).create().get().isFinishing());
        // putExtra changes noVersion itself, so this second launch has all three extras and stays
        // open.
        assertFalse(Robolectric.buildActivity(AboutActivity.class, noVersion.putExtra("app_ver", "2")).create().get().isFinishing());
    }
}
