/*
 * A manual way to run the app under Robolectric, written as a JUnit test: console output is copied
 * into a log file, LightningServer is started on a free port and the app is pointed at it through
 * the lightning.server system property, the device is optionally placed, and MainActivity runs for
 * the chosen time before its window is rendered to a PNG. The steps run in a fixed order, since
 * the server and location must be set before the activity launches.
 */
package com.evlalor.mylightningtracker.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import standin.LightningServer;

/**
 * Starts the app as a user would (README): the stand-in server with the strikes file
 * -Dstrikes=FILE, the device at -Dlocation=LAT,LNG (optional), then MainActivity, whose own timers
 * run for -Dseconds=N. Writes target/run/screen.png and the app's log to target/run/app.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        File out = new File("target/run");
        out.mkdirs();
        final OutputStream log = new FileOutputStream(new File(out, "app.log"));
        // TeeStream copies every byte to both the console and app.log, and the autoflush flag
        // pushes each println through.
        System.setOut(new PrintStream(new TeeStream(System.out, log), true));
        System.setErr(new PrintStream(new TeeStream(System.err, log), true));
        // ShadowLog writes android.util.Log output to System.out, so the app's own log lines reach
        // app.log through the same tee.
        ShadowLog.stream = System.out;

        LightningServer server = new LightningServer(new File(System.getProperty("strikes")));
        // Port 0 lets the server pick a free port; start returns the port it bound, and the app's
        // server URL is built from it.
        System.setProperty("lightning.server", "http://127.0.0.1:" + server.start(0));
        Harness.resetStatics();
        String location = System.getProperty("location", "");
        // A location is used only if it contains a comma; the parts before and after the first
        // comma are parsed as latitude and longitude, and a malformed number throws
        // NumberFormatException.
        if (location.contains(",")) {
            Harness.locateAt(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        }
        MainActivity activity = Harness.launchMain().get();
        // Integer.getInteger gives 15 when -Dseconds is missing or not a number, so the default
        // run idles 15000 ms.
        Harness.idleFor(1000L * Integer.getInteger("seconds", 15));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the qualifiers give a 360 by 640 dp
        // screen at xhdpi, two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        server.stop();
        System.out.println("Screenshot: " + new File(out, "screen.png").getAbsolutePath());
    }

    /**
     * Only write(int) is overridden, so array writes go through OutputStream's default loop one
     * byte at a time, first to a, then to b; close does not reach either stream.
     */
    static class TeeStream extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
