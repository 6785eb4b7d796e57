package com.gallalio.android.common.about;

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
        // Hard-coded resource id; it must equal the app's generated drawable id.
        defaultIconRes = 2131165325;
    }
}
