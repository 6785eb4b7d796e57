/*
 * Builds the create-QR context menu with text, clipboard and vCard items, using ids 101, 103 and
 * 104. The clipboard item is enabled only while the clipboard holds text.
 */
package com.gallalio.android.barmaker;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.gallalio.ssaobjia.R;

final class QrCodeMenuCreateListener implements View.OnCreateContextMenuListener {
    final BarMakerActivity activity;

    QrCodeMenuCreateListener(BarMakerActivity owner) {
        activity = owner;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.create_qrcode);

        menu.add(Menu.NONE, 101, Menu.NONE, R.string.qrcode_text);
        menu.add(Menu.NONE, 103, Menu.NONE, R.string.qrcode_clipboard);
        menu.add(Menu.NONE, 104, Menu.NONE, R.string.qrcode_vcard);

        // This is the older android.text.ClipboardManager, and its hasText reflects the clipboard
        // at the moment the menu is built.
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The id passed to findItem must match the clipboard item added above.
        menu.findItem(103).setEnabled(clipboardManager.hasText());
    }
}
