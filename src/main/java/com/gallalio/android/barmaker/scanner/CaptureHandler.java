/*
 * Drives the decode loop from the thread that owns this handler: a DecodeThread receives preview
 * frames and reports decode_succeeded or decode_failed back here. The state field moves from
 * PREVIEW to DECODING when a frame is requested, back to PREVIEW after a success, and to DONE on
 * quit. After a success, RestartPreviewTask calls startDecoding two seconds later; after a
 * failure, another frame is requested at once.
 */
package com.gallalio.android.barmaker.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;
import com.gallalio.android.barmaker.scanner.camera.CameraManager;
import com.gallalio.ssaobjia.R;

public final class CaptureHandler extends Handler {
  private static final String logTag;

  static {
    logTag = "x";
  }

  private final ScannerActivity activity;
  private final CameraManager cameraManager;
  private final DecodeThread decodeThread;
  private int state;

  /**
   * The decode thread and camera preview are started before the first frame request, since
   * startDecoding hands frames to the decode thread's handler.
   */
  CaptureHandler(ScannerActivity captureActivity, CameraManager cameraManager) {
    this.activity = captureActivity;
    decodeThread = new DecodeThread(captureActivity, new ViewfinderResultCallback(captureActivity
            .getViewfinder()));
    decodeThread.start();
    state = CaptureState.PREVIEW;
    this.cameraManager = cameraManager;
    cameraManager.startPreview();
    startDecoding();
  }

  public final void quit() {
    state = CaptureState.DONE;
    cameraManager.close();
    Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
    quit.sendToTarget();
    try {
      // Waits at most 500 ms for the decode thread; an interrupt only ends the wait.
      decodeThread.join(500L);
    } catch (InterruptedException ignored) {

    }

    // Drops results the decode thread posted before it stopped.
    removeMessages(R.id.decode_succeeded);
    removeMessages(R.id.decode_failed);
  }

  /**
   * Acts only in PREVIEW, so a restart that arrives while a frame is being decoded requests no
   * second frame.
   */
  final void startDecoding() {
    if (state == CaptureState.PREVIEW) {
      state = CaptureState.DECODING;
      cameraManager.requestPreview(decodeThread.getHandler());
      activity.redrawViewfinder();
    }
  }

  @Override
  public final void handleMessage(Message message) {
    // Messages that arrive after quit() are dropped, since the camera is closed.
    if (state == CaptureState.DONE) return;
    switch (message.what) {
      case R.id.restart_preview:
        Log.d(logTag, "Got restart preview message");
        startDecoding();
        return;
      case R.id.decode_succeeded:
        Log.d(logTag, "Got decode succeeded message");
        state = CaptureState.PREVIEW;
        Bundle data = message.getData();
        Bitmap bitmap = null;
        if (data != null) {
          byte[] bt = data.getByteArray("barcode_bitmap");
          if (bt != null) {
            bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
          }
        }
        activity.handleResult((Result) message.obj, bitmap);
        postDelayed(new RestartPreviewTask(this), 2000L);
        return;
      case R.id.decode_failed:
        state = CaptureState.DECODING;
        cameraManager.requestPreview(decodeThread.getHandler());
        return;
      default:
        return;
    }
  }
}
