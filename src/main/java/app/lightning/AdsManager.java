/*
 * Holds the app's ad hooks and its scheduler for background notification work. One lazily created
 * instance is shared, and the ad methods do nothing apart from hideBanner, which only hides the
 * layout it is given. startNotificationService turns on the notification broadcast receiver and
 * then queues a WorkManager job that repeats every four hours. The two steps run in separate try
 * blocks, so if enabling the receiver fails the job is still scheduled.
 */
package app.lightning;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlalor.mylightningtracker.models.NotificationService;
import com.evlalor.mylightningtracker.models.NotificationServiceReceiver;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class AdsManager {
	private static AdsManager instance;

	public static final String[] deviceHashes = {"5ADDC9FC9D224B8503B7D72E893D56F7",
			"DAFC4F15EA0B1EA0C360D5C8EBEAA3C4",
			"B3EEABB8EE11C2BE770B684D95219ECB",
			"EF2CE0CE0D61FD3C086A28DFF7B116A4",
			"251AE7DD5082DF448A6D05127BBDE69A",
			"928E858F306E4AA81A3D91EE1916B39A",
			"894F72AD00E355D3F7FD0558F22091E6",
			"9AB85F626E16B6A4923F61196E7CF7B2",
			"52856CC73437ED243396191D537DC290",
			"7EDE42FD032CED14203FEDDA7CFCC0F3",
			"F5AB5FFE1455AE64218758D61E581772",
			"A59D0DF1E45FA592B29791E10C74415A"};

	public static int pendingCount = 0;

	/**
	 * The context is dropped, so the instance keeps no reference to any Activity or Application.
	 */
	private AdsManager(Context ctx) {}

	/**
	 * Synchronized so that two first calls at the same time still create a single instance; the
	 * ctx passed on any later call is ignored.
	 */
	public static synchronized AdsManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new AdsManager(ctx);

		}
		return instance;
	}

	public void attachContext(Context ctx) {

	}

	public void initialize(Application application) {

	}

	public void logEvent(String event) {

	}

	public boolean isAdsEnabled() {
		return false;
	}

	public void showInterstitial(Activity activity, Runnable then) {

	}

	/**
	 * Only layoutAds is used; the activity and colour arguments have no effect.
	 */
	public void hideBanner(RelativeLayout layoutAds, Activity activity, int freeFontColor) {
		layoutAds.setVisibility(View.GONE);
	}

	public void onActivityResume(Activity activity) {

	}

	public void onActivityPause(Activity activity) {

	}

	public void onActivityDestroy(Activity activity) {

	}

	public void release() {

	}

	public void startNotificationService(Context context, Location location) {
		try {
			// The receiver is enabled at runtime here. DONT_KILL_APP keeps the app process alive
			// while the component state changes.
			ComponentName receiver = new ComponentName(context, NotificationServiceReceiver.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			WorkManager workManager = WorkManager.getInstance(context);
			// The period is four hours. With linear backoff starting at 10000 ms, failed runs are
			// retried after 10 s, 20 s, 30 s and so on.
			PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(NotificationService.class, 4, TimeUnit.HOURS)
					.addTag("com.example.mylightningtrackerpro_NotificationService")
					.setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
					.build();
			// REPLACE cancels any job already queued under this unique name, so each call restarts
			// the four-hour period. The location argument is not used.
			workManager.enqueueUniquePeriodicWork("com.example.mylightningtrackerpro_NotificationService", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
