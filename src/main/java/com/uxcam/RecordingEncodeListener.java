/*
 * Receives encoder callbacks for a ScreenRecorder and writes the outcome back into it. On success
 * it marks encoding finished, stores the output file and releases the recorder's latch. On failure
 * it passes the exception to the recorder's onError.
 */
package com.uxcam;

import com.uxcam.internals.EncodeCallback;
import com.uxcam.internals.LogCategory;
import com.uxcam.internals.SdkLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class RecordingEncodeListener implements EncodeCallback {
    public final ScreenRecorder recorder;

    public RecordingEncodeListener(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onEncodeComplete(File outputFile) {
        recorder.encodingComplete = true;
        recorder.encoding = false;
        recorder.outputFile = outputFile;
        // The fields are set before the countdown, so a thread returning from await on this latch
        // sees them. A null latch means no thread is waiting.
        CountDownLatch latch = recorder.encodeLatch;
        if (latch != null) latch.countDown();
        if (outputFile != null) {
            SdkLog.d("Video encoding complete: " + outputFile.getAbsolutePath(),
                    LogCategory.SCREEN_RECORDING);
        }
    }

    @Override
    public final void onEncodeError(Exception e) {
        recorder.onError(e);
    }
}
