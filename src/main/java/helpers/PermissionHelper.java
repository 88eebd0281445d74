package helpers;

import android.content.Context;

import app.lightning.LocationHelper;

public class PermissionHelper {
    public static boolean hasLocationPermission(Context context) {
        return LocationHelper.hasLocationPermission(context);
    }

    /**
     * This build shows no ads, so the ad consent is never ready.
     */
    public static boolean isAdsReady() {
        return false;
    }
}
