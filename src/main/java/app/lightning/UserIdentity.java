package app.lightning;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, made on first use and kept in preferences.
 */
public class UserIdentity {
    public static synchronized String getAppUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        String id = prefs.getString("app_user_id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("app_user_id", id).commit();
        }
        return id;
    }
}
