package com.gallalio.android.barmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches the launcher activity under Robolectric, the app's host, and
 * prints the texts that its screen shows. Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchBarMaker {

    @Test
    public void start() {
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
