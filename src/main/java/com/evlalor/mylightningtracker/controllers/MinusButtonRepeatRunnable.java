/*
 * Repeating step for a held minus button: each run narrows the radius by one unit, then reposts
 * itself on the shared handler every 220 ms.
 */
package com.evlalor.mylightningtracker.controllers;

class MinusButtonRepeatRunnable implements Runnable {
    final MinusButtonTouchListener touchListener;

    MinusButtonRepeatRunnable(MinusButtonTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        try {
            touchListener.settingsActivity.decreaseRadius(touchListener.activity);
            touchListener.settingsActivity.handler.postDelayed(this, 220);
        } catch (Exception e) {
            // Any exception ends the loop through stopRepeat instead of propagating.
            touchListener.settingsActivity.stopRepeat();
        }
    }
}
