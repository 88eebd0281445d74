/*
 * Firebase messaging service that turns each data message into a system notification and handles
 * push token refresh. A message's time field goes to AppState, and its message text fills the
 * notification, whose tap opens MainActivity. On Android O and later the notification uses a
 * high-importance alerts channel; older versions set lights, vibration and sound from
 * SettingsPrefs instead. A new token is stored in PushIdStore and a notification update is
 * scheduled through LightningFetcher.
 */
package com.evlalor.mylightningtracker.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.controllers.MainActivity;

import app.lightning.AppState;
import app.lightning.LightningFetcher;
import app.lightning.PushIdStore;
import app.lightning.SettingsPrefs;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class NotificationIntentService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		// A missing key yields null; the text is then used as is for ticker, body and big-text
		// style.
		String message = data.get("message");
		String time = data.get("time");

		// If time is absent, time.equals throws and this outer catch swallows it, so the
		// notification is still shown.
		try {
			if (!time.equals("")) {
				try {
					AppState.setNotificationTime(Long.parseLong(time));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Seconds since the epoch folded below Integer.MAX_VALUE, plus a random 0 to 99, so two
		// messages in the same second usually get different ids and do not replace each other.
		int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
		id = id + new Random().nextInt(100);

		System.err.println("Message received");

		NotificationManager notificationManager = (android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Recreating a channel with an existing id leaves it in place, so calling this for
			// every message is harmless; from here on, sound and vibration come from the channel.
			notificationManager.createNotificationChannel(new NotificationChannel("com.example.mylightningtracker.alerts", "Lightning alerts", NotificationManager.IMPORTANCE_HIGH));

			final Notification.Builder builder = new Notification.Builder(this, "com.example.mylightningtracker.alerts")
            .setSmallIcon(R.mipmap.ic_launcher_jruston)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_jruston))
            .setContentTitle("My Lightning Tracker")
			.setAutoCancel(true)
			.setPriority(Notification.PRIORITY_MAX)
			.setTicker(message)
            .setStyle(new Notification.BigTextStyle().bigText(message))
			.setContentText(message);

			Intent launcher = new Intent(this, MainActivity.class);
			launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent that is updated in place.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this,0, launcher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingNotificationIntent);

			try {
				notificationManager.notify(id, builder.build());
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {

			// Below Android O there is no channel, so the flags below supply lights, vibration and
			// sound.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher_jruston)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_jruston))
					.setContentTitle("My Lightning Tracker")
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message))
					.setAutoCancel(true)
					.setPriority(Notification.PRIORITY_MAX)
					.setTicker(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message);

			Intent launcher = new Intent(this, MainActivity.class);
			launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);

			final String sound = SettingsPrefs.getNotificationSound(this);

			// Four cases from the vibrate and sound settings; lights are always on, and a
			// non-empty sound string is used as a custom sound URI while an empty one falls back
			// to DEFAULT_SOUND.
			if(SettingsPrefs.isNotificationVibrate(this)) {
				if(SettingsPrefs.isNotificationSounds(this)) {
					if(sound.length() > 0) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
						builder.setSound(Uri.parse(sound));
					} else {
						builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
					}
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
				}
			} else {
				if(SettingsPrefs.isNotificationSounds(this)) {
					if(sound.length() > 0) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS);
						builder.setSound(Uri.parse(sound));
					} else {
						builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
					}
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				}
			}
			builder.setContentIntent(pIntent);
			try {
				notificationManager.notify(id, builder.build());
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onNewToken(String token) {
		System.err.println("Token refresh");

		try {
			// A null or empty token is ignored; otherwise it is stored first, then the
			// notification update is scheduled.
			if (token != null && token.length() > 0) {
				PushIdStore.changeToken(getApplicationContext(), token);
				LightningFetcher.scheduleNotificationUpdate(getApplicationContext(), false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
