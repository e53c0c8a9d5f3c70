/*
 * Base class for the screen tests. JUnit calls startBackend before each test and stopBackend after
 * it, and the helpers in between build activities, act on views and read them back. Robolectric
 * records activity starts instead of performing them, so nextStarted returns the recorded intent
 * and start builds the target from it. Posted results only run when idle is called, which is why
 * every waiting helper goes through waitFor. call and loggedIn reach the backend directly, without
 * the app, to set up accounts.
 */
package com.eldebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Login_Join.WelcomeActivity;
import com.eldebex.Other.UniversalConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend stand-in, with the app's singletons made as the welcome
 * screen makes them, and real image decoding. Tasks run on real threads, so waitFor drives the main looper until a
 * condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test gets a newly started server on the fixed port, with the same data file.
        backend = BackendServer.start(BackendServer.PORT, BackendServer.DATA_FILE);
    }

    @After
    public void stopBackend() {
        // The field is null when a test has already stopped the server and cleared it.
        if (backend != null) {
            backend.stop();
        }
    }

    protected static void idle() {
        // Runs every task queued on the main looper now, including results posted by background
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition after each idle and fails once 15000 ms have passed, so a slow
     * condition gets about 750 checks with 20 ms sleeps between them. The check runs before the
     * deadline is tested, so a condition that is already true never fails.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The welcome screen, which makes REST and UniversalConstants as the app's start does. */
    protected ActivityController<WelcomeActivity> welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one asked to start, waiting for it. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        // peek waits without consuming the intent; get then removes it, so the next call waits for
        // a later start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** A finger pulling the view down from its top and letting go. */
    protected static void pull(View view) {
        // Sends ACTION_DOWN at y 10, then moves at y 30, 50 and on up to 890 (44 in all), then
        // ACTION_UP at 900. Each event's time grows with y, so the gesture reads as a steady drag.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 900; y += 20) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 50, 900, 0));
    }

    /**
     * Sets the text directly, with no key events, so key listeners on the field do not run.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** One press of the Enter key in a field: its key down and its key up. */
    protected static void pressEnter(View field) {
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    protected static void click(View root, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(root.findViewById(id).performClick());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the picture an ImageView shows is, at its centre, near the given colour. */
    protected static boolean shows(View root, int id, int colour) {
        android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) root.findViewById(id)).getDrawable();
        if (!(drawable instanceof android.graphics.drawable.BitmapDrawable)) {
            return false;
        }
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        // Each channel must differ by less than 40. A centre pixel of (230, 20, 10) against pure
        // red (255, 0, 0) differs by 25, 20 and 10, so it passes. Any drawable other than a
        // BitmapDrawable counts as not showing the colour.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.red(colour)) < 40
                && Math.abs(android.graphics.Color.green(pixel) - android.graphics.Color.green(colour)) < 40
                && Math.abs(android.graphics.Color.blue(pixel) - android.graphics.Color.blue(colour)) < 40;
    }

    protected static boolean visible(View root, int id) {
        // Checks only the view's own flag, so a hidden parent still lets this return true.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of the newest dialog shown, waiting for one. */
    protected static String dialogText(int titleId, int textId) throws Exception {
        // Waits until the newest dialog contains the text view, so a dialog with another layout is
        // not read. Tests reset ShadowDialog to avoid reading an older dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(textId) != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return text(root, titleId) + " " + text(root, textId);
    }

    /** A call to the backend as the app would make it. */
    protected static JSONObject call(String path, JSONObject body) throws Exception {
        // Sends a POST with the JSON body when one is given, otherwise a GET. A non-success status
        // makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.PORT + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The delimiter \A matches only the start of input, so next returns the whole body as
            // one token.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** An account on the backend, logged in on this device with its own installation token. */
    protected UserDataHolder loggedIn(String username, String mail) throws Exception {
        // Creates the account, then an installation for it; the token from the second call is what
        // logIn stores.
        int id = call("/api/join", new JSONObject().put("email", mail).put("username", username).put("name", "Name " + username)
                .put("gender", 1).put("birthDate", "05-03-1990").put("fbId", "").put("password", "secret"))
                .getJSONObject("data").getInt("id");
        String token = call("/api/installation", new JSONObject().put("installationId", "test").put("deviceType", "android")
                .put("deviceToken", "reg").put("userId", id)).getJSONObject("data").getString("token");
        UniversalConstants universalConstants = UniversalConstants.createInstance(app);
        universalConstants.logIn(token, id, "secret");
        // The birth date is sent day first, 05-03-1990, while the local copy uses 1990-03-05, the
        // form joinCreatesTheAccountAndOpensMain expects the backend to store.
        UserDataHolder udh = new UserDataHolder(id, "Name " + username, 1, "1990-03-05", null, false, false, username, mail);
        universalConstants.DB.addUser(udh);
        return udh;
    }
}
