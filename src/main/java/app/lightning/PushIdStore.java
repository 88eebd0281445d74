/*
 * Keeps the push registration token in the preferences file named after MainActivity and renews it
 * in the background. refreshPushId fetches a token with the sender id from R.string.gcm_id. If the
 * new token replaces a different, non-empty stored one, changeToken moves the previous token under
 * OLD_PROPERTY_REG_ID and flags a forced settings update; otherwise the token is simply stored.
 * Either way, LightningFetcher then schedules a notification update.
 */
package app.lightning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;
import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.controllers.MainActivity;

public class PushIdStore {
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String OLD_PROPERTY_REG_ID = "old_registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Set by refreshPushId and read from the background task; a later call replaces it.
     */
    private static Context context;

    private  static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }



    public static String getPushId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing token yields an empty string, which refreshPushId treats as having no previous
        // token.
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    public static String getOldPushId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(OLD_PROPERTY_REG_ID, "");
    }

    public static void refreshPushId(Context mycontext) {
        context = mycontext;
        // The token request blocks on the network, so it runs in doInBackground. onPostExecute
        // does not use the returned message.
        new AsyncTask() {


            @Override
            protected Object doInBackground(Object[] objects) {
                String msg = "";
                try {
                    String regid;
                    System.err.println("1");
                    String oldRegID = getPushId(context);
                    regid = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_id), "GCM", null);

                    System.err.println("Token received.");

                    // Example: with "a" stored, a new "b" goes through changeToken, so "a" is kept
                    // as the old id. If nothing is stored, or the stored token equals the new one,
                    // the token is just overwritten.
                    if (oldRegID != null && oldRegID.length() > 0 && !oldRegID.equals(regid)) {
                        changeToken(context,regid);

                        LightningFetcher.scheduleNotificationUpdate(context, false);

                    } else {
                        storeRegistrationId(context,regid);

                        LightningFetcher.scheduleNotificationUpdate(context, false);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {

            }
        }.execute(null, null, null);

    }




    private static int getAppVersion(Context myContext) {
        try {
            PackageInfo packageInfo = myContext.getPackageManager()
                    .getPackageInfo(myContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package becomes an unchecked exception. Inside
            // refreshPushId it is caught and printed.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public static void changeToken(Context context, String newReg) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();

        // getPushId reads the stored value before the new put takes effect, so the previous token
        // lands under the old key.
        editor.putString(OLD_PROPERTY_REG_ID, getPushId(context));
        editor.putString(PROPERTY_REG_ID, newReg);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        // The new token is registered even when no setting or location changed.
        SettingsPrefs.requestForceUpdate(context);
    }


    public static void clearOldPushId(Context context) {
        // Drops only the previous token; the current one is untouched.
        getPreferences(context).edit().remove(OLD_PROPERTY_REG_ID).commit();
    }
}
