/*
 * A command-line program that runs the nested Screen test through RobolectricTestRunner with a
 * RunNotifier, counting failures and exceptions, then prints the outcome and exits with 0 on
 * success or 1 otherwise. Screen starts VideoSite and builds _MainActivity. It then runs the
 * update service from the intent the activity started and lets the main looper work for about five
 * seconds. Last, it draws the window's decor view into a bitmap and writes it as a PNG to the path
 * taken from the system property.
 */
package caldalio.youtube.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import caldalio.youtube.downloader.update.UpdateAppService;

import videosite.VideoSite;

/**
 * The start command: starts the stand-in site, then YTD and _MainActivity under Robolectric, and
 * writes a PNG of the main screen to the file named by the first argument (main-screen.png).
 */
public class StartApp {
    public static void main(String[] args) {
        // a system property: Robolectric loads Screen again in its own class loader
        String output = new File(args.length > 0 ? args[0] : "main-screen.png").getAbsolutePath();
        System.setProperty("startapp.output", output);
        RunNotifier notifier = new RunNotifier();
        // A one-element array lets the anonymous listener change the count.
        final int[] failures = {0};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure f) {
                failures[0]++;
                System.out.println("FAILED " + f.getTrace());
            }
        });
        try {
            new RobolectricTestRunner(Screen.class).run(notifier);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from the runner itself also counts as a failure.
            failures[0]++;
        }
        System.out.println(failures[0] == 0 ? "screenshot: " + output : "start: FAILED");
        // System.exit ends the JVM even while other threads are still running.
        System.exit(failures[0] == 0 ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    public static class Screen {
        @Test
        public void start() throws Exception {
            VideoSite.start();
            _MainActivity activity = Robolectric.buildActivity(_MainActivity.class).setup().get();
            // the automatic update check the main activity asked for, against the stand-in
            Intent check = shadowOf(activity.getApplication()).getNextStartedService();
            // startCommand gets flags 0 and start id 1.
            Robolectric.buildService(UpdateAppService.class, check).create().startCommand(0, 1);
            // Fifty rounds of a 100 ms sleep followed by running what was posted to the main
            // looper give background work about five seconds to deliver its results before the
            // screen is drawn.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(System.getProperty("startapp.output"))) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
