/*
 * Starts the camera preview when the texture surface first becomes available. It tracks readiness
 * through the activity's surfaceReady flag.
 */
package com.gallalio.android.barmaker.scanner;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

final class SurfaceListener implements TextureView.SurfaceTextureListener
{
    final ScannerActivity activity;

    SurfaceListener(ScannerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // The flag prevents a second startPreview if the callback fires again while the surface is
        // still marked ready.
        if (activity.surfaceReady) return;
        activity.surfaceReady = true;
        activity.startPreview(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        activity.surfaceReady = false;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }
}
