/*
 * Receives the banner ad callbacks and reacts to none of them: each method here has an empty body,
 * and the stored activity is not read by any of them.
 */
package com.gallalio.android.barmaker;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.comm.util.AdError;

final class BannerAdListener implements UnifiedBannerADListener
{
    private final BaseAppActivity activity;

    BannerAdListener(BaseAppActivity activity)
    {
        super();
        this.activity = activity;
    }

    public final void onADClicked() {}

    public final void onADCloseOverlay() {}

    public final void onADClosed() {}

    public final void onADExposure() {}

    public final void onADLeftApplication() {}

    public final void onADOpenOverlay() {}

    public final void onADReceive() {}

    public final void onNoAD(AdError error) {}
}
