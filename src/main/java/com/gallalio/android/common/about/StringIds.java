package com.gallalio.android.common.about;

/**
 * Resource identifiers.
 *  */
public final class StringIds 
{
    public StringIds() {
    }

    /**
     * Default app name
     */
    public static final int defaultAppNameRes;
	/**
	 * Copyright format string
	 */
    public static final int copyrightFormatRes;

    static {
        // Hard-coded resource ids; both must equal the app's generated string ids.
        defaultAppNameRes = 2131558445;
        copyrightFormatRes = 2131558472;
    }
}
