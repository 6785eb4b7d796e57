/*
 * Closes the given activity when the dialog button is clicked.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
    private final BaseAppActivity activity;

    ExitClickListener(BaseAppActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
