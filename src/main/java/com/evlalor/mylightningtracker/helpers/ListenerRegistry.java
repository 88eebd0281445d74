/*
 * Holds at most one lightning listener in static state and forwards strike batches and update
 * start and finish events to it. Calling setListener replaces any earlier listener, and the
 * protected notify methods do nothing until one is set. Each callback is wrapped so that an
 * exception from the listener is printed and swallowed instead of reaching the caller.
 */
package com.evlalor.mylightningtracker.helpers;

import models.LightningStrike;

import java.util.ArrayList;
import java.util.HashSet;

public class ListenerRegistry {
    /**
     * Created lazily by setListener and null until then, which is why every notify method checks
     * it first.
     */
    private static ArrayList<LightningListener> listeners;

    public static void setListener(LightningListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Clearing before adding keeps the list at one entry.
        listeners.clear();
        listeners.add(listener);
    }

    protected static void notifyStrikes(HashSet<LightningStrike> strikes) {
        try {
            if (listeners == null) return;
            for (LightningListener listener : listeners) {
                try {
                    // The listener receives the caller's own set, not a copy.
                    listener.onStrikes(strikes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void notifyUpdateStarted() {
        try {
            if (listeners == null) return;

            for (LightningListener listener : listeners) {
                try {
                    listener.onUpdateStarted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void notifyUpdateFinished() {
        try {
            if (listeners == null) return;

            for (LightningListener listener : listeners) {
                try {
                    listener.onUpdateFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks run on whichever thread calls the notify methods.
     */
    public interface LightningListener {
        void onStrikes(HashSet<LightningStrike> strikes);
        void onUpdateStarted();
        void onUpdateFinished();
    }
}
