package helpers;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices {
    /**
     * Returns true only when Play Services is available. For a resolvable error it shows the
     * system dialog with request code 9000 and still returns false.
     */
    public static boolean isAvailable(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {

                apiAvailability.getErrorDialog(activity, resultCode,
                        9000).show();
            }
            return false;
        }
        return true;
    }
}
