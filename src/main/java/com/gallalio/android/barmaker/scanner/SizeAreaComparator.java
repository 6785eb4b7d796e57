package com.gallalio.android.barmaker.scanner;

import com.serenegiant.usb.Size;

import java.util.Comparator;

final class SizeAreaComparator implements Comparator
{
    final ScannerActivity activity;

    SizeAreaComparator(ScannerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int compare(Object paramObject1, Object paramObject2)
    {
        Size size1 = (Size) paramObject1;
        Size size2 = (Size) paramObject2;
        int i = size1.width * size1.height;
        int j = size2.width * size2.height;
        if (i > j) return -1;
        if (i < j) return 1;
        return 0;
    }
}
