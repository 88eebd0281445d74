/*
 * Repeating step for a held plus button: each run widens the radius by one unit, then reposts
 * itself on the shared handler every 220 ms.
 */
package com.evlalor.mylightningtracker.controllers;

class PlusButtonRepeatRunnable implements Runnable {
    final PlusButtonTouchListener touchListener;

    PlusButtonRepeatRunnable(PlusButtonTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        try {
            touchListener.settingsActivity.increaseRadius(touchListener.activity);
            touchListener.settingsActivity.handler.postDelayed(this, 220);
        } catch (Exception e) {
            // Any exception ends the loop through stopRepeat instead of propagating.
            touchListener.settingsActivity.stopRepeat();
        }
    }
}
