/*
 * Restarts a repeating playback on the UI thread: it sets selectedFrameTime to frame 0's time in
 * seconds, moves the slider to 0 and redraws, after which AnimationPlaybackRunnable continues from
 * index 1.
 */
package com.evlalor.mylightningtracker.controllers;

import models.RadarFrame;

class ShowFirstFrameRunnable implements Runnable {
    final AnimationPlaybackRunnable playback;

    ShowFirstFrameRunnable(AnimationPlaybackRunnable playback) {
        this.playback = playback;
    }

    @Override
    public void run() {
        try {
            playback.activity.selectedFrameTime = ((RadarFrame) playback.frames.get(0)).getTimestamp().getTime() / 1000;
            playback.activity.radarSlider.setProgress(0);
            playback.activity.showSelectedFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
