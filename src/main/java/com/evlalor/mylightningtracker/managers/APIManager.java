/*
 * Fetches the current lightning strikes from a web API and registers the device for push alerts,
 * using OkHttp calls whose callbacks run off the main thread. updateCurrent starts loadCurrent,
 * which asks for the full list, or only for changes when the last accepted reply is at most 60
 * seconds old. A failed call, or a reply without both content markers, is retried once on the
 * backup domain; if that also fails, a new updateCurrent is scheduled 10 seconds later. A good
 * reply is cut out between its markers and parsed as JSON. It is checked against a minimum app
 * version, turned into LightningStrike objects on a worker thread, and handed to DataManager and
 * UpdatesManager on the UI thread. updateNotifications posts the push ID, location, radius and
 * time zone only when the location has moved or the settings have changed since the last accepted
 * post; the UI-thread hops require the context to be an Activity.
 */
package com.evlalor.mylightningtracker.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;

import com.evlalor.mylightningtracker.models.LightningStrike;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIManager {
    public static final String API_LOCATION = "https://www.lightning-api.example/app-apis/lightning/";



    /**
     * Timer for the pending delayed retry after both domains have failed; it is kept so that the
     * next double failure can cancel it before making another.
     */
    private static Timer refreshTimer;
    /**
     * Time in epoch seconds of the last reply whose JSON parsed; it is sent as the starting time
     * of the incremental request and stays 0 until then.
     */
    private static long lastUpdateTime;

    /**
     * Set true on the UI thread only after a load yields at least one strike; until then every
     * request asks for the full list.
     */
    public static boolean initialLoadComplete;

    private static OkHttpClient httpClient = new OkHttpClient();
    public static void updateCurrent(final Context context) {
        loadCurrent(context,false);
    }

    private static void loadCurrent(final Context context, final boolean useBackupDomain) {
        // Both values are in whole seconds; ourTime becomes lastUpdateTime only if this reply
        // parses.
        long ourTime = System.currentTimeMillis() / 1000, oldTime = lastUpdateTime;
        String url = "get-current.php";
        // Example: with lastUpdateTime 1000 and now 1045, 1045 <= 1060, so only changes since 1000
        // are requested; at 1061 or later, or on the backup domain, the full list is fetched
        // instead.
        if (initialLoadComplete && ourTime <= (oldTime+60) && !useBackupDomain) {
            url = String.format(Locale.US,"get-current-v2.php?time=%d", oldTime);
        } else {
            if (initialLoadComplete) {
                // A full fetch after the first load raises DataManager's invalidate flag; nothing
                // in this class clears it.
                DataManager.setInvalidateData(true);
            }
        }

        // The backup domain is given the same path and query as the main one.
        final String openURL = !useBackupDomain ? API_LOCATION + url : "https://www.lightning-api-backup.example/app-apis/lightning/" + url;

        Request request = new Request.Builder()
                .url(openURL)
                .header("User-Agent", "My Lightning Tracker Android")
                .build();

        // Captured at request time rather than reply time, so that the next incremental request
        // also covers strikes that arrived while this one was in flight.
        final long lastUpdate = ourTime;
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The first failure retries immediately on the backup domain; a failure there goes
                // to the delayed retry instead, so the backup is never retried in a loop.
                if (!useBackupDomain) {
                    loadCurrent(context, true);
                } else {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This Handler is created on the UI thread, so the timer thread can
                            // post the retry back to the main looper.
                            final Handler handler = new Handler();
                            // The timer of an earlier retry is ended, so its thread does not stay behind.
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                            }
                            refreshTimer = new Timer();
                            TimerTask refreshTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                APIManager.updateCurrent(context);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };
                            // Runs once after 10000 ms; updateCurrent starts again on the main
                            // domain.
                            refreshTimer.schedule(refreshTask, 10000);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body into memory on OkHttp's callback thread.
                String result = response.body().string();
                // A reply missing either marker is treated exactly like a network failure,
                // including the backup and delayed retries.
                if (!result.contains("<--STARTOFCONTENT-->") || !result.contains("<--ENDOFCONTENT-->")) {
                    if (!useBackupDomain) {
                        loadCurrent(context, true);
                    } else {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Handler handler = new Handler();
                                // The timer of an earlier retry is ended, so its thread does not stay behind.
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                }
                                refreshTimer = new Timer();
                                TimerTask refreshTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    APIManager.updateCurrent(context);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                };
                                refreshTimer.schedule(refreshTask, 10000);
                            }
                        });
                    }
                    return;
                }

                // Example: for "x<--STARTOFCONTENT-->{...}<--ENDOFCONTENT-->y" only "{...}"
                // remains, because the end marker is searched for only after the start marker has
                // been cut off.
                int startIndex = result.indexOf("<--STARTOFCONTENT-->");
                result = result.substring(startIndex + "<--STARTOFCONTENT-->".length());
                result = result.substring(0, result.indexOf("<--ENDOFCONTENT-->"));

                try {
                    final JSONObject resultJSON = new JSONObject(result);
                    try {
                        // A missing key gives 0, so the update prompt depends on the server
                        // sending this value.
                        int minimumVersion = resultJSON.optInt("minimumVersionAndroid",0);

                        int myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                        // updateDialogShown limits the prompt to one per process, even though
                        // loads keep repeating.
                        if (minimumVersion > myVersion && !updateDialogShown) {
                            // The dialog is built on the main looper because this callback runs on
                            // a network thread.
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post( new Runnable() {
                                public void run() {
                                    new android.support.v7.app.AlertDialog.Builder(context)
                                            .setTitle("Update App")
                                            .setCancelable(false)
                                            .setMessage("An important update has been made to this app. Please go to the Google Play Store to update.")
                                            .setPositiveButton("Go To Play Store", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                                    // Opens the store app first; if no activity handles
                                                    // market links, it falls back to the store web page.
                                                    try {
                                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (android.content.ActivityNotFoundException anfe) {
                                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            }).show();

                                }
                            });

                            updateDialogShown = true;

                        }

                        // Set as soon as the JSON object parses, before the strike array is read
                        // on the worker thread.
                        lastUpdateTime = lastUpdate;

                        // Parsing runs on its own thread; the shared list is replaced only on the
                        // UI thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray data = resultJSON.getJSONArray("lightning");

                                    final ArrayList<LightningStrike> newStrikes = new ArrayList<>();
                                    if (data != null) {
                                        for (int i = 0; i < data.length(); i++) {
                                            // If any element is not an object, the cast throws and
                                            // the catch below discards the whole batch.
                                            JSONObject object = (JSONObject)data.get(i);
                                            if (object != null) {
                                                newStrikes.add(new LightningStrike(object));
                                            }
                                        }
                                    }

                                    // An empty batch leaves the stored list, the listeners and
                                    // initialLoadComplete untouched, so if nothing has loaded yet
                                    // the next request is again a full one.
                                    if (newStrikes.size() > 0) {
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // The new list is stored before listeners are told,
                                                    // so listeners that read DataManager see the new
                                                    // strikes.
                                                    DataManager.setLightningStrikes(newStrikes);
                                                    UpdatesManager.strikesUpdated(newStrikes);
                                                    APIManager.initialLoadComplete = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Closing is attempted even after a parse error, and any exception it raises
                    // is ignored.
                    response.body().close();
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Guards the update prompt; it is written only from the strike-load callback.
     */
    private static boolean updateDialogShown = false;



    public static void updateNotifications(final Context context) {

        // An empty ID ends the update before any location check or network work.
        final String pushID =  NotificationManager.getRegistrationId(context);

        System.err.println("Notification - Push ID set: " + (pushID.length() > 0));

        if (pushID.length() == 0) {
            return;
        }
        System.err.println("Update Notifications");

        final String timezone = TimeZone.getDefault().getID();

        final Location locationToSend = LocationManager.lastCachedLocation(context);
        Location lastSentLocation = LocationManager.lastSentLocation(context);
        boolean shouldUpdateLocation = false;
        if (locationToSend == null) {
            System.err.println("Notification - location not known.");
            return;
        } else if (lastSentLocation == null) {
            shouldUpdateLocation = true;
        } else {
            double latDiff = Math.abs(locationToSend.getLatitude() - lastSentLocation.getLatitude());
            double lonDiff = Math.abs(locationToSend.getLongitude() - lastSentLocation.getLongitude());

            // 0.06 degrees is about 6.7 km of latitude; a move of 0.05 in both axes is not sent,
            // while 0.06 in either axis is.
            if (latDiff >= 0.06 || lonDiff >= 0.06) {
                shouldUpdateLocation = true;
            }
        }

        // Compares the current radius and time zone with those saved at the last accepted post.
        boolean hasChangedSinceLastUpdate = SettingsManager.getHasChangedSinceLastUpdate(context, timezone);

        if (!shouldUpdateLocation && !hasChangedSinceLastUpdate) {
            System.err.println("Notification - Already up-to-date.");
            return;
        }

        // Sent only when non-empty, alongside the current push ID.
        String oldID = NotificationManager.getOldID(context);



        FormBody.Builder builder = new FormBody.Builder();

        int radius = SettingsManager.getRadius(context);


        builder.add("pushID",pushID).add("type", "pro").add("os", "android").add("timezone",timezone).add("lat", String.valueOf(locationToSend.getLatitude())).add("long", String.valueOf(locationToSend.getLongitude())).add("radius", String.valueOf(radius));

        if (oldID.length() > 0) {
            builder.add("oldID", oldID);
        }

        RequestBody formBody = builder.build();

        Request request = new Request.Builder()
                .url("https://www.lightning-api.example/app-apis/lightning/notifications.php")
                .post(formBody)
                .build();


        // A separate client is used here rather than the shared httpClient.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            // A failure records nothing, so the next call sees the same differences and posts
            // again.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result != null) {
                    // Only a body of exactly "1" counts as accepted; saving the last-sent values
                    // here is what stops repeated posts.
                    if (result.equals("1")) {
                        SettingsManager.setLastSentValues(context, timezone);
                        LocationManager.updateLastSentLocation(context, locationToSend);
                        UpdatesManager.notificationsUpdated();
                        System.err.println("Notifications updated.");
                    }
                }
                try {
                    response.body().close();
                } catch (Exception e) {

                }
            }
        });
    }
}
