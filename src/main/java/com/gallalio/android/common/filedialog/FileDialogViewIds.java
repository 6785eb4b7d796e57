package com.gallalio.android.common.filedialog;

import com.gallalio.ssaobjia.R;

public final class FileDialogViewIds {
    
    public FileDialogViewIds() {
    }

    /**
     * The views of the file dialog layout.
     */
    public static final int fileListIdRes;
    public static final int layoutSaveIdRes;
    public static final int editTextSaveNameIdRes;
    public static final int buttonSaveIdRes;
    public static final int buttonSelectIdRes;

    /**
     * The new-folder item of the file dialog menu.
     */
    public static final int menuNewIdRes;

    /**
     * The views of the file list item.
     */
    public static final int fileIconIdRes;
    public static final int fileNameIdRes;
    public static final int fileSizeIdRes;

    static {
        fileListIdRes = R.id.fd_file_list;
        layoutSaveIdRes = R.id.fd_layout_save;
        editTextSaveNameIdRes = R.id.fd_edit_save_name;
        buttonSaveIdRes = R.id.fd_button_save;
        buttonSelectIdRes = R.id.fd_button_select;
        menuNewIdRes = R.id.fd_menu_new;
        fileIconIdRes = R.id.fd_file_icon;
        fileNameIdRes = R.id.fd_file_name;
        fileSizeIdRes = R.id.fd_file_size;
    }
}
