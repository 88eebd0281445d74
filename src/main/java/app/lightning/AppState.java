package app.lightning;

import java.util.ArrayList;
import java.util.HashSet;

import models.LightningStrike;
import models.RadarFrame;

public class AppState {
	private static boolean enabled = true;
	private static boolean running;
	private static long lastUpdate = 0;
	private static HashSet<LightningStrike> trackedItems;
	private static long startTime;
	private static long endTime;
	private static ArrayList<RadarFrame> pendingLocations = new ArrayList<>();
	private static int errorCount = 0;

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isRunning() {
		return running;
	}

	public static long getLastUpdate() {
		return lastUpdate;
	}

	public static HashSet<LightningStrike> getTrackedItems() {
		return trackedItems;
	}

	public static long getStartTime() {
		return startTime;
	}

	public static long getEndTime() {
		return endTime;
	}

	public static ArrayList<RadarFrame> getPendingLocations() {
		return pendingLocations;
	}


	public static int getErrorCount() {
		return errorCount;
	}

	public static void setEnabled(boolean enabled) {
		AppState.enabled = enabled;
	}

	public static void setRunning(boolean running) {
		AppState.running = running;
	}

	public static void setLastUpdate(long lastUpdate) {
		AppState.lastUpdate = lastUpdate;
	}

	public static void setTrackedItems(HashSet<LightningStrike> trackedItems) {
		AppState.trackedItems = trackedItems;
	}

	public static void setStartTime(long startTime) {
		AppState.startTime = startTime;
	}

	public static void setEndTime(long endTime) {
		AppState.endTime = endTime;
	}

	public static void setPendingLocations(ArrayList<RadarFrame> pendingLocations) {
		AppState.pendingLocations = pendingLocations;
	}

	public static void setErrorCount(int errorCount) {
		AppState.errorCount = errorCount;
	}

}
