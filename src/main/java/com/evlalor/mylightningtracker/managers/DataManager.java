/*
 * Static holder shared across the app for the latest lightning strike list, a flag raised when a
 * full reload replaces held data, and a notification time. Nothing here synchronizes access;
 * APIManager replaces the list on the UI thread.
 */
package com.evlalor.mylightningtracker.managers;

import com.evlalor.mylightningtracker.models.LightningStrike;

import java.util.ArrayList;

public class DataManager {
    /**
     * Null until the first load that yields strikes; the setter stores the caller's list itself,
     * not a copy.
     */
    private static ArrayList<LightningStrike> lightningStrikes;

    private static boolean invalidateData;
    private static long notificationTime;

    private static String imageCacheName = "ImageCache";



    public static ArrayList<LightningStrike> getLightningStrikes() {
        return lightningStrikes;
    }

    public static void setLightningStrikes(ArrayList<LightningStrike> lightningStrikes) {
        DataManager.lightningStrikes = lightningStrikes;
    }

    public static boolean getInvalidateData() {
        return invalidateData;
    }

    public static void setInvalidateData(boolean invalidateData) {
        DataManager.invalidateData = invalidateData;
    }

    public static long getNotificationTime() {
        return notificationTime;
    }

    public static void setNotificationTime(long notificationTime) {
        DataManager.notificationTime = notificationTime;
    }


}
