package com.gallalio.android.common.about;

import com.gallalio.ssaobjia.R;

/**
 * Resource identifiers.
 *  */
public final class LayoutIds 
{
    public LayoutIds() {
    }

    /**
     * The main layout of About page.
     */
    public static final int mainLayoutRes;

    static {
        mainLayoutRes = R.layout.about;
    }
}
