/*
 * Runs a dedicated looper thread that owns the DecodeHandler. The constructor builds the decode
 * hints once: the union of the 1D, QR and Data Matrix format sets, plus the callback for possible
 * result points. run creates the handler on this thread and releases a latch, so getHandler blocks
 * callers until the handler exists.
 */
package com.gallalio.android.barmaker.scanner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread
{
    private Handler handler;
    private final CountDownLatch handlerLatch;
    private final Map hints;
    private final ScannerActivity activity;

    DecodeThread(ScannerActivity activity, ResultPointCallback callback)
    {
        this.activity = activity;
        this.handlerLatch = new CountDownLatch(1);
        this.hints = new EnumMap(DecodeHintType.class);

        // An EnumSet merges the groups without duplicates; DATA_MATRIX already sits in
        // oneDFormats, so adding it again changes nothing.
        EnumSet formats = EnumSet.noneOf(BarcodeFormat.class);

        formats.addAll(BarcodeFormats.oneDFormats);
        formats.addAll(BarcodeFormats.qrFormats);
        formats.addAll(BarcodeFormats.dataMatrixFormats);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
        Log.i("DecodeThread", "Hints: " + this.hints);
    }

    /**
     * Must be called after start, otherwise the latch never counts down and this blocks forever.
     */
    final Handler getHandler()
    {
        try
        {
            // If the waiting thread is interrupted before run creates the handler, this returns
            // null.
            this.handlerLatch.await();
        }
        catch (InterruptedException ignored)
        {
        }
        return this.handler;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints);
        // The latch is released only after the handler is assigned, so waiters never see a
        // half-initialized handler.
        this.handlerLatch.countDown();
        Looper.loop();
    }
}
