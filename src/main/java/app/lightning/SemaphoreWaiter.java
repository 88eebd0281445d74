/*
 * Blocks a background thread until the shared notification semaphore grants its one permit, then
 * posts a NotificationTask to the main thread, so updates run one at a time.
 */
package app.lightning;

import android.os.Handler;
import android.os.Looper;

class SemaphoreWaiter implements Runnable {
    final NotificationScheduler scheduler;

    SemaphoreWaiter(NotificationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        try {
            LightningFetcher.notificationLock.acquire();
            try {
                new Handler(Looper.getMainLooper()).post(new NotificationTask(this));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    LightningFetcher.notificationLock.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
