/*
 * Builds a save path from currentDir and the typed name, returns it as result type 1 and closes
 * the activity. An empty name only shows a toast, and browsing continues.
 */
package com.gallalio.android.common.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

final class SaveClickListener implements View.OnClickListener {
    final FileChoiceActivity activity;
    final EditText nameInput;

    SaveClickListener(FileChoiceActivity activity, EditText nameInput) {
        this.activity = activity;
        this.nameInput = nameInput;
    }

    public final void onClick(View view)
    {
        String fileName = nameInput.getText().toString();
        if (fileName.length() == 0) {
			Toast.makeText(activity.getApplicationContext(), FileDialogStrings.emptyNameRes, Toast.LENGTH_LONG).show();
            return;
        }
        // The path is joined as in NewFolderClickListener, so /sdcard with notes gives
        // /sdcard/notes. Whether that file exists is not checked.
        String p = activity.currentDir.getAbsolutePath();
        if (!p.endsWith(File.separator))
            p += File.separator;
        p += fileName;
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("file_path", p);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
 
}
