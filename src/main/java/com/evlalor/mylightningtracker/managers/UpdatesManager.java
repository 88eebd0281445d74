package com.evlalor.mylightningtracker.managers;

import com.evlalor.mylightningtracker.models.LightningStrike;

import java.util.ArrayList;

/**
 * A static list of observers for strike, location and notification changes. It is null until the
 * first add, remove or set.
 */
public class UpdatesManager {
    public interface UpdateInterface {
        void strikesUpdated(ArrayList<LightningStrike> newStrikes);

        void userLocationChanged();

        void notificationsUpdated();

    }

    private static ArrayList<UpdateInterface> listeners;

    /**
     * A listener that is already in the list by equals is not added again.
     */
    public static void addListener(UpdateInterface listener) {
        if (listeners == null) {
            listeners = new ArrayList<UpdateInterface>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(UpdateInterface listener) {
        if (listeners == null) {
            listeners = new ArrayList<UpdateInterface>();
        }
        listeners.remove(listener);
    }

    /**
     * Replaces every current listener with this one.
     */
    public static void setListener(UpdateInterface listener) {
        if (listeners == null) {
            listeners = new ArrayList<UpdateInterface>();
        } else {
            listeners.clear();
        }
        listeners.add(listener);
    }

    /**
     * An exception from one listener is logged and does not stop the others from being called.
     */
    protected static void strikesUpdated(ArrayList<LightningStrike> newStrikes) {
        try {
            if (listeners != null) {
                for (UpdateInterface listener : listeners) {
                    try {
                        listener.strikesUpdated(newStrikes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void userLocationChanged() {
        try {
            if (listeners != null) {
                for (UpdateInterface listener : listeners) {
                    try {
                        listener.userLocationChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected static void notificationsUpdated() {
        try {
            if (listeners != null) {
                for (UpdateInterface listener : listeners) {
                    try {
                        listener.notificationsUpdated();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
