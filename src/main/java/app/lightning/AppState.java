/*
 * Process-wide static store for radar and lightning data: the enable flag, a reload flag, check
 * and notification timestamps, the strike set, radar frames and a tile server index. Access is
 * only through plain getter and setter pairs, with no copying and no validation.
 */
package app.lightning;

import java.util.ArrayList;
import java.util.HashSet;

import models.LightningStrike;
import models.RadarFrame;

public class AppState {
	private static boolean radarEnabled = true;
	private static boolean reloadPending;
	private static long lastRadarCheck = 0;
	/**
	 * Stays null until setStrikes is called, so callers of getStrikes must handle null.
	 */
	private static HashSet<LightningStrike> strikes;
	private static long notificationTime;
	private static long radarTime;
	/**
	 * Starts as an empty list, so getRadarFrames is never null unless a caller passes null to
	 * setRadarFrames.
	 */
	private static ArrayList<RadarFrame> radarFrames = new ArrayList<>();
	private static int tileServerIndex = 0;

	public static boolean isRadarEnabled() {
		return radarEnabled;
	}

	public static boolean isReloadPending() {
		return reloadPending;
	}

	public static long getLastRadarCheck() {
		return lastRadarCheck;
	}

	/**
	 * Returns the stored set itself, so any change a caller makes to it changes the shared state.
	 */
	public static HashSet<LightningStrike> getStrikes() {
		return strikes;
	}

	public static long getNotificationTime() {
		return notificationTime;
	}

	public static long getRadarTime() {
		return radarTime;
	}

	public static ArrayList<RadarFrame> getRadarFrames() {
		return radarFrames;
	}


	public static int getTileServerIndex() {
		return tileServerIndex;
	}

	public static void setRadarEnabled(boolean radarEnabled) {
		AppState.radarEnabled = radarEnabled;
	}

	public static void setReloadPending(boolean reloadPending) {
		AppState.reloadPending = reloadPending;
	}

	public static void setLastRadarCheck(long lastRadarCheck) {
		AppState.lastRadarCheck = lastRadarCheck;
	}

	public static void setStrikes(HashSet<LightningStrike> strikes) {
		AppState.strikes = strikes;
	}

	public static void setNotificationTime(long notificationTime) {
		AppState.notificationTime = notificationTime;
	}

	public static void setRadarTime(long radarTime) {
		AppState.radarTime = radarTime;
	}

	/**
	 * Keeps the caller's list by reference, and later changes to that list show up here.
	 */
	public static void setRadarFrames(ArrayList<RadarFrame> radarFrames) {
		AppState.radarFrames = radarFrames;
	}

	public static void setTileServerIndex(int tileServerIndex) {
		AppState.tileServerIndex = tileServerIndex;
	}

}
