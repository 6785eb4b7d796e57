/*
 * Receives error codes from the UVC camera and hands each to ErrorReportTask on the UI thread.
 */
package com.gallalio.android.barmaker.scanner;

import com.serenegiant.usb.IErrorCallback;

final class UvcErrorCallback implements IErrorCallback {
  final ScannerActivity activity;

  UvcErrorCallback(ScannerActivity scannerActivity) {
    this.activity = scannerActivity;
  }

  @Override
  public final void onError(int code) {
    activity.runOnUiThread(new ErrorReportTask(this, code));
  }
}
