/*
 * Base class for the Robolectric tests. Before each test it clears the app's static login state,
 * starts ApiServer and DeviceServer on free ports from JSON data, and aims the app at them through
 * system properties. Activities opened with launch are recorded in started, so the @After method
 * can pause, stop and destroy them, drain the main looper for about 300 ms, and only then stop
 * both servers. The static helpers run the main looper from the test thread and poll every 10 ms,
 * so work that background threads post is handled between checks.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;
import android.os.Looper;

import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.api.ApiServer;
import stub.device.DeviceServer;

/** Starts the API stand-in (with the tests' data) and the device stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Both servers are created anew for each test; port 0 lets the system choose a free port, so
     * tests read the address back through baseUrl and host.
     */
    protected ApiServer api;
    protected DeviceServer device;

    @Before
    public void startStandIns() throws Exception {
        // Static fields outlive a single test, so the singleton instance and the session token
        // left by an earlier login are cleared before anything else runs.
        setStatic(SingletonMirubee.class, "instance", null);
        setStatic(ServiceToolsV2.class, "sessionToken", null);
        // The API data comes from the test classpath, while the device data is read through a
        // relative path, which resolves against the working directory; tests must run from the
        // project root.
        try (InputStream in = AppTest.class.getResourceAsStream("/api.json")) {
            api = ApiServer.start(0, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        device = DeviceServer.start(0, new String(Files.readAllBytes(Paths.get("stubs/device/device.json")), StandardCharsets.UTF_8));
        // The tests rely on these properties to aim the app at the local servers; both device
        // hosts share the one DeviceServer, and ChartsTest swaps the API address mid-test in the
        // same way.
        System.setProperty("mirubee.api.url", api.baseUrl());
        System.setProperty("mirubee.mirubox.host", device.host());
        System.setProperty("mirubee.wibeee.host", device.host());
    }

    /**
     * Static and shared by every test in a run; it is cleared in stopStandIns. Entries keep launch
     * order, so the last entry belongs to the most recently launched activity.
     */
    protected static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity; it is paused and destroyed after the test, which stops its timers. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when launch returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void stopStandIns() {
        for (ActivityController<?> controller : started) {
            try {
                // Tear-down follows the lifecycle order; an activity the app has already finished
                // can throw here, and that is ignored so the remaining controllers are still torn
                // down.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        started.clear();
        // lets the tasks still running end here rather than in the next test
        long deadline = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < deadline) {
            try {
                idleFor(10);
            } catch (RuntimeException | InterruptedException e) {
                // a task of a destroyed screen
            }
        }
        // The servers stop only after the drain, so requests still in flight during it can get an
        // answer instead of a refused connection.
        api.stop();
        device.stop();
    }

    /**
     * A null target works only for static fields; a renamed field makes this throw
     * NoSuchFieldException, which fails the test.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until done, failing after 10 s. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each turn runs the queued main-looper work first and then checks the condition; the 10
        // ms sleep gives background threads time to post results.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Like idleUntil but with no condition; a zero or negative time runs the looper not at all.
     */
    protected static void idleFor(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The message of the alert that shows, or null. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert exists, when it is dismissed, or when it is a ProgressDialog,
        // which extends AlertDialog but carries no message worth checking.
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the activity to start another, and starts that one. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        // getNextStartedActivity removes the intent from the shadow's queue, so the lambda stores
        // it in this one-element array for the checks below.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // Relaunching with the captured intent keeps any extras the app put on it.
        return launch(expected, next[0]);
    }

    protected static void login(String email, String password) {
        // Fails the test unless the server answers 200; the login is done directly through
        // UserController, without the login screen.
        assertEquals(200, UserController.validateCredentials(email, password, 1, "en", "").getResponseCode());
    }

    /** Logs in and opens the main screen, as the app does after a login. */
    protected static New_Activity startMain(String email, String password) throws InterruptedException {
        login(email, password);
        // A null intent is passed as a launcher start would pass none; the 100 ms idle lets the
        // first queued work of the screen run.
        New_Activity main = launch(New_Activity.class, null);
        idleFor(100);
        return main;
    }
}
