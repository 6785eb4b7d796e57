package com.gallalio.android.common.about;

/**
 * Holder class with only a public no-arg constructor; it declares no ids.
 */
public final class ReservedAboutIds {
    
    public ReservedAboutIds() {
    }
}
