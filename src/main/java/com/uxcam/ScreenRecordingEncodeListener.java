/*
 * Applies encoder results to a shared ScreenRecorder. Completion clears the encoding flag, sets
 * encodingComplete and the output file, then counts down encodeLatch so a blocked waiter can
 * continue. Errors go to the recorder's onError.
 */
package com.uxcam;

import com.uxcam.internals.EncodeCallback;
import com.uxcam.internals.LogCategory;
import com.uxcam.internals.SdkLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class ScreenRecordingEncodeListener implements EncodeCallback {

    public final ScreenRecorder recorder;

    public ScreenRecordingEncodeListener(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onEncodeComplete(File outputFile) {
        recorder.encodingComplete = true;
        recorder.encoding = false;
        recorder.outputFile = outputFile;
        // The latch is read once into a local, so the null check and the countdown use the same
        // instance.
        CountDownLatch latch = recorder.encodeLatch;
        if (latch != null) {
            latch.countDown();
        }

        // A null output file still counts as completion. Only the log line is skipped.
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
