/*
 * Fetches lightning strikes and radar frame data from a server, and registers the device's
 * location and notification settings with a server. fetchCurrent starts a chain: a request to the
 * primary host, then one request to the alternate host on a network failure or a bad or empty
 * payload, then a full refetch 5 seconds later if the alternate fails too. A good payload is cut
 * out between content markers and parsed as JSON. Its version data is checked, then strikes and
 * radar frames are built on a worker thread and published to AppState and StationSync on the UI
 * thread. Static fields carry state between calls: the timestamps that choose between full and
 * incremental fetches, the dataLoaded flag, the retry timer, and the notification semaphore that
 * updateNotifications must hold when it runs.
 */
package app.lightning;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.mylightningtrackerpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import models.LightningStrike;
import models.RadarFrame;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the fields below are shared by every caller in the process.
 */
public class LightningFetcher {

    /**
     * Base client for the lightning and radar requests; each request makes a copy through
     * newBuilder with its own timeouts, keeping the HostSetting interceptor added here.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new HostSetting()).build();

    /**
     * Set when the server's recommended app version for this Android level exceeds the installed
     * versionCode; no shown code clears it again.
     */
    private static boolean updateRequired;
    // Set once the "update required" dialog has been shown.
    private static boolean updateDialogShown;
    /**
     * Records whether the latest notification registration attempt went to the fallback endpoint;
     * read through isNotifyAlternateHost.
     */
    private static boolean notifyAlternateHost;

    /**
     * One-permit semaphore that runs notification updates one at a time; NotificationScheduler
     * creates it on first run, so it is null until scheduleNotificationUpdate has run once.
     */
    static Semaphore notificationLock;

    /**
     * Start time of the last successfully parsed fetch; incremental fetches send it as their time
     * parameter.
     */
    private static long lastFetchTime; // server time (in seconds)
    /**
     * Start time of the last successful full fetch; once more than 240 seconds have passed since
     * it, the next fetch is full again.
     */
    private static long lastFullFetchTime; // server time (in seconds)

    /**
     * Holds the one pending retry timer; both retry paths cancel the previous timer before
     * replacing it.
     */
    private static Timer retryTimer;

    /**
     * True once a parsed result has been published on the UI thread; while it is false, every
     * fetch is a full fetch, which is why the retries reset it.
     */
    public static boolean dataLoaded;

