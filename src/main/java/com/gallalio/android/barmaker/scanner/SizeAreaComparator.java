/*
 * Orders camera sizes by pixel area, largest first, so sorting a size list puts the biggest
 * resolution at the front.
 */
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
    public int compare(Object o1, Object o2)
    {
        Size size1 = (Size) o1;
        Size size2 = (Size) o2;
        int area1 = size1.width * size1.height;
        int area2 = size2.width * size2.height;
        // Returning -1 for the larger area inverts natural order; for 1920 x 1080 and 640 x 480
        // the first sorts ahead.
        if (area1 > area2) return -1;
        if (area1 < area2) return 1;
        return 0;
    }
}
