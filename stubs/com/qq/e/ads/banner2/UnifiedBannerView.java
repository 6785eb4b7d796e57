/* Stand-in for the Tencent GDT banner ad SDK, which can't be had here: an empty view that shows no ad. */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    /**
     * Loads nothing: no ad service is reached, so the listener is never called.
     */
    public void loadAD() {
    }

    public void destroy() {
    }
}
