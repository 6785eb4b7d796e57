/*
 * Plain FileProvider subclass that the system creates through its no-argument constructor.
 */
package com.gallalio.android.barmaker;

import android.support.v4.content.FileProvider;

public class GdtFileProvider extends FileProvider {
    public GdtFileProvider() {
    }
}
