/*
 * Posted by CaptureHandler two seconds after a decode succeeds, to resume decoding through
 * startDecoding.
 */
package com.gallalio.android.barmaker.scanner;

final class RestartPreviewTask implements Runnable {
  final CaptureHandler owner;

  RestartPreviewTask(CaptureHandler captureHandler) {
    owner = captureHandler;
  }

  @Override
  public final void run() {
    owner.startDecoding();
  }
}
