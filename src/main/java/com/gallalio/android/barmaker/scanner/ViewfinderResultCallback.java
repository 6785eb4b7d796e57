/*
 * Forwards each possible result point that ZXing reports during decoding to the viewfinder view,
 * which draws the points while scanning.
 */
package com.gallalio.android.barmaker.scanner;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ViewfinderResultCallback implements ResultPointCallback
{
    private final ViewfinderView view;

    ViewfinderResultCallback(ViewfinderView viewfinderView)
    {
        this.view=viewfinderView;
    }

    @Override
    public final void foundPossibleResultPoint(ResultPoint point)
    {
        this.view.addPossibleResultPoint(point);
    }
}
