/*
 * Performs one playback step on the UI thread: it stores the frame's time in seconds as
 * selectedFrameTime, moves the slider to the frame's share of 0 to 100, and redraws through
 * showSelectedFrame.
 */
package com.evlalor.mylightningtracker.controllers;

class ProgressUpdateRunnable implements Runnable {
    final AnimationPlaybackRunnable playback;
    final long frameTime;
    final int frameIndex;

    ProgressUpdateRunnable(AnimationPlaybackRunnable playback, long frameTime, int frameIndex) {
        this.playback = playback;
        this.frameTime = frameTime;
        this.frameIndex = frameIndex;
    }

    @Override
    public void run() {
        try {
            playback.activity.selectedFrameTime = frameTime;
            int maximum = playback.frames.size() - 1;
            // With 5 frames maximum is 4, so index 1 gives 25 and index 3 gives 75; the last index
            // is set to exactly 100 instead of relying on the floating-point product.
            double progress = 1d / maximum * 100 * frameIndex;
            if (frameIndex == maximum) progress = 100;
            else if (progress > 100) progress = 100;
            playback.activity.radarSlider.setProgress((int) progress);
            playback.activity.showSelectedFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
