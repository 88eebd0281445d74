/*
 * Runs a notification update on the main thread once its waiter holds the permit; if the update
 * throws, the permit is released here so later updates can still run.
 */
package app.lightning;

class NotificationTask implements Runnable {
    final SemaphoreWaiter waiter;

    NotificationTask(SemaphoreWaiter waiter) {
        this.waiter = waiter;
    }

    public void run() {
        try {
            LightningFetcher.updateNotifications(this.waiter.scheduler.context, this.waiter.scheduler.alternate);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                LightningFetcher.notificationLock.release();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
}
