/*
 * Converts between Uri values and File objects in both directions.
 */
package com.xiaomi.market.sdk;

import android.net.Uri;

import java.io.File;

interface FileUriConverter {
    File toFile(Uri uri);

    Uri toUri(File file);
}
