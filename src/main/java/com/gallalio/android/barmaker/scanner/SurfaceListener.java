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
    public void onSurfaceTextureAvailable(SurfaceTexture paramSurfaceTexture, int paramInt1, int paramInt2)
    {
        if (activity.surfaceReady) return;
        activity.surfaceReady = true;
        activity.startPreview(paramSurfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture paramSurfaceTexture)
    {
        activity.surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture paramSurfaceTexture, int paramInt1, int paramInt2)
    {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture paramSurfaceTexture)
    {
    }
}
