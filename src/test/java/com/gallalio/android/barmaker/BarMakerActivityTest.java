/*
 * Robolectric tests of the launcher screen: what it shows after setup, the permission request it
 * makes at start, and how it reacts when a request is denied.
 */
package com.gallalio.android.barmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallalio.ssaobjia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarMakerActivityTest {

    @Test
    public void launcherShowsButtonsYearAndAsksForPermissions() {
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);

        assertEquals("QR Code", ((Button) activity.findViewById(R.id.butQRCode)).getText().toString());
        assertNotNull(activity.findViewById(R.id.butBarcode));
        assertNotNull(activity.findViewById(R.id.butMyBarcode));
        assertNotNull(activity.findViewById(R.id.butDecode));
        assertTrue(((TextView) activity.findViewById(R.id.textCp)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adcontainer)).getChildCount());

        // Setup alone must request write storage, phone state and coarse location together under
        // request code 200, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }

    @Test
    public void deniedPermissionOffersRetryOrExit() {
        BarMakerActivity activity = Robolectric.setupActivity(BarMakerActivity.class);
        // Only two results are given, and the one denied is enough to bring up the dialog.
        activity.onRequestPermissionsResult(200,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button exits: after the looper runs the posted click, the activity is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
