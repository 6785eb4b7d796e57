package com.xiaomi.market.sdk;

import android.widget.Toast;

final class ToastMessageTask implements Runnable {
    final int messageRes;

    ToastMessageTask(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public final void run() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(AppContext.getContext(), this.messageRes, 0).show();
    }
}
