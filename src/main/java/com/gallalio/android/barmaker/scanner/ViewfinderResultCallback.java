package com.gallalio.android.barmaker.scanner;

import com.a.a.t;
import com.a.a.u;

final class ViewfinderResultCallback implements u
{
    private final ViewfinderView view;

    ViewfinderResultCallback(ViewfinderView paramViewfinderView)
    {
        this.view=paramViewfinderView;
    }

    @Override
    public final void a(t r)
    {
        this.view.addPossibleResultPoint(r);
    }
}
