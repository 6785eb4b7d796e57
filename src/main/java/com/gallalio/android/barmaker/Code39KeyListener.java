/*
 * Limits the Code 39 field to digits, capital letters and a few symbols, and asks the keyboard for
 * capitals.
 */
package com.gallalio.android.barmaker;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.NumberKeyListener;

final class Code39KeyListener extends NumberKeyListener {

    final InputActivity activity;
    Code39KeyListener(InputActivity a) {
        activity = a;
    }

    @NonNull
    @Override
    protected final char[] getAcceptedChars() {
        // Space is accepted, between the dot and the asterisk, but lower-case letters are not.
        return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%".toCharArray();
    }

    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }
}
