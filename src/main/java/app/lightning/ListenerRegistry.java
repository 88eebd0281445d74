/*
 * Keeps one process-wide list of listeners and sends three kinds of events to them. New strikes go
 * to onUpdate, a changed user location goes to onReset, and changed notifications go to onClear.
 * Whichever method first touches the list creates it. Dispatch runs on the caller's thread;
 * LocationHelper posts its location event to the UI thread first.
 */
package app.lightning;

import models.LightningStrike;

import java.util.ArrayList;
import java.util.HashSet;

public class ListenerRegistry {
    public interface Listener {
        void onUpdate(HashSet<LightningStrike> newStrikes);

        void onReset();

        void onClear();

    }

    private static ArrayList<Listener> listeners;

    public static void register(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        // contains uses equals, so registering the same listener twice keeps a single entry, and
        // that listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        listeners.remove(listener);
    }

    /**
     * Replaces every registered listener with this one, leaving exactly one entry.
     */
    public static void setListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        } else {
            listeners.clear();
        }
        listeners.add(listener);
    }

    protected static void strikesUpdated(HashSet<LightningStrike> newStrikes) {
        try {
            if (listeners != null) {
                for (Listener listener : listeners) {
                    // Each listener gets its own try, so one throwing listener does not stop the
                    // rest from being notified.
                    try {
                        listener.onUpdate(newStrikes);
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
                for (Listener listener : listeners) {
                    try {
                        listener.onReset();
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
                for (Listener listener : listeners) {
                    try {
                        listener.onClear();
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
