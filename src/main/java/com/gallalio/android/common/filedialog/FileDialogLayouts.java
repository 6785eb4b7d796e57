package com.gallalio.android.common.filedialog;

public final class FileDialogLayouts {
    
    public FileDialogLayouts() {
    }

	/**
     * The layout of file list item.
     */
    public static final int listItemLayoutRes;
	
	/**
     * The main layout of file dialog.
     */
    public static final int mainLayoutRes;

    static {
        // Hard-coded resource ids; both must equal the app's generated layout ids.
        listItemLayoutRes = 2131361825;
        mainLayoutRes = 2131361826;
    }
}
