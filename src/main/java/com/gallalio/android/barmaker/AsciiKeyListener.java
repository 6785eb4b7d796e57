/*
 * Key listener that limits a text field to printable ASCII; InputActivity uses it for the Code 128
 * field.
 */
package com.gallalio.android.barmaker;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.NumberKeyListener;

final class AsciiKeyListener extends NumberKeyListener {

    final InputActivity activity;
    AsciiKeyListener(InputActivity a) {
        activity = a;
    }

    @NonNull
    @Override
    protected final char[] getAcceptedChars() {
        // Fills 95 characters from space (0x20) to tilde (0x7e): index 0 maps to 0x20 and the last
        // index, 0x5e, maps to 0x7e.
        char[] chars = new char[0x5f];
        for(int i = 0;i < 0x5f;i++) {
            chars[i] = (char) (i + 0x20);
        }
        return chars;
    }

    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }
}
