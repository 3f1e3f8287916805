/*
 * Runs on a timer and compares the current Activity's orientation with the value kept in the
 * shared screenshot state. When they differ and recording is not waiting to stop, it stores the
 * new value and logs event 10 with zero coordinates through the recorder's event logger. Storing
 * the value first keeps one change from being logged on every tick.
 */
package com.uxcam;

import android.app.Activity;

import com.uxcam.datamodel.RuntimeFlags;
import com.uxcam.screenaction.utils.Util;
import com.uxcam.screenshot.di.ScreenshotModule;
import com.uxcam.screenshot.state.ScreenshotStateHolder;

import java.util.TimerTask;

public final class OrientationCheckTask extends TimerTask {

    public final ScreenRecorder recorder;

    public OrientationCheckTask(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        try {
            // If the current context is not an Activity, the cast throws and the catch below
            // absorbs it.
            Activity activity = (Activity) Util.getCurrentContext();
            if (RuntimeFlags.orientationCheckEnabled && activity != null) {
                int orientation = activity.getResources().getConfiguration().orientation;
                ScreenshotStateHolder holder = ScreenshotModule.getInstance().getScreenshotStateHolder();
                // Record an orientation change event once per change, unless recording is stopping
                if (holder.getOrientation() != orientation && !holder.isWaitingToStop()) {
                    holder.setOrientation(orientation);
                    recorder.eventLogger.logEvent(10, 0F, 0F);
                }
            }
        } catch (Exception e) {
            // Catching here keeps an exception from ending the Timer thread, so later checks still
            // run.
            e.printStackTrace();
        }
    }
}
