package com.gallalio.android.common.about;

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
        // Hard-coded resource id; it must equal the app's generated layout id.
        mainLayoutRes = 2131361820;
    }
}
