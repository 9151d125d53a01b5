/*
 * Builds a first-run walkthrough of a fresh install and saves PNG screenshots of the screens
 * reached. A local FeedServer is started and its address is passed to the app through a system
 * property before any screen is built. Launching the list through the launcher intent hands over
 * to the intro, whose phases are advanced with location permissions granted. The list that the
 * intro then starts is rendered. NATIVE graphics mode makes the drawing produce real pixels, and
 * the Polish qualifier fixes the shown language.
 */
package com.aldeno.ostrzegator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.FeedServer;

/**
 * The README's start: Android's part is played by Robolectric. On a fresh install the launcher is
 * started, the user goes through the intro, and the screens reached are rendered to target/screens/.
 * Run with: mvn -B test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pl-rPL")
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        FeedServer server = FeedServer.start();
        // Set before any screen is built, so every request made during the run goes to this local
        // server.
        System.setProperty("ostrzegator.server", server.address());
        try {
            for (File dir : app.getFilesDir().listFiles()) dir.delete();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Only create is run; on a fresh install the list hands over to the intro by starting
            // it, and that started intent is picked up below.
            Robolectric.buildActivity(Activity_MessageList.class, launcher).create();

            Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class, shadowOf(app).getNextStartedActivity()).setup().get();
            render(intro, "intro");
            // Both location permissions are granted before the phases run.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            intro.onPhase0next(null);
            intro.onPhase1next(null);
            ((CheckBox) intro.findViewById(R.id.Intro_Phase2_Checkbox)).setChecked(true);
            intro.onPhase2next(null);
            // Gives the work started by phase 2 three seconds of looper time before the last
            // phase.
            idleFor(3000);
            intro.onPhase3next(null);

            Activity_MessageList list = Robolectric.buildActivity(Activity_MessageList.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Lets the list load its content before it is drawn.
            idleFor(1000);
            render(list, "list");
        } finally {
            // The server is stopped even when a step fails.
            server.stop();
        }
    }

    /**
     * The decor view is measured and laid out at exactly 1080 by 1920 before drawing, so it has a
     * size to draw at. The PNG is written under target/screens/, resolved against the working
     * directory, and its path is printed.
     */
    private static void render(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + file);
    }
}
