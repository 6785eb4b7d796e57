/*
 * Returns currentDir's absolute path as result type 2 and closes the activity.
 */
package com.gallalio.android.common.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class SelectFolderClickListener implements View.OnClickListener {
    final FileChoiceActivity activity;

    SelectFolderClickListener(FileChoiceActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view)
    {
        // Both read and write access are required; otherwise a toast is shown and the user stays
        // in the current folder.
        if (!activity.currentDir.canWrite() || !activity.currentDir.canRead()) {
			Toast.makeText(activity.getApplicationContext(), FileDialogStrings.folderNotAccessibleRes, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("type", 2);
        intent.putExtra("file_path", activity.currentDir.getAbsolutePath());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
