/*
 * Holds fixed groups of ZXing barcode formats in static sets that the decoder combines into its
 * format hint. The sets are built once in the static initializer, and oneDFormats is filled last
 * because it absorbs productFormats.
 */
package com.gallalio.android.barmaker.scanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Pattern;

final class BarcodeFormats
{
    static final Collection dataMatrixFormats = EnumSet.of(BarcodeFormat.DATA_MATRIX);
    private static final Pattern commaPattern = Pattern.compile(",");
    static final Collection productFormats;
    static final Collection qrFormats = EnumSet.of(BarcodeFormat.QR_CODE);
    static final Collection oneDFormats;

    static
    {
        // EnumSet.of(first, rest...) is called with an explicit array, so productFormats holds six
        // formats: UPC_A plus the five in the array.
        productFormats = EnumSet.of(BarcodeFormat.UPC_A,
                new BarcodeFormat[]{BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
                        BarcodeFormat.RSS_EXPANDED});
        // Besides the listed linear formats, this set also holds PDF_417, DATA_MATRIX and AZTEC,
        // so callers get those too.
        oneDFormats = EnumSet.of(BarcodeFormat.CODE_39,
                new BarcodeFormat[]{BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR,
                        BarcodeFormat.PDF_417, BarcodeFormat.DATA_MATRIX,BarcodeFormat.AZTEC});
        // Merging here makes oneDFormats a superset of productFormats; productFormats must already
        // be assigned, which the statement order above ensures.
        oneDFormats.addAll(productFormats);
    }
}
