/*
 * Supplies the launcher icon id that AboutActivity passes as the default to getIntExtra.
 */
package com.gallalio.android.common.about;

import com.gallalio.ssaobjia.R;

/**
 * Resource identifiers.
 *  */
public final class DrawableIds 
{
    public DrawableIds() {
    }

    /**
     * Default icon
     */
    public static final int defaultIconRes;

    static {
        defaultIconRes = R.drawable.ic_launcher;
    }
}
