/*
 * Holds the state of one screen recording: whether encoding runs or has completed, the encoded
 * output file, the latch that a thread waiting for the encoder blocks on, and the event logger
 * that records the session's events.
 */
package com.uxcam;

import com.uxcam.internals.EventLogger;
import com.uxcam.internals.LogCategory;
import com.uxcam.internals.SdkLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class ScreenRecorder {
    public final EventLogger eventLogger = new EventLogger();
    public volatile boolean encoding;
    public volatile boolean encodingComplete;
    public volatile File outputFile;
    public volatile CountDownLatch encodeLatch;

    /**
     * Encoding ends without completing, and a thread waiting on the latch is released.
     */
    public void onError(Exception e) {
        encoding = false;
        encodingComplete = false;
        SdkLog.d("Video encoding failed: " + e.getMessage(), LogCategory.SCREEN_RECORDING);
        CountDownLatch latch = encodeLatch;
        if (latch != null) latch.countDown();
    }
}
