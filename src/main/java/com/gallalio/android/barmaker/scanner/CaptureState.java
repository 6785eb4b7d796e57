package com.gallalio.android.barmaker.scanner;

/**
 * States of CaptureHandler.
 */
final class CaptureState {
    /**
     * Idle; the next frame may be requested.
     */
    static final int PREVIEW = 0;
    /**
     * A preview frame has been requested and is being decoded.
     */
    static final int DECODING = 1;
    /**
     * Stopped.
     */
    static final int DONE = 2;

    private CaptureState() {
    }
}
