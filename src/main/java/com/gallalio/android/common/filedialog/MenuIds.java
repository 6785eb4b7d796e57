package com.gallalio.android.common.filedialog;

public final class MenuIds {
    
    public MenuIds() {
    }

    /**
     * The menu of file dialog.
     */
    public static final int fileDialogMenuRes;

    static {
        // Hard-coded resource id; it must equal the app's generated menu id.
        fileDialogMenuRes = 2131427330;
    }
}
