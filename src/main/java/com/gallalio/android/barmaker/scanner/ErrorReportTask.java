/*
 * Runs on the UI thread, posted by UvcErrorCallback: shows the error code in a long toast,
 * releases the UVC camera, then refreshes the preview.
 */
package com.gallalio.android.barmaker.scanner;

import android.widget.Toast;

import com.gallalio.android.barmaker.Toaster;
import com.gallalio.ssaobjia.R;

final class ErrorReportTask implements Runnable {
  final UvcErrorCallback owner;
  final int errorCode;

  ErrorReportTask(UvcErrorCallback uvcErrorCallback, int code) {
    owner = uvcErrorCallback;
    errorCode = code;
  }

  @Override
  public final void run() {
    Toaster.show(owner.activity, owner.activity.getString(R.string.uvc_device_error)
            + " " + errorCode, Toast.LENGTH_LONG);
    owner.activity.releaseUvcCamera();
    owner.activity.updatePreview();
  }
}
