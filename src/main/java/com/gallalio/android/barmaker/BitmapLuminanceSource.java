/*
 * Converts an Android bitmap into the one-byte-per-pixel grey image that ZXing decodes; it is
 * computed once in the constructor and then served by getMatrix and getRow.
 */
package com.gallalio.android.barmaker;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class BitmapLuminanceSource extends LuminanceSource
{
    /**
     * Row-major, width*height bytes; a value above 127 is stored as a negative byte.
     */
    private final byte[] luminances;
    
    public BitmapLuminanceSource(Bitmap bitmap)
    {
        super(bitmap.getWidth(), bitmap.getHeight());
        
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;
        int pixels[] = new int[pixelCount];
        // Each int holds ARGB, and the alpha bits are ignored below.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        luminances = new byte[pixelCount];
        for(int y = 0; y < height; y++)
        {
            int yoffset = y * width;
            for(int x = 0; x < width; x++)
            {
                // Grey pixels keep their value. Others take (r + 2g + b) >> 2, where the shift
                // applies after all the additions: r=200, g=100, b=0 gives 400>>2 = 100, and the
                // maximum of 1020>>2 = 255 still fits a byte.
                int pixel = pixels[yoffset + x];
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                
                if(r == g && g == b)
                {
                    luminances[yoffset + x] = (byte)r;
                }
                else
                {
                    // Approximate luminance as (R + 2G + B) / 4
                    luminances[yoffset + x] = (byte)(r + g + g + b >> 2);
                }
            }
        }
        
    }
    
    @Override
    public final byte[] getMatrix()
    {
        // Returns the internal array itself, so a caller writing to it changes this source.
        return luminances;
    }
    
    @Override
    public final byte[] getRow(int y, byte row[])
    {
        if(y < 0 || y >= getHeight())
        {
            throw new IllegalArgumentException((new StringBuilder("Requested row is outside the image: ")).append(y).toString());
        }
        int width = getWidth();
        // A null or too-short row is replaced. A longer row is reused, and its bytes past width
        // keep their old values.
        if(row == null || row.length < width)
        {
            row = new byte[width];
        }
        System.arraycopy(luminances, y * width, row, 0, width);
        
        return row;
    }
}
