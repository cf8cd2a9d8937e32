/*
 * Exercises the app's session and catalog tasks directly against the stub API server, with no
 * activity involved. Each test hands an Outcome to a task, waits for the task to report and then
 * checks its result, error or status. setUp points the preference api_host back at the server
 * before every test, so the broken host that one test writes does not leak into the others.
 */
package me.guide4.app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;

import me.guide4.app.model.Session;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.testing.Outcome;
import me.guide4.app.testing.TestHost;

import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionCatalogTaskTest {

    private Context ctx;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        TestHost.stopServer();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestHost.pointAppAtServer();
    }

    @Test
    public void signInThenFeaturedCatalog() {
        // Signs in before asking for the catalog, and checks that the session belongs to the
        // account that signed in.
        Outcome<Session> session = TestHost.signIn("anna@example.com", "anna123");
        assertEquals(null, session.error);
        assertEquals("anna@example.com", session.result.account.email);

        Outcome<AbstractSelect<CatalogItem>> catalog = new Outcome<AbstractSelect<CatalogItem>>();
        new GetCatalogGuidesTask(ctx, catalog, "featured", Arrays.asList("EN", "DE", "FR"), null, 1).execute();
        assertTrue(catalog.await());
        assertEquals(null, catalog.error);
        // Only asks for a non-empty selection from the local database, not for any particular
        // guides.
        assertTrue(catalog.result.count() > 0);
    }

    @Test
    public void searchWithoutFilterListsGuides() {
        Outcome<AbstractSelect<CatalogItem>> found = new Outcome<AbstractSelect<CatalogItem>>();
        // Uses the other constructor without signing in first and still expects guides.
        new GetCatalogGuidesTask(ctx, found, null, 1).execute();
        assertTrue(found.await());
        assertEquals(null, found.error);
        assertTrue(found.result.count() > 0);
    }

    @Test
    public void plainTextHttpErrorReachesListener() {
        // a host path the server does not serve: a 404 whose body is text, not the API's JSON
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("api_host", StubServer.baseUrl() + "/v1").commit();
        // The same featured request as above, so only the changed host explains the failure.
        Outcome<AbstractSelect<CatalogItem>> catalog = new Outcome<AbstractSelect<CatalogItem>>();
        new GetCatalogGuidesTask(ctx, catalog, "featured", Arrays.asList("EN"), null, 1).execute();
        assertTrue(catalog.await());
        // The failure must come through onAsyncTaskFailure with Retrofit's error and the HTTP
        // status, even though the body cannot be read as the API's JSON.
        assertTrue(catalog.error instanceof RetrofitError);
        assertEquals(404, catalog.status);
    }
}
