package com.gallalio.android.barmaker.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.gallalio.ssaobjia.R;

/**
 * Takes the results that FrameDecodeCallback finds in UVC frames to the activity on the UI
 * thread. The message carries the result in obj and a JPEG snapshot under "barcode_bitmap".
 */
final class ScanResultHandler extends Handler {
    private final ScannerActivity activity;

    ScanResultHandler(ScannerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what != R.id.decode_succeeded)
            return;
        Bitmap bitmap = null;
        Bundle data = message.getData();
        if (data != null) {
            byte[] bt = data.getByteArray("barcode_bitmap");
            if (bt != null)
                bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
        }
        activity.handleResult((Result) message.obj, bitmap);
    }
}
