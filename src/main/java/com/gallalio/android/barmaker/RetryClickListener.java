/*
 * When the retry button is pressed, asks the activity for its required permissions again.
 */
package com.gallalio.android.barmaker;

import android.content.DialogInterface;

final class RetryClickListener implements android.content.DialogInterface.OnClickListener
{
    private final BaseAppActivity activity;

    RetryClickListener(BaseAppActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.requestRequiredPermissions();
    }
}
