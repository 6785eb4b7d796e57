package com.gallalio.android.barmaker.scanner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.a.a.a_2;
import com.a.a.e_2;
import com.a.a.u;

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

    DecodeThread(ScannerActivity activity, u callback)
    {
        this.activity = activity;
        this.handlerLatch = new CountDownLatch(1);
        this.hints = new EnumMap(e_2.class);

        EnumSet localEnumSet = EnumSet.noneOf(a_2.class);

        localEnumSet.addAll(BarcodeFormats.oneDFormats);
        localEnumSet.addAll(BarcodeFormats.qrFormats);
        localEnumSet.addAll(BarcodeFormats.dataMatrixFormats);

        hints.put(e_2.POSSIBLE_FORMATS, localEnumSet);
        hints.put(e_2.NEED_RESULT_POINT_CALLBACK, callback);
        Log.i("DecodeThread", "Hints: " + this.hints);
    }

    final Handler getHandler()
    {
        try
        {
            this.handlerLatch.await();
        }
        catch (InterruptedException localInterruptedException)
        {
        }
        return this.handler;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints);
        this.handlerLatch.countDown();
        Looper.loop();
    }
}
