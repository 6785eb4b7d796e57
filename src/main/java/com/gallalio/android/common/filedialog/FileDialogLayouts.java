package com.gallalio.android.common.filedialog;

import com.gallalio.ssaobjia.R;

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
        listItemLayoutRes = R.layout.file_dialog_item;
        mainLayoutRes = R.layout.file_dialog;
    }
}
