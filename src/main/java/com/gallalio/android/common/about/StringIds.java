package com.gallalio.android.common.about;

import com.gallalio.ssaobjia.R;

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
        defaultAppNameRes = R.string.app_name;
        copyrightFormatRes = R.string.cp;
    }
}