    /**
     * Reflects the recommendedVersion check made in the fetch callback.
     */
    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    /**
     * Probes one fixed radar tile for the current radar time and sets AppState's radar flag from
     * whether an image came back; it is called from the fetch worker thread when a positive
     * radarTime arrives.
     */
    private static void checkRadarTiles(final Context context) {
        // Probe the radar tile at most once every 15 minutes (1000 * 60 * 15 = 900000 ms) while
        // radar is disabled. Also probe when no probe has ever run (lastRadarCheck 0). Once enabled,
        // no further probe runs here.
        if (((System.currentTimeMillis() - AppState.getLastRadarCheck() >= 1000 * 60 * 15 && !AppState.isRadarEnabled())) || AppState.getLastRadarCheck() == 0) {
            // The check time is stored before the request goes out, so fetches that overlap within
            // the window do not start a second probe.
            AppState.setLastRadarCheck(System.currentTimeMillis());

            // When this tile loads successfully as an image, we'll set the radar as enabled.
            Request request = new Request.Builder()
                    .url("https://tilecache.rainviewer.com/v2/radar/" + AppState.getRadarTime() + "/512/8/67/103/6/1_1.png")
                    .build();

            // 5-second connect and read limits keep a stalled probe short; a timeout lands in
            // onFailure and disables radar.
            OkHttpClient client = httpClient.newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppState.setRadarEnabled(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Any image subtype counts; a missing body or content type throws into the
                        // catch, which also disables radar.
                        if (response.body().contentType().type().equals("image")) {
                            AppState.setRadarEnabled(true);
                        } else {
                            AppState.setRadarEnabled(false);
                        }
                    } catch (Exception e) {
                        AppState.setRadarEnabled(false);
                    }
                    try {
                        // Only the headers are used and the body is never read, so closing here
                        // releases the connection.
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Always starts on the primary host; the fallback and retry steps are chained from the request
     * callbacks.
     */
    public static void fetchCurrent(Context context) {
        fetchLightningData(context, false);
    }

    /**
     * Builds a full or incremental request URL from location, time zone, country and region, then
     * sends it asynchronously; alternate selects the fallback host and longer timeouts.
     */
    private static void fetchLightningData(final Context context, final boolean alternate) {
        // Captured once before the request; after a successful parse it becomes lastFetchTime, so
        // the next incremental fetch asks for data since this request began.
        final long currentTimeInSeconds = ServerClock.getServerTimeMillis() / 1000;

        // A fixed location takes priority over the last device location; with neither, both stay
        // 0.
        double myCurLat = 0;
        double myCurLong = 0;
        if (LocationHelper.getFixedLocation(context) != null) {
            myCurLat = LocationHelper.getFixedLocation(context).getLatitude();
            myCurLong = LocationHelper.getFixedLocation(context).getLongitude();
        } else if (LocationHelper.getLastLocation() != null) {
            myCurLat = LocationHelper.getLastLocation().getLatitude();
            myCurLong = LocationHelper.getLastLocation().getLongitude();
        }

        // The cached location is sent as the sent pair, next to the current pair.
        Location loc = LocationHelper.getCachedLocation(context);

        double myLastSentLat = 0;
        double myLastSentLong = 0;
        if (loc != null) {
            myLastSentLat = loc.getLatitude();
            myLastSentLong = loc.getLongitude();
        }

        String curLocation = "";
        try {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 51.5
            // is written as 51.50000000.
            curLocation = String.format(Locale.US, "&lastLat=%.8f&lastLng=%.8f&sentLat=%.8f&sentLng=%.8f", myCurLat, myCurLong, myLastSentLat, myLastSentLong);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The location part is dropped only when both pairs are exactly 0, that is when no
        // location is known.
        if ((myCurLat == 0 && myCurLong == 0) && (myLastSentLat == 0 && myLastSentLong == 0)) {
            curLocation = "";
        }

        // Whole hours, truncated toward zero by integer division: a +5:30 zone gives 19800 s /
        // 3600 = 5, and a -3:30 zone gives -3.
        int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600;

        String language = "";
        try {
            // Only the country code of the configuration locale is sent as locale; a failure or a
            // null leaves it empty.
            language = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (language == null) {
            language = "";
        }

        String fetchPage = "";

        String region = SettingsPrefs.getShowRegion(context);
        // The nearby setting goes to the server under the name myRegion.
        if (region.equals("nearby")) {
            region = "myRegion";
        }

        final boolean isFullFetch;

        // Full fetch when nothing is loaded yet or when more than 240 seconds have passed since
        // the last full fetch: with lastFullFetchTime 1000, a start at 1240 stays incremental
        // while 1241 is full. Incremental fetches use the v2 page and ask only for data since
        // lastFetchTime.
        if (!dataLoaded || currentTimeInSeconds > lastFullFetchTime + 240) {
            fetchPage = String.format(Locale.US, "get-current.php?showTime=%d&region=%s%s&tzOffset=%d&locale=%s", SettingsPrefs.getMaximumAge(context), region, curLocation, tzOffset, language);
            // A full fetch while data is already loaded flags a pending reload in AppState.
            if (dataLoaded) {
                AppState.setReloadPending(true);
            }
            isFullFetch = true;
        } else {
            fetchPage = String.format(Locale.US, "get-current-v2.php?time=%d&region=%s%s&tzOffset=%d&locale=%s", lastFetchTime, region, curLocation, tzOffset, language);
            isFullFetch = false;
        }

        String requestUrl;

        int connectionTimeout = 6;
        int readTimeout = 9;

        // The fallback host gets 15-second connect and read timeouts instead of 6 and 9 seconds.
        if (!alternate) {
            requestUrl = "https://www.apps-one.example/app-apis/lightning/" + fetchPage;
            connectionTimeout = 6;
            readTimeout = 9;
        } else {
            requestUrl = "https://www.apps-two.example/app-apis/lightning/" + fetchPage;
            connectionTimeout = 15;
            readTimeout = 15;
        }

        // App-Request-Time is device time in seconds, unlike the server-clock time used for the
        // query.
        Request request = new Request.Builder()
                .url(requestUrl)
                .header("User-Agent", "My Lightning Tracker Android")
                .header("App-User-ID", UserIdentity.getAppUserId(context))
                .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                .build();

        // A copy of the shared client, so these timeouts apply to this call only.
        OkHttpClient client = httpClient.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure on the primary host leads to one attempt on the alternate host; a
                // failure on the alternate schedules a full refetch from the primary host 5
                // seconds later.
                if (!alternate) {
                    fetchLightningData(context, true);
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Created inside runOnUiThread, so the handler posts the retry back to
                            // the main thread even though the Timer fires on its own thread.
                            final Handler handler = new Handler();
                            // The timer of an earlier retry is ended, so its thread does not stay behind.
                            if (retryTimer != null) {
                                retryTimer.cancel();
                            }
                            retryTimer = new Timer(); // retry in 5 seconds
                            TimerTask doAsynchronousTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                // Clearing dataLoaded makes the retried fetch a full
                                                // fetch.
                                                LightningFetcher.dataLoaded = false;
                                                LightningFetcher.fetchCurrent(context);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };
                            retryTimer.schedule(doAsynchronousTask, 5000);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = "";
                try {
                    // If reading fails, result stays empty, has no markers, and takes the error
                    // path below.
                    result = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String serverTimeStampHeader = "";
                try {
                    serverTimeStampHeader = response.header("Server-Timestamp", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The body is already held in result, so the response can be closed before
                    // parsing.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean errorDetected = false;

                // Only the text between the two markers is parsed; 20 is the length of the start
                // marker, so the content begins right after it.
                if (result.contains("<--STARTOFCONTENT-->") && result.contains("<--ENDOFCONTENT-->")) {
                    String content = result.substring(result.indexOf("<--STARTOFCONTENT-->") + 20);
                    content = content.substring(0, content.indexOf("<--ENDOFCONTENT-->"));

                    try {
                        final JSONObject json = new JSONObject(content);

                        // getJSONArray throws when lightning is missing, which flags an error;
                        // radarTimes is optional and may be null.
                        final JSONArray lightning = json.getJSONArray("lightning");
                        final JSONArray radarTimes = json.optJSONArray("radarTimes");

                        // An empty strike list counts as an error on the primary host, so the
                        // alternate is tried; an empty list from the alternate is accepted.
                        if (lightning.length() == 0 && !alternate) {
                            errorDetected = true;
                        }

                        if (!errorDetected) {
                            try {
                                // The installed versionCode, compared with the server's minimum
                                // and recommended values.
                                int myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                                int androidVersion = Build.VERSION.SDK_INT;

                                int latestExpectedAndroidVersion = 0;
                                int latestRecommendedAndroidVersion = 0;

                                // Each android map has Android API levels as keys and app
                                // versionCodes as values. The loops keep the largest app version
                                // whose key is at or below this device's SDK level: with
                                // {"21":"100","26":"120"}, SDK 28 yields 120 and SDK 23 yields
                                // 100. A non-numeric key or value throws out to the catch below,
                                // which skips the rest of the version check.
                                JSONObject minimumVersions = json.optJSONObject("minimumVersions");
                                if (minimumVersions != null) {
                                    JSONObject minimumVersion = minimumVersions.optJSONObject("minimumVersion");
                                    JSONObject recommendedVersion = minimumVersions.optJSONObject("recommendedVersion");
                                    if (minimumVersion != null && minimumVersion.optJSONObject("android") != null) {
                                        JSONArray minVersions = minimumVersion.optJSONObject("android").names();
                                        for (int i = 0; i < minVersions.length(); ++i) {
                                            int androidVersionName = Integer.parseInt(minVersions.getString(i));
                                            int minAppVersion = Integer.parseInt(minimumVersion.optJSONObject("android").getString(minVersions.getString(i)));
                                            if (androidVersion >= androidVersionName && minAppVersion > latestExpectedAndroidVersion) {
                                                latestExpectedAndroidVersion = minAppVersion;
                                            }
                                        }
                                    }
                                    if (recommendedVersion != null && recommendedVersion.optJSONObject("android") != null) {
                                        JSONArray recVersions = recommendedVersion.optJSONObject("android").names();
                                        for (int i = 0; i < recVersions.length(); ++i) {
                                            int androidVersionName = Integer.parseInt(recVersions.getString(i));
                                            int recAppVersion = Integer.parseInt(recommendedVersion.optJSONObject("android").getString(recVersions.getString(i)));
                                            if (androidVersion >= androidVersionName && recAppVersion > latestRecommendedAndroidVersion) {
                                                latestRecommendedAndroidVersion = recAppVersion;
                                            }
                                        }
                                        // Falling below the recommended version only sets
                                        // updateRequired; no dialog is shown for it.
                                        if (myVersion < latestRecommendedAndroidVersion) {
                                            updateRequired = true;
                                        }
                                    }
                                }

                                System.err.println("MIN VERSION: " + latestExpectedAndroidVersion);
                                System.err.println("REC VERSION: " + latestRecommendedAndroidVersion);

                                // updateDialogShown is set right after posting, so the dialog is
                                // shown at most once per process.
                                if (latestExpectedAndroidVersion > myVersion && !updateDialogShown) {
                                    // The dialog is built on the main looper because this callback
                                    // runs on an OkHttp thread; it appears only when the required
                                    // minimum exceeds the installed version.
                                    Handler handlerForAlert = new Handler(context.getMainLooper());
                                    handlerForAlert.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // setCancelable(false) stops back presses and
                                                // outside taps from closing it. The button opens the
                                                // app's store listing, first through the market:
                                                // scheme and then through the https store page when
                                                // no activity handles that scheme.
                                                new AlertDialog.Builder(context).setTitle(R.string.update_required).setCancelable(false).setMessage(R.string.update_required_text)
                                                        .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String packageName = "";
                                                                try {
                                                                    packageName = context.getPackageName();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                try {
                                                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    try {
                                                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                                    } catch (Exception ee) {
                                                                        ee.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    updateDialogShown = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // The times are stored only when the start time is not ahead of a
                                // fresh server-clock reading.
                                if (currentTimeInSeconds <= ServerClock.getServerTimeMillis() / 1000) {
                                    lastFetchTime = currentTimeInSeconds;
                                }
                                if (isFullFetch && currentTimeInSeconds <= ServerClock.getServerTimeMillis() / 1000) {
                                    lastFullFetchTime = currentTimeInSeconds;
                                }

                                // Stays 0 when the header is missing, empty or not a number; only
                                // a positive value is handed to ServerClock later.
                                long serv = 0;
                                try {
                                    if (serverTimeStampHeader != null && serverTimeStampHeader.length() > 0) {
                                        serv = Long.parseLong(serverTimeStampHeader);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                final long serverTimeStamp = serv;

                                try {
                                    // Strikes and frames are built on a separate thread, and only
                                    // the finished results are handed to the UI thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A missing radarTime throws and skips the radar
                                                // update; a positive one starts the rate-limited
                                                // tile probe.
                                                long radarTime = json.getLong("radarTime");
                                                AppState.setRadarTime(radarTime);
                                                if (radarTime > 0) {
                                                    checkRadarTiles(context);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            final ArrayList<RadarFrame> radarFrames = new ArrayList<RadarFrame>();

                                            try {
                                                if (radarTimes != null) {
                                                    for (int i = 0; i < radarTimes.length(); ++i) {
                                                        JSONObject radarTime = (JSONObject) radarTimes.get(i);
                                                        if (radarTime != null) {
                                                            RadarFrame rf = new RadarFrame(radarTime);
                                                            // Frames without a path or a time are dropped.
                                                            if (rf.getPath() != null && rf.getTime() != null) {
                                                                radarFrames.add(rf);
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            int indexToUse = 0;

                                            try {
                                                // useTileServer is parsed as an index; negatives
                                                // clamp to 0 and text that is not a number leaves 0,
                                                // so "2" gives 2 and "-1" gives 0.
                                                String indexToUseStr = json.optString("useTileServer", "");
                                                if (indexToUseStr.length() > 0) {
                                                    indexToUse = Integer.parseInt(indexToUseStr);
                                                    if (indexToUse < 0) indexToUse = 0;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                // A HashSet, so strikes that are equal under
                                                // LightningStrike's equality are kept only once.
                                                final HashSet<LightningStrike> strikes = new HashSet<LightningStrike>();

                                                if (lightning != null) {
                                                    for (int i = 0; i < lightning.length(); ++i) {
                                                        JSONObject strike = (JSONObject) lightning.get(i);
                                                        if (strike != null) {
                                                            strikes.add(new LightningStrike(strike));
                                                        }
                                                    }
                                                }

                                                final int indexToUse2 = indexToUse;
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // All results are published together on the UI
                                                            // thread, and dataLoaded becomes true only here, so
                                                            // later fetches can be incremental.
                                                            AppState.setStrikes(strikes);
                                                            AppState.setRadarFrames(radarFrames);
                                                            AppState.setTileServerIndex(indexToUse2);
                                                            StationSync.setStrikes(strikes);

                                                            dataLoaded = true;

                                                            if (serverTimeStamp > 0) {
                                                                // A positive Server-Timestamp header adjusts the
                                                                // server clock after the data is published.
                                                                ServerClock.updateServerTime(serverTimeStamp);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        errorDetected = true;
                        e.printStackTrace();
                    }
                } else {
                    errorDetected = true;
                }

                // A missing marker, a JSON failure or an empty primary result escalates the same
                // way as a network failure.
                if (errorDetected) {
                    if (!alternate) {
                        fetchLightningData(context, true);
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Handler handler = new Handler();
                                // The timer of an earlier retry is ended, so its thread does not stay behind.
                                if (retryTimer != null) {
                                    retryTimer.cancel();
                                }
                                retryTimer = new Timer(); // retry in 5 seconds
                                TimerTask doAsynchronousTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    LightningFetcher.dataLoaded = false;
                                                    LightningFetcher.fetchCurrent(context);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                };
                                retryTimer.schedule(doAsynchronousTask, 5000);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Entry point for notification updates: posts a NotificationScheduler to the main looper,
     * which waits for the lock on a background thread and then runs updateNotifications on the
     * main thread.
     */
    public static void scheduleNotificationUpdate(final Context context, final boolean alternate) {
        try {
            new Handler(Looper.getMainLooper()).post(new NotificationScheduler(context, alternate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be entered holding the notificationLock permit. Each early return releases it, and the
     * request callbacks release it when they finish; a fallback call to the alternate endpoint
     * keeps the permit held until that attempt ends.
     */
    public static void updateNotifications(final Context context, final boolean alternate) {
        String pushID = PushIdStore.getPushId(context);

        System.err.println("Notifications - Push ID: " + (pushID.length() > 0 ? "present" : "missing"));
        if (pushID.length() == 0) {
            try {
                notificationLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        System.err.println("Update Notifications");

        String timezone = TimeZone.getDefault().getID();

        // A fixed location replaces the cached one, copied into a new Location that carries only
        // latitude and longitude.
        Location loc = LocationHelper.getCachedLocation(context);
        if (LocationHelper.getFixedLocation(context) != null) {
            Location override = new Location("");
            override.setLatitude(LocationHelper.getFixedLocation(context).getLatitude());
            override.setLongitude(LocationHelper.getFixedLocation(context).getLongitude());
            loc = override;
        }
        Location lastSentLoc;
        lastSentLoc = LocationHelper.getSentLocation(context);

        if (loc == null) {
            System.err.println("Notifications - location not known.");
            try {
                notificationLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Registration is skipped when both coordinates moved less than 0.04 degrees from the last
        // sent location and SettingsPrefs reports no change; 0.04 degrees of latitude is about 4.4
        // km.
        if (lastSentLoc != null &&
                (Math.abs(loc.getLatitude() - lastSentLoc.getLatitude()) < 0.04 && Math.abs(loc.getLongitude() - lastSentLoc.getLongitude()) < 0.04
                        && !SettingsPrefs.hasSettingsChanged(context, timezone))) {
            System.err.println("Notifications - Already up-to-date.");
            try {
                notificationLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        int measureSystem = 1; // metric (0 = english, 1 = metric)

        try {
            Locale current = Locale.getDefault();
            // automatic picks the English system for US and GB locales, mi always picks it, and
            // any other value keeps metric.
            if (SettingsPrefs.getDistanceMeasurement(context).equals("automatic")) {
                if (current.getCountry().equals("US") || current.getCountry().equals("GB")) {
                    measureSystem = 0;
                }
            } else if (SettingsPrefs.getDistanceMeasurement(context).equals("mi")) {
                measureSystem = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String startTime;
        String endTime;
        // All-day notification sends 00:00 as both start and end.
        if (SettingsPrefs.isNotifyAllDay(context)) {
            startTime = "00:00";
            endTime = "00:00";
        } else {
            startTime = SettingsPrefs.getNotificationStartTime(context);
            endTime = SettingsPrefs.getNotificationEndTime(context);
        }

        String lang = "en";
        try {
            lang = context.getString(R.string.notification_language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lang == null) {
            lang = "en";
        }

        String endpoint;

        // The endpoint order is the reverse of the lightning fetch: the primary endpoint here is
        // on the fallback host used there.
        if (!alternate) {
            endpoint = "https://www.apps-two.example/app-apis/lightning/notifications.php";
        } else {
            endpoint = "https://www.apps-one.example/app-apis/lightning/notifications.php";
        }

        // Recorded before sending, so it reflects the attempt in progress even before it
        // completes.
        notifyAlternateHost = alternate;

        // A non-empty old push id is sent as oldID and is cleared only after the server accepts
        // the update.
        final String oldPushID = PushIdStore.getOldPushId(context);

        FormBody.Builder post = new FormBody.Builder().add("pushID", pushID).add("type", "pro").add("os", "android")
                .add("timezone", timezone).add("lat", String.valueOf(loc.getLatitude())).add("long", String.valueOf(loc.getLongitude()))
                .add("radius", String.valueOf(SettingsPrefs.getRadius(context))).add("interval", String.valueOf(SettingsPrefs.getNotificationInterval(context)))
                .add("metricSystem", String.valueOf(measureSystem)).add("notificationStartTime", startTime).add("notificationEndTime", endTime)
                .add("lang", lang).add("notificationVersion", "2");
        if (oldPushID.length() > 0) {
            post.add("oldID", oldPushID);
        }

        // Snapshot taken before sending; the success path passes this same snapshot to
        // restoreSettings, not the settings current when the response arrives.
        final Map oldSettings = SettingsPrefs.buildSettingsMap(context, timezone);

        // A separate client with default timeouts, not a copy of the shared one.
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new HostSetting()).build();
        Request request = new Request.Builder()
                .url(endpoint)
                .header("App-User-ID", UserIdentity.getAppUserId(context))
                .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                .post(post.build())
                .build();

        // The location that was sent; it is stored as the sent location only on success.
        final Location finalLocation = loc;

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!alternate) {
                    updateNotifications(context, true);
                } else {
                    try {
                        notificationLock.release();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = "";
                try {
                    // The finally closes the response even when reading fails, which leaves the
                    // body empty and takes the failure branch.
                    responseBody = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                if (responseBody == null) responseBody = "";
                // Only a body of exactly 1 counts as success; anything else falls back to the
                // alternate endpoint or, on the alternate, ends the attempt.
                if (responseBody.equals("1")) {
                    SettingsPrefs.restoreSettings(context, oldSettings);
                    LocationHelper.setSentLocation(context, finalLocation);
                    // The server has replaced the old push id, so it is sent only once.
                    if (oldPushID.length() > 0) {
                        PushIdStore.clearOldPushId(context);
                    }
                    // The station sync refresh follows a successful registration.
                    StationSync.refresh();
                    System.err.println("Notifications updated.");
                    try {
                        notificationLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!alternate) {
                        updateNotifications(context, true);
                    } else {
                        try {
                            notificationLock.release();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public static boolean isNotifyAlternateHost() {
        return notifyAlternateHost;
    }
}
