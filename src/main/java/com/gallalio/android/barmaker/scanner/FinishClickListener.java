/*
 * Dialog click listener that finishes the activity whichever button was pressed.
 */
package com.gallalio.android.barmaker.scanner;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
    final ScannerActivity activity;

    FinishClickListener(ScannerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.finish();
    }
}
