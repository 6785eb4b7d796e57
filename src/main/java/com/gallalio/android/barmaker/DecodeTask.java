package com.gallalio.android.barmaker;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;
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

    private boolean tryDecode(BinaryBitmap bitmap) {
        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return false;

        MultiFormatReader reader = new MultiFormatReader();
        try {
            // The result is stored from the background thread and read later by applyDecodeResult
            // on the UI thread.
            activity.result = reader.decode(bitmap);

            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    @Override
    protected final String doInBackground(Object... params) {
        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return null;

        LuminanceSource imgsrc = new BitmapLuminanceSource(activity.bitmap);

        if (!tryDecode(new BinaryBitmap(new HybridBinarizer(imgsrc))))
        {
            // There is only one retry; a second miss returns the not-found message.
            imgsrc = imgsrc.invert();

            if (!tryDecode(new BinaryBitmap(new HybridBinarizer(imgsrc))))
                return activity.getString(R.string.decode_nofound);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(String result) {
        // The dialog is dismissed before the activity check, so it closes even when the activity
        // is gone. Its window may be gone with the activity, so dismiss failures are swallowed.
        try {
            progressDialog.dismiss();
        } catch (final Exception e) {
            // ignored
        }

        BarDecodeActivity activity = activityRef.get();

        if (activity == null)
            return;

        if (result != null)
            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        else
            BarDecodeActivity.applyDecodeResult(activity);
    }

}
