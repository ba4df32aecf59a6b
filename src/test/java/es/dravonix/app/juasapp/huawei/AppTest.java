package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import es.dravonix.app.juasapp.huawei.utils.DataStore;
import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the server stand-in on loopback, and waiting as a person would. */
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        System.setProperty("juasapp.server", server.baseUrl());
        System.setProperty("juasapp.announces", server.baseUrl());
        DataStore.reset_status();
        DataStore.myUserData = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while the app's own threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the activity starts another one, and opens it the way the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName() + " to be started", () -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("Started " + intent.getComponent().getClassName() + " instead of " + expected.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        return controller.setup().get();
    }
}
