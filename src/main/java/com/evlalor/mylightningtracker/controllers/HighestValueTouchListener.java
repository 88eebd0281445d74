/*
 * Press-and-hold control for a settings view. A touch down starts a loop that widens the radius at
 * once and again every 220 ms. Lifting or cancelling the touch stops the loop.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class HighestValueTouchListener implements View.OnTouchListener {
    final SettingsActivity settingsActivity;
    final Activity activity;

    HighestValueTouchListener(final SettingsActivity settingsActivity, final Activity activity) {
        this.settingsActivity = settingsActivity;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Clears any loop another control left running, because all four controls share one
            // handler and runnable slot.
            settingsActivity.stopRepeat();

            settingsActivity.handler = new Handler();
            settingsActivity.repeatRunnable = new HighestValueRepeatRunnable(this);
            settingsActivity.handler.postDelayed(settingsActivity.repeatRunnable, 0);

            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            settingsActivity.stopRepeat();
            return true;
        }
        // Moves and any other actions are reported as unhandled.
        return false;
    }
}
