/*
 * Resolves the launcher activity through the package manager and builds it. For 50 rounds it then
 * advances the main looper by 100 ms and sleeps 100 ms of real time, building each newly started
 * activity from its intent. The activity standing at the end is drawn into a bitmap the size of
 * its decor view, using native graphics.
 */
package com.ixvitro.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Starts the app in Robolectric against the stand-in server: launches the manifest's MAIN/LAUNCHER
 * activity, follows the activities it starts while the main looper runs for a few seconds, prints
 * the activity that shows and writes its screenshot to target/screenshot.png. Not a test of the
 * default run (surefire excludes Start*); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // StubServer must be running before any activity sends a request.
        StubServer.startOnce();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, and throws if the manifest declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity shown = start(launch);

        for (int step = 0; step < 50; step++) {
            // Virtual time lets posted delays fire, while the real sleep gives background threads
            // time to post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(shown).getNextStartedActivity();
            // Intents without a component are skipped, since start needs a class name.
            if (next != null && next.getComponent() != null)
                shown = start(next);
        }
        // A final idle runs anything posted during the last round before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + shown.getClass().getName());

        View decor = shown.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, 2 px per dp; a zero-sized decor would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getClassName());
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
