package com.elrivel.vehicleadminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs the app as its user does, from the launcher, against a freshly seeded stub backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    Backend backend;
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(Backend.PORT);
        // The user granted what the sign-in screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AccountTest.PERMISSIONS);
    }

    /** Every screen sends through the app's one request queue, so its four dispatchers are all. */
    @After
    public void noRequestQueuePilesUp() {
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    /** Lets the main looper run, and the clock move, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the activity that the given one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to the screen from one it opened. */
    static void backTo(Activity screen) {
        controllers.get(screen).pause().resume();
    }

    static <T extends Activity> T followWhenStarted(Activity from, Class<T> expected) throws InterruptedException {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, expected);
    }

    static MainActivity launcher() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static LoginActivity signInScreen() {
        return follow(launcher(), LoginActivity.class);
    }

    static void signIn(LoginActivity login, String email, String password) {
        login.etEmail.setText(email);
        login.etPassword.setText(password);
        login.btnLogin.performClick();
    }

    /** Signs in from the launcher and returns the dashboard that opens. */
    static MainActivity dashboard(String email, String password) throws InterruptedException {
        LoginActivity login = signInScreen();
        signIn(login, email, password);
        return followWhenStarted(login, MainActivity.class);
    }

    static MainActivity adminDashboard() throws InterruptedException {
        return dashboard("admin@vaapp.test", "admin123");
    }

    static <T extends Activity> T open(MainActivity dashboard, int button, Class<T> screen) {
        dashboard.findViewById(button).performClick();
        return follow(dashboard, screen);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Row i as the screen's own adapter makes it now. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Waits for the list to fill and returns its rows, made by the screen's own adapter. */
    static View[] rows(ListView list) throws InterruptedException {
        waitUntil(() -> list.getAdapter() != null);
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(list, i);
        }
        return rows;
    }
}
