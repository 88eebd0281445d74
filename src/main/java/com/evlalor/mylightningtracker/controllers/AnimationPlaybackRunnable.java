/*
 * Steps through radar frames on a background thread, posting each frame's time and index to the UI
 * thread every 300 ms and, when repeat is set, looping back to frame 0 through
 * ShowFirstFrameRunnable. It reads activity.radarPaused under activity.lock before and after each
 * sleep, so a pause takes effect within one step. When playback ends, by pause or by running out
 * of frames without repeat, it posts ResetRadarButtonRunnable.
 */
package com.evlalor.mylightningtracker.controllers;

import java.util.ArrayList;

import models.RadarFrame;

class AnimationPlaybackRunnable implements Runnable {
    final MainActivity activity;
    final ArrayList frames;
    final boolean repeat;
    final MainActivity context;

    AnimationPlaybackRunnable(MainActivity activity, ArrayList frames, boolean repeat, MainActivity context) {
        this.activity = activity;
        this.frames = frames;
        this.repeat = repeat;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Starts at index 1, because index 0 is shown only through ShowFirstFrameRunnable
                // at the end of each repeated pass.
                for (int i = 1; i < frames.size(); i++) {
                    synchronized (activity.lock) {
                        // This break leaves only the for loop; the paused check below, or the
                        // final break when repeat is off, then ends the while loop.
                        if (activity.radarPaused) break;
                    }

                    Thread.sleep(300);

                    synchronized (activity.lock) {
                        if (activity.radarPaused) break;
                    }

                    // Timestamps are passed on in seconds, not milliseconds.
                    long frameTime = ((RadarFrame) frames.get(i)).getTimestamp().getTime() / 1000;
                    activity.runOnUiThread(new ProgressUpdateRunnable(this, frameTime, i));
                }
                if (repeat) {
                    synchronized (activity.lock) {
                        if (activity.radarPaused) break;
                    }

                    Thread.sleep(300);

                    synchronized (activity.lock) {
                        if (activity.radarPaused) break;
                    }
                    activity.runOnUiThread(new ShowFirstFrameRunnable(this));
                    continue;
                }
                break;
            }
            activity.runOnUiThread(new ResetRadarButtonRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
