/*
 * Gives the file dialog's list rows their icon drawable ids as static fields, each copied once
 * from the generated R class when this class loads.
 */
package com.gallalio.android.common.filedialog;

import com.gallalio.ssaobjia.R;

public final class FileDialogDrawables {
    
    /**
     * Instances carry no state.
     */
    public FileDialogDrawables() {
    }

    /**
     * The icons of the file list rows.
     */
    public static final int parentFolderIdRes;
    public static final int audioFileIdRes;
    public static final int videoFileIdRes;
    public static final int imageFileIdRes;
    public static final int compactedFileIdRes;
    public static final int scriptFileIdRes;
    public static final int genericFileIdRes;
    public static final int folderIdRes;

    static {
        // Class initialization sets each final field exactly once, before any static field can be
        // read.
        parentFolderIdRes = R.drawable.fd_parent_folder;
        audioFileIdRes = R.drawable.fd_audio_file;
        videoFileIdRes = R.drawable.fd_video_file;
        imageFileIdRes = R.drawable.fd_image_file;
        compactedFileIdRes = R.drawable.fd_compacted_file;
        scriptFileIdRes = R.drawable.fd_script_file;
        genericFileIdRes = R.drawable.fd_generic_file;
        folderIdRes = R.drawable.fd_folder;
    }
}
