/*
 * Decodes camera preview frames on the decode thread. Each decode message carries a luminance
 * buffer and its size. The buffer is rotated to match the camera orientation and tried as is, then
 * inverted. The result or a failure is posted to the activity's capture handler. On success a
 * small JPEG thumbnail and its scale factor are attached. A quit message stops the handler and
 * ends the looper that DecodeThread.run is blocked in.
 */
package com.gallalio.android.barmaker.scanner;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gallalio.android.barmaker.scanner.camera.CameraManager;
import com.gallalio.ssaobjia.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

final class DecodeHandler extends Handler
{
    private static final String TAG = "c";
    private final ScannerActivity activity;
    /**
     * Cleared by the quit message so frames still queued after quitting are dropped.
     */
    private boolean running = true;
    /**
     * Reused across frames and only reallocated when a larger frame arrives, to avoid allocating a
     * new array per preview frame.
     */
    private byte[] rotatedBuffer = null;
    private final MultiFormatReader reader;

    DecodeHandler(ScannerActivity activity, Map hints)
    {
        reader=new MultiFormatReader();
        reader.setHints(hints);
        this.activity = activity;
    }

    /**
     * Returns the decoded result, or null when ZXing finds no barcode; other ZXing exceptions are
     * not caught here.
     */
    private Result decodeSource(LuminanceSource source)
    {
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try
        {
            return this.reader.decodeWithState(binaryBitmap);
        }
        catch (NotFoundException ignored)
        {
        }
        return null;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // Frames queued behind a quit message are ignored once running is false.
        if(!running) return;
        int what = message.what;
        if (what == R.id.decode)
        {
            byte[] data = (byte[])message.obj;
            int width = message.arg1;
            int height = message.arg2;
            // Guards against a buffer too short for a width x height luminance plane, which the
            // copies and the luminance source would index past.
            if (data.length < width * height) return;
            long startTime = System.currentTimeMillis();
            // The rotation is read once and reused below for the thumbnail flip decision.
            int rotation = activity.getCameraManager().orientation;
            switch(rotation)
            {
                case 90:
                {
                    if (rotatedBuffer == null || rotatedBuffer.length < data.length) rotatedBuffer = new byte[data.length];
                    // Rotates the plane by a quarter turn into a layout that is height wide and
                    // width tall. For width 4, height 2, the pixel at x 0, y 0 lands at index 2 -
                    // 0 - 1 + 0 * 2 = 1.
                    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) rotatedBuffer[(height - y - 1 + x * height)] = data[(y * width + x)];
                    data = rotatedBuffer;
                    break;
                }
                case 180:
                {
                    if (rotatedBuffer == null || rotatedBuffer.length < data.length) rotatedBuffer = new byte[data.length];
                    int pos = 0;
                    // Reversing the byte order turns the plane by half a turn. The sizes are then
                    // swapped only so that the swapped call below passes the original width first.
                    for (int index = width * height - 1; index >= 0; index--) rotatedBuffer[(pos++)] = data[index];
                    data = rotatedBuffer;
                    int tmp = width;
                    width = height;
                    height = tmp;
                    break;
                }
                case 270: {
                    if (rotatedBuffer == null || rotatedBuffer.length < data.length) rotatedBuffer = new byte[data.length];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Rotates the other way into a height-wide layout. For width 4, height
                            // 2, the pixel at x 0, y 0 lands at (4 - 1 - 0) * 2 + 0 = 6.
                            rotatedBuffer[(width - 1 - x) * height + y] = data[(x + y * width)];
                        }
                    }
                    data = rotatedBuffer;
                    break;
                }
                // Any rotation other than 90, 180 or 270 uses the frame unchanged. The swap
                // cancels the swapped call below: a 640 x 480 frame becomes width 480, height 640,
                // so the call receives 640 then 480.
                default:
                {
                    int tmp = width;
                    width = height;
                    height = tmp;
                    break;
                }
            }

            // the source is built with the two sizes swapped: rotated frames are height wide,
            // the others had width and height swapped above
            PlanarYUVLuminanceSource source = CameraManager.buildLuminanceSource(data, height, width);
            Result result = decodeSource(source);

            if (result == null)
            {
                // A second pass on the inverted luminance lets light-on-dark codes decode; both
                // passes share the same source, so the thumbnail comes from the non-inverted
                // image.
                result = decodeSource(source.invert());
            }
            // decodeWithState keeps reader state between calls, so it is reset after every frame
            // whatever the outcome.
            this.reader.reset();

            // With no capture handler nothing is posted at all, neither a success nor a failure.
            Handler captureHandler = this.activity.getHandler();
            if (captureHandler != null)
            {
                if (result != null)
                {
                    long endTime = System.currentTimeMillis();
                    Log.d(TAG, "Found barcode in " + (endTime - startTime) + " ms");
                    Message resultMessage = Message.obtain(captureHandler, R.id.decode_succeeded, result);
                    Bundle bundle = new Bundle();
                    boolean flip = false;
                    // Only a front camera at rotation 0 or 180 gets a vertical flip of the
                    // thumbnail; 90 and 270 are left as rendered.
                    if (activity.getCameraManager().getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT && (rotation == 0 || rotation == 180)) flip = true;
                    int[] pixels = source.renderThumbnail();
                    // ZXing's renderThumbnail returns pixels at half the source size in each
                    // direction, so these sizes must match that halving for createBitmap to read
                    // the array correctly.
                    int thumbWidth = source.getWidth() / 2;
                    int thumbHeight = source.getHeight() / 2;
                    Bitmap thumbnail = Bitmap.createBitmap(pixels, 0, thumbWidth, thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
                    if (flip) {
                        Matrix matrix = new Matrix();
                        matrix.preScale(1.0F, -1.0F);
                        Bitmap flipped = Bitmap.createBitmap(thumbnail,0,0, thumbWidth, thumbHeight, matrix, true);
                        thumbnail.recycle();
                        thumbnail = flipped;
                    }
                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, jpegStream);
                    bundle.putByteArray("barcode_bitmap", jpegStream.toByteArray());
                    // Ratio of thumbnail to source width, for example 320 / 640 = 0.5, so
                    // receivers can scale result points onto the thumbnail.
                    bundle.putFloat("barcode_scaled_factor", thumbWidth / (float) source.getWidth());
                    thumbnail.recycle();
                    resultMessage.setData(bundle);
                    resultMessage.sendToTarget();
                    return;
                }
                // Reached only when both decode passes returned null.
                Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
            }
            return;
        }
        else
        {
            if (what == R.id.quit)
            {
                this.running = false;
                // The handler was created on DecodeThread's looper thread, so myLooper here is
                // that thread's looper and quitting it returns from Looper.loop in run.
                Looper.myLooper().quit();
            }
        }
    }
}
