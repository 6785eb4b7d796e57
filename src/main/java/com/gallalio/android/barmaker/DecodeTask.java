package com.gallalio.android.barmaker;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.a.a.c_2;
import com.gallalio.ssaobjia.R;

import java.lang.ref.WeakReference;

/**
 * Decodes activity.bitmap off the UI thread. It returns null on success, or a message to show on
 * failure.
 */
final class DecodeTask extends AsyncTask<Object, Object, String> {

    /**
     * A weak reference lets a closed activity be collected while decoding runs.
     */
    private final WeakReference<BarDecodeActivity> activityRef;
    private ProgressDialog progressDialog;

    DecodeTask(BarDecodeActivity activity) {
        activityRef = new WeakReference<BarDecodeActivity>(activity);
        // Shows a dialog, so the task must be constructed on the UI thread.
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.wait), true);
    }

    private boolean tryDecode(c_2 bitmap) {
        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return false;

        com.a.a.k reader = new com.a.a.k();
        try {
            // The result is stored from the background thread and read later by onDecodeSuccess on
            // the UI thread.
            activity.result = reader.a(bitmap);

            return true;
        } catch (com.a.a.n e) {
            return false;
        }
    }

    @Override
    protected final String doInBackground(Object... arg0) {
        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return null;

        com.a.a.j imgsrc = new BitmapLuminanceSource(activity.bitmap);

        if (!tryDecode(new c_2(new com.a.a.c.j(imgsrc))))
        {
            // There is only one retry; a second miss returns the not-found message.
            imgsrc = imgsrc.c();

            if (!tryDecode(new c_2(new com.a.a.c.j(imgsrc))))
                return activity.getString(R.string.decode_nofound);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(String result) {
        // The dialog is dismissed before the activity check, so it closes even when the activity
        // is gone.
        progressDialog.dismiss();

        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return;

        if (result != null)
            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        else
            activity.onDecodeSuccess();
    }

}
