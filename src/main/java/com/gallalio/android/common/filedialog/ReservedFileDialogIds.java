package com.gallalio.android.common.filedialog;

/**
 * Holder class with only a public no-arg constructor; it declares no ids.
 */
public final class ReservedFileDialogIds {
    
    public ReservedFileDialogIds() {
    }
}
