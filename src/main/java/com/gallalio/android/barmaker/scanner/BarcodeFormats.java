package com.gallalio.android.barmaker.scanner;

import com.a.a.a_2;

import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Pattern;

final class BarcodeFormats
{
    static final Collection dataMatrixFormats = EnumSet.of(a_2.DATA_MATRIX);
    private static final Pattern commaPattern = Pattern.compile(",");
    static final Collection productFormats;
    static final Collection qrFormats = EnumSet.of(a_2.QR_CODE);
    static final Collection oneDFormats;

    static
    {
        productFormats = EnumSet.of(a_2.UPC_A,
                new a_2[]{a_2.UPC_E, a_2.EAN_13, a_2.EAN_8, a_2.RSS_14,
                        a_2.RSS_EXPANDED});
        oneDFormats = EnumSet.of(a_2.CODE_39,
                new a_2[]{a_2.CODE_93, a_2.CODE_128, a_2.ITF, a_2.CODABAR,
                        a_2.PDF_417, a_2.DATA_MATRIX,a_2.AZTEC});
        oneDFormats.addAll(productFormats);
    }
}
