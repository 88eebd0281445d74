/*
 * Runs on the main thread, creates the shared one-permit notification semaphore on first use, then
 * starts a background thread that waits for that permit.
 */
package app.lightning;

import android.content.Context;

import java.util.concurrent.Semaphore;

class NotificationScheduler implements Runnable {
    final Context context;
    final boolean alternate;

    NotificationScheduler(Context context, boolean alternate) {
        this.context = context;
        this.alternate = alternate;
    }

    public void run() {
        try {
            if (LightningFetcher.notificationLock == null) {
                LightningFetcher.notificationLock = new Semaphore(1);
            }
            new Thread(new SemaphoreWaiter(this)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
