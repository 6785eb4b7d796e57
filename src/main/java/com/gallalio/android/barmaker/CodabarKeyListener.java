/*
 * Limits a text field to the characters Codabar can encode and asks the keyboard for capital
 * letters.
 */
package com.gallalio.android.barmaker;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.NumberKeyListener;

final class CodabarKeyListener extends NumberKeyListener {

    final InputActivity activity;
    CodabarKeyListener(InputActivity a) {
        activity = a;
    }

    @NonNull
    @Override
    protected final char[] getAcceptedChars() {
        // Only upper-case A to D are listed, so lower-case keys are rejected; the caps flag below
        // steers the keyboard toward letters that pass.
        return "0123456789ABCD+-*/$.:".toCharArray();
    }

    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }
}
