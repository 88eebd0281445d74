/*
 * Ends radar playback on the UI thread: it clears radarPlaying, sets the play button's background
 * to the start drawable, and calls SettingsPrefs.setTakenSufficientInterstitialAction with the
 * playback's context.
 */
package com.evlalor.mylightningtracker.controllers;

import com.evlalor.mylightningtrackerpro.R;

import app.lightning.SettingsPrefs;

class ResetRadarButtonRunnable implements Runnable {
    final AnimationPlaybackRunnable playback;

    ResetRadarButtonRunnable(AnimationPlaybackRunnable playback) {
        this.playback = playback;
    }

    @Override
    public void run() {
        try {
            playback.activity.radarPlaying = false;
            playback.activity.radarPlayButton.setBackgroundResource(R.drawable.radar_start);
            SettingsPrefs.setTakenSufficientInterstitialAction(playback.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
