package app.lightning;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells the system that the preferences changed, so its backup of the app's data is renewed.
 */
public class PrefsBackup {
    public static void backupAllPrefs(Context context) {
        new BackupManager(context).dataChanged();
    }
}
