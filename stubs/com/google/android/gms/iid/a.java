/* Stand-in for GCM instance ID (not served), under the names the app calls. See README. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

/** The instance ID under its short names: c(context) gets it, a(entity, scope, options) a token. */
public class a {
    private final InstanceID instanceId;

    private a(Context context) {
        instanceId = InstanceID.getInstance(context);
    }

    public static a c(Context context) {
        return new a(context);
    }

    public String a(String authorizedEntity, String scope, Bundle options) {
        return instanceId.getToken(authorizedEntity, scope, options);
    }
}
