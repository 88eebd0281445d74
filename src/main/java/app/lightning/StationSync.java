package app.lightning;

import java.util.HashSet;

import models.LightningStrike;

/**
 * Hands fetched strikes and a completed notification registration to the registered listeners.
 */
public class StationSync {
    public static void setStrikes(HashSet<LightningStrike> strikes) {
        ListenerRegistry.strikesUpdated(strikes);
    }

    public static void refresh() {
        ListenerRegistry.notificationsUpdated();
    }
}
