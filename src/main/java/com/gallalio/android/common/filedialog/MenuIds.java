/*
 * Holds the menu resource id that FileChoiceActivity inflates when its type is not 0.
 */
package com.gallalio.android.common.filedialog;

import com.gallalio.ssaobjia.R;

public final class MenuIds {
    
    public MenuIds() {
    }

    /**
     * The menu of file dialog.
     */
    public static final int fileDialogMenuRes;

    static {
        fileDialogMenuRes = R.menu.file_dialog;
    }
}
