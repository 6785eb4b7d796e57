package com.gallalio.android.barmaker.scanner;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ViewfinderResultCallback implements ResultPointCallback
{
    private final ViewfinderView view;

    ViewfinderResultCallback(ViewfinderView paramViewfinderView)
    {
        this.view=paramViewfinderView;
    }

    @Override
    public final void foundPossibleResultPoint(ResultPoint r)
    {
        this.view.addPossibleResultPoint(r);
    }
}
