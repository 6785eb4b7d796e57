/*
 * Renders the barcode bitmap off the main thread while a spinner dialog is shown. Afterwards it
 * either shows the bitmap, or toasts the returned message and closes the screen. The activity is
 * held weakly, so a screen that has already been collected is skipped. A null result from
 * updateBarcodeBitmap means success, and any other value is treated as the error text.
 */
package com.gallalio.android.barmaker;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.gallalio.ssaobjia.R;

import java.lang.ref.WeakReference;

final class GenerateTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private final WeakReference activityRef;

    GenerateTask(ImageBarcodeActivity activity) {
        activityRef = new WeakReference(activity);

        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.wait), true);
        activity.barcodeView.setImageBitmap(null);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        final ImageBarcodeActivity activity = (ImageBarcodeActivity) activityRef.get();
        if(activity == null) return "";
        return activity.updateBarcodeBitmap();
    }

    @Override
    protected final void onPostExecute(Object errorMessage) {

        // Any exception from dismissing the dialog is swallowed, so the result below is still
        // applied.
        try {
            progressDialog.dismiss();
        } catch (final Exception e) {
            // ignored
        }

        final ImageBarcodeActivity activity = (ImageBarcodeActivity) activityRef.get();
        if(activity != null) {
            if(errorMessage == null) {
                activity.barcodeView.setImageBitmap(activity.barcodeBitmap);
            } else {
                Toast.makeText(activity, (String) errorMessage, Toast.LENGTH_LONG).show();
                activity.finish();
            }
            // Both outcomes reach these calls, including the error path that has just called
            // finish().
            activity.supportInvalidateOptionsMenu();
            activity.startBarcodeTask();
        }
    }
}
