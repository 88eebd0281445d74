/* Stand-in for GCM instance ID (not served), under the names the app calls. See README. */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The token-refresh service: a() runs when the push service asks for a new token. */
public class b extends Service {
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
