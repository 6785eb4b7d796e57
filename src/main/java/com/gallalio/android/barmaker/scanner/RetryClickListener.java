/*
 * Dialog click listener that runs the activity's camera permission check again.
 */
package com.gallalio.android.barmaker.scanner;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{
    final ScannerActivity activity;

    RetryClickListener(ScannerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.checkCameraPermission();
    }
}
