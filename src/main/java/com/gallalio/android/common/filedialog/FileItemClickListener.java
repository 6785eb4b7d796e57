/*
 * Handles taps on list rows, and each change of folder is followed by refreshList. The null parent
 * row moves currentDir up one level. A file in mode 0 ends the activity with its absolute path as
 * result type 0. Anything else is entered as the new current folder.
 */
package com.gallalio.android.common.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileItemClickListener implements AdapterView.OnItemClickListener {
    final FileChoiceActivity activity;

    FileItemClickListener(FileChoiceActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        File file = (File) parent.getItemAtPosition(position);
        if (file == null) {
            if (activity.currentDir.getParentFile() != null) {
                activity.currentDir = activity.currentDir.getParentFile();
                activity.refreshList();
            }
        } else if (file.isFile() && activity.type == 0) {
            activity.rootPath = activity.currentDir.getPath();
            Intent intent = new Intent();
            intent.putExtra("type", 0);
            intent.putExtra("file_path", file.getAbsolutePath());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // Outside mode 0 only folders are listed, so this branch receives folders.
            activity.currentDir = file;
            activity.refreshList();
        }
    }
 
}
