/*
 * Listens for display changes and asks the activity to update its display orientation on each
 * change; added and removed displays are ignored.
 */
package com.gallalio.android.barmaker.scanner;

import android.hardware.display.DisplayManager;

final class DisplayListener implements DisplayManager.DisplayListener
{
    final ScannerActivity activity;

    DisplayListener(ScannerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDisplayAdded(int displayId)
    {
    }

    @Override
    public void onDisplayChanged(int displayId)
    {
        this.activity.updateDisplayOrientation();
    }

    @Override
    public void onDisplayRemoved(int displayId)
    {
    }
}
