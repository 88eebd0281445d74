/* Stand-in for GCM instance ID (not served). See README. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/** Gives this installation's push token, made once and kept in its own preferences file. */
public class InstanceID {
    private final Context context;

    InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString(authorizedEntity + "|" + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(authorizedEntity + "|" + scope, token).commit();
        }
        return token;
    }
}
