/*
 * Decodes each frame from the UVC camera. The frame is copied into a reused byte array and read as
 * a full-frame luminance source at the activity's preview size, then decoded as is and, failing
 * that, inverted. On success, a half-size JPEG thumbnail and the result go into a decode_succeeded
 * message for the activity's result handler.
 */
package com.gallalio.android.barmaker.scanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.serenegiant.usb.IFrameCallback;
import com.gallalio.ssaobjia.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class FrameDecodeCallback implements IFrameCallback {
  final ScannerActivity activity;
  /**
   * Reused across frames and grown only when a frame is larger, so it can be longer than the
   * current frame.
   */
  private byte[] frameData;

  FrameDecodeCallback(ScannerActivity scannerActivity) {
    this.activity = scannerActivity;
  }

  @Override
  public final void onFrame(ByteBuffer byteBuffer) {
    if (frameData == null || frameData.length < byteBuffer.remaining()) {
      frameData = new byte[byteBuffer.remaining()];
    }
    byteBuffer.get(frameData, 0, byteBuffer.remaining());
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frameData, activity.previewWidth, activity.previewHeight, 0, 0, activity.previewWidth, activity.previewHeight, false);
    Result result = activity.decodeSource(source);
    if (result == null) {
      // Second attempt on source.invert() when the first decode finds nothing.
      result = activity.decodeSource(source.invert());
    }
    // Runs after every frame, whether or not a code was found.
    activity.barcodeReader.reset();
    if (result != null) {
      int[] pixels = source.renderThumbnail();
      // If getWidth() and getHeight() return 640 and 480, the bitmap is 320 by 240, with row
      // stride equal to its width.
      int width = source.getWidth() / 2;
      int height = source.getHeight() / 2;
      Bitmap thumbnail = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
      Bundle bundle = new Bundle();
      bundle.putByteArray("barcode_bitmap", byteArrayOutputStream.toByteArray());
      // ScanResultHandler reads the result from obj and the JPEG from "barcode_bitmap".
      Message message = Message.obtain(activity.resultHandler, R.id.decode_succeeded, result);
      message.setData(bundle);
      message.sendToTarget();
      // Blocks the thread that delivered the frame for one second after each success before
      // returning.
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
