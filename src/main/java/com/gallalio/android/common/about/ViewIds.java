/*
 * Exposes the About layout's view ids as static fields of a plain class, each copied once from the
 * generated R ids in the static initializer.
 */
package com.gallalio.android.common.about;

import com.gallalio.ssaobjia.R;

/**
 * Resource identifiers.
 *  */
public final class ViewIds
{
    public ViewIds() {
    }

    /**
     * The views of the About layout.
     */
    public static final int rateButtonIdRes;
    public static final int visitButtonIdRes;
    public static final int donateButtonIdRes;
    public static final int closeButtonIdRes;
    public static final int appNameIdRes;
    public static final int descriptionTextIdRes;
    public static final int versionTextIdRes;
    public static final int copyrightTextIdRes;

    static {
        // Runs once, when the class is first used; each static final field must get its single
        // value here.
        rateButtonIdRes = R.id.about_share;
        visitButtonIdRes = R.id.about_visit;
        donateButtonIdRes = R.id.about_donate;
        closeButtonIdRes = R.id.about_close;
        appNameIdRes = R.id.about_app_name;
        descriptionTextIdRes = R.id.about_description;
        versionTextIdRes = R.id.about_version;
        copyrightTextIdRes = R.id.about_copyright;
    }
}
