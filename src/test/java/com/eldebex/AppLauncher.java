/*
 * Shows the app's entry screen once, for inspection by hand: the texts go to standard output and
 * the picture goes to a PNG file.
 */
package com.eldebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (see README): runs the app under Robolectric, its host here, as a user opens
 * it: the backend stand-in starts, the manifest's launcher activity starts through its launcher
 * intent, the texts on screen are printed and the screen is saved to target/screen.png.
 * Surefire leaves it out of the test run; the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Uses the same port and data file as the tests. The finally block stops the server even
        // when building the screen fails, so the port is freed.
        BackendServer backend = BackendServer.start(BackendServer.PORT, BackendServer.DATA_FILE);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.eldebex");
            // Finds the launcher activity with the same MAIN and LAUNCHER query a home screen
            // uses. The first match is taken, and an empty result throws.
            String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo.name;
            launch.setClassName("com.eldebex", launcher);
            // setup takes the activity through create, start and resume and makes it visible, so
            // the decor view has a size to draw.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Started " + launcher + "; the screen shows:");
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist or the stream fails. PNG is lossless, so the quality argument has no effect.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth first and returns at any view that is not VISIBLE, so texts inside
     * hidden or gone containers are never printed. Empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
