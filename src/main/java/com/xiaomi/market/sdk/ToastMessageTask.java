/*
 * When run, shows a short toast for the stored string resource id using the app context.
 */
package com.xiaomi.market.sdk;

import android.widget.Toast;

final class ToastMessageTask implements Runnable {
    final int messageRes;

    ToastMessageTask(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public final void run() {
        Toast.makeText(AppContext.getContext(), this.messageRes, Toast.LENGTH_SHORT).show();
    }
}
