/*
 * Holds the file dialog's string resource ids, for titles, the select label and two error
 * messages, as static fields set once from R at class load.
 */
package com.gallalio.android.common.filedialog;

import com.gallalio.ssaobjia.R;

public final class FileDialogStrings {
    
    public FileDialogStrings() {
    }

    /**
     * Label of the select button; its placeholder receives the folder name.
     */
    public static final int selectFolderFormatRes;
    public static final int chooseFileTitleRes;
    public static final int saveFileTitleRes;
    public static final int newFolderTitleRes;
    public static final int emptyNameRes;
    public static final int folderNotAccessibleRes;

    static {
        // Each final field is assigned here once, the first time the class is used.
        selectFolderFormatRes = R.string.fd_select_folder;
        chooseFileTitleRes = R.string.fd_choose_file;
        saveFileTitleRes = R.string.fd_save_file;
        newFolderTitleRes = R.string.fd_new_folder;
        emptyNameRes = R.string.fd_empty_name;
        folderNotAccessibleRes = R.string.fd_folder_not_accessible;
    }
}
