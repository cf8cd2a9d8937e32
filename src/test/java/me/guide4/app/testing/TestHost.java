/*
 * Holds the single stub server and the steps each test class repeats: start and stop the server,
 * point the app's preferences at it, mount external storage, sign in. waitFor is the shared
 * polling loop that Outcome and the tests use, and it runs the main looper on every pass.
 */
package me.guide4.app.testing;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import me.guide4.app.model.Session;
import me.guide4.app.model.request.SessionRequest;
import me.guide4.app.task.session.CreateSessionTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * What the tests share: the stub API server (one per test class), trust in its certificate, the
 * app's api_host pointed at it, mounted storage and signing in.
 */
public final class TestHost {

    /**
     * Shared by every test class in the run; startServer and stopServer are synchronized around
     * it.
     */
    private static StubServer server;

    private TestHost() {
    }

    /** Starts the stub server once per class (fresh state) and points the app at it. */
    public static synchronized StubServer startServer() throws IOException {
        // A server left running by an earlier class is stopped so each class starts from fresh
        // server state.
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        // Sends the app's skmaps.packages.url to the same server under /maps/.
        System.setProperty("skmaps.packages.url", StubServer.baseUrl() + "/maps/");
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Points the app at the running stub server (a test's own preference write). */
    public static void pointAppAtServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("api_host", StubServer.baseUrl()).commit();
    }

    /** Mounts the device's external storage (Robolectric knows no state for it). */
    public static void mountStorage() {
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            // Marks each external files directory as mounted, so code that checks the storage
            // state may write there.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
    }

    /** Signs in through the app's own CreateSessionTask; its outcome, once it reported. */
    public static Outcome<Session> signIn(String email, String password) {
        SessionRequest request = new SessionRequest();
        request.email = email;
        request.password = password;
        Outcome<Session> session = new Outcome<Session>();
        // Runs the app's own sign-in task, so the session is stored where the other tasks look for
        // it.
        new CreateSessionTask(RuntimeEnvironment.getApplication(), request, session).execute();
        // Only a time-out fails here; a failed sign-in is returned for the caller to check.
        assertTrue(session.await());
        return session;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs whatever tasks have posted to the main looper before the condition is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                // Waits 20 ms so work on other threads can progress between passes; a 20000 ms
                // limit allows about a thousand passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up at once rather than polling on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }
}
