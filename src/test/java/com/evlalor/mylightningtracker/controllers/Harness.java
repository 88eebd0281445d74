/*
 * Supplies what a test needs from outside the app: a temp JSON file served by a LightningServer, a
 * simulated GPS fix, and helpers that drive the main looper while background threads run. The
 * server's address goes into the lightning.server system property. A test opens a Harness in
 * try-with-resources. The constructor writes the file, starts the server and resets the app's
 * static state. close pauses resumed screens, stops the server, and removes the property and the
 * file. The static helpers work without an instance, and the reflection helpers reach private
 * fields that tests clear or inspect.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.lightning.AppState;
import app.lightning.LightningFetcher;
import standin.LightningServer;

/** The host's part in tests: the stand-in server, the device's location, and the main looper. */
public class Harness implements AutoCloseable {
    public final File data;
    public final LightningServer server;

    /**
     * The file is written before the server is built over it, so the first request already sees
     * the test's JSON. Port 0 lets the server pick a free port, and the value start returns
     * becomes the port in the address.
     */
    public Harness(String json) throws Exception {
        data = File.createTempFile("strikes", ".json");
        write(json);
        server = new LightningServer(data);
        System.setProperty("lightning.server", "http://127.0.0.1:" + server.start(0));
        resetStatics();
    }

    /**
     * Rewrites the whole file; tests call this mid-test so that a later fetch sees the new
     * strikes.
     */
    public void write(String json) throws Exception {
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Screens left open stop their refresh timers, as on leaving the screen, so that no fetch of
        // theirs runs into the next step.
        for (android.app.Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        server.stop();
        System.clearProperty("lightning.server");
        data.delete();
    }

    /** The app keeps its state in static fields, which outlive one test in the same class loader. */
    static void resetStatics() throws Exception {
        // The constructor calls this after the server starts, so each test begins from the values
        // set here rather than from those a previous test left in the same class loader.
        LightningFetcher.dataLoaded = false;
        AppState.setReloadPending(false);
        AppState.setNotificationTime(0);
        AppState.setRadarTime(0);
        AppState.setRadarFrames(new ArrayList<>());
        AppState.setRadarEnabled(true);
        AppState.setLastRadarCheck(0);
        set(LightningFetcher.class, "notificationLock", null);
        set(app.lightning.ListenerRegistry.class, "listeners", null);
        set(app.lightning.LocationHelper.class, "lastLocation", null);
        set(app.lightning.BillingManager.class, "instance", null);
        set(MainActivity.class, "permissionPromptShown", false);
        set(app.lightning.HostSetting.class, "picasso", null);
        set(com.karumi.dexter.Dexter.class, "instance", null);
        set(LightningFetcher.class, "updateRequired", false);
        set(LightningFetcher.class, "updateDialogShown", false);
        // The system creates the app's content providers; androidx.startup's one starts WorkManager.
        set(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        set(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        set(androidx.startup.AppInitializer.class, "sInstance", null);
        // Runs last, after the WorkManager and AppInitializer singletons are cleared, so the
        // startup provider builds fresh instances instead of reusing the previous test's.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.evlalor.mylightningtrackerpro.androidx-startup");
    }

    /**
     * Works only on static fields, because the owner passed to Field.set is null. It throws
     * NoSuchFieldException unless the class itself declares the name.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at owner's runtime class and not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Grants the location permission and puts the device at the given place. */
    public static void locateAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted, and GPS is enabled before the fix is simulated so that the
        // provider is on when the location arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Starts the activities that the app asked the system to start (the permission helper's). */
    public static void runStartedActivities() {
        Intent intent;
        // Drains every queued start. Intents for activities other than the permission helper's are
        // dropped, so after launchMain a test cannot read them from the queue.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals("com.karumi.dexter.DexterActivity")) {
                // setup takes the helper through create, start and resume, as the system would.
                Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class, intent).setup();
            }
        }
    }

    public static ActivityController<MainActivity> launchMain() {
        // MainActivity is resumed before the activities it started are run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedActivities();
        return controller;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds while
     * the app's threads do their work.
     */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round advances the looper clock 20 ms and then sleeps 20 ms of real time, so
            // posted main-thread work and background threads both move on. The condition is
            // checked before the deadline, so even with millis 0 it gets one check; with 10000 the
            // loop gives up after about ten seconds of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + millis + " ms");
            Thread.sleep(20);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Follows the same rhythm as idleUntil but with no condition: idleFor(300) steps the
        // looper 20 ms at a time for about 300 ms of real time, then returns.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
