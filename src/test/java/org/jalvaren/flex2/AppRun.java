/*
 * Drives the app's start-up inside one Robolectric test. It launches MainActivity, then keeps
 * building every service and activity the app asks to start and idles the main looper until the
 * time budget runs out. Last, it renders the front window to a PNG. The variable front always
 * holds the newest activity built, so the next poll for started activities and the screenshot both
 * follow it.
 */
package org.jalvaren.flex2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device launcher does (README: "Run the app"): MainActivity
 * from the launcher intent, every activity and service it starts, the main looper idled for
 * -Drun.seconds (default 20), then a screenshot of the front screen in target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        // A fixed ANDROID_ID is written before launch, so code that reads Settings.Secure sees the
        // same value on every run.
        Settings.Secure.putString(FlexTestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(FlexTestSupport.context(), MainActivity.class.getName());
        Activity front = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Integer.getInteger reads a JVM system property. With -Drun.seconds=5 the loop ends about
        // 5000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Services are built on the test thread as soon as they are requested, and this queue
            // is drained before the activity queue.
            while ((started = shadowOf((Application) FlexTestSupport.context()).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Each poll pops one intent. An intent with no component stops this inner loop and is
            // dropped without a launch, because Class.forName needs a class name.
            while ((started = shadowOf(front).getNextStartedActivity()) != null && started.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, started).setup().get();
            }
            // Idle runs work posted to the main thread, and the 200 ms sleep gives background
            // threads real time, so each outer pass takes a little over 200 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        View root = front.getWindow().getDecorView();
        // The size comes from the decor view's laid-out width and height, and createBitmap rejects
        // a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " of " + front.getClass().getSimpleName());
    }
}
