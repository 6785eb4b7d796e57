/*
 * Creates a folder inside currentDir, named by the dialog's text, and relists on success; an empty
 * name only shows a toast.
 */
package com.gallalio.android.common.filedialog;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

final class NewFolderClickListener implements DialogInterface.OnClickListener {
    final FileChoiceActivity activity;
    final EditText nameInput;

    NewFolderClickListener(FileChoiceActivity activity, EditText nameInput) {
        this.activity = activity;
        this.nameInput = nameInput;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        String newFolderName = nameInput.getText().toString();
        if (newFolderName.length() <= 0) {
            Toast.makeText(activity.getApplicationContext(), FileDialogStrings.emptyNameRes, Toast.LENGTH_LONG).show();
            return;
        }
        String newFolderPath = activity.currentDir.getAbsolutePath();
        // A separator is added only when missing, so / with docs gives /docs rather than //docs.
        if (!newFolderPath.endsWith(File.separator)) 
            newFolderPath += File.separator;
        newFolderPath += newFolderName;
        File newFolder = new File(newFolderPath);
        // When the folder already exists or mkdirs fails, nothing happens and no message is shown.
        // A name like a/b creates both levels.
        if (!newFolder.exists() && newFolder.mkdirs()) {
            activity.refreshList();
        }
    }
}
