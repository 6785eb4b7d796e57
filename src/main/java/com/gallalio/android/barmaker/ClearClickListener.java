/*
 * Empties the input activity's text field when the clear button is pressed; the chosen format and
 * filters stay as they are.
 */
package com.gallalio.android.barmaker;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {

    final InputActivity activity;
    ClearClickListener(InputActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View view) {
        activity.inputField.setText("");
    }
}
