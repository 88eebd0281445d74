package app.lightning;

import android.app.Activity;

/**
 * Start-up hook for optional integrations. This build has none, so it does nothing.
 */
public class EmptyHooks {
    public static void onAppStart(Activity activity) {
    }
}
