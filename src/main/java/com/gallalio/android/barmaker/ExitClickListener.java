package com.gallalio.android.barmaker;

import android.content.DialogInterface;

/**
 * Dialog button that closes the activity, whichever button it is attached to.
 */
final class ExitClickListener implements DialogInterface.OnClickListener
{
    private final BaseAppActivity activity;

    ExitClickListener(BaseAppActivity baseappactivity)
    {
        activity = baseappactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finish();
    }
}
