/*
 * Message handler that reloads a history fragment's list on every message. It holds the fragment
 * weakly, so queued messages do not keep it alive, and once the fragment is collected the messages
 * are dropped.
 */
package com.gallalio.android.barmaker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandler extends Handler {
    private final WeakReference fragmentRef;

    WeakHandler(HistoryListFragment fragment) {
        fragmentRef = new WeakReference(fragment);
    }

    @Override
    public final void handleMessage(Message message) {
        HistoryListFragment fragment = (HistoryListFragment) fragmentRef.get();
        if(fragment == null) return;
        fragment.loadHistory();
    }

}
