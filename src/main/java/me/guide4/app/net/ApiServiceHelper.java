/*
 * Builds a ready ApiService: a Retrofit RestAdapter aimed at the host stored in preferences, with
 * an interceptor that adds headers and a Gson converter limited to @Expose fields. The interceptor
 * reads the saved session on every request, so a login or logout stored through PrefsManager
 * affects later calls on an existing service without rebuilding it. Each getService call creates a
 * new PrefsManager, Gson and adapter, and the endpoint host is read only once, at build time.
 */
package me.guide4.app.net;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.model.converter.GuideConverter;
import me.guide4.app.model.converter.LatLngConverter;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.PrefsManager;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Provides access to common set of API endpoints
 * <p/>
 */
public class ApiServiceHelper {

    /**
     * Initializes {@link retrofit.RequestInterceptor} plugin and
     * creates a new instance of RestAdapter by using of provided Context's properties
     *
     * @return ApiService object with predefined set of available API endpoints
     */
    public static ApiService getService(final Context ctx) {

        // Shared by the interceptor and by the endpoint lookup below.
        final PrefsManager prefsManager = new PrefsManager(ctx);

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                Session session = prefsManager.getSession();
                // An expired session sends no Authorization header instead of a stale token.
                if (session != null && !session.isExpires()) {
                    // Produces a header value such as Token token="abc" for a sid of abc.
                    request.addHeader("Authorization", String.format("Token token=\"%s\"", session.sid));
                }
                request.addHeader("User-Agent", ctx.getString(R.string.user_agent));
            }
        };

        // Fields without an explicit name are written in lower_case_with_underscores, so
        // oldPassword becomes old_password, and fields lacking @Expose are skipped entirely.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(LatLng.class, new LatLngConverter())
                .registerTypeAdapter(Guide.class, new GuideConverter())
                .excludeFieldsWithoutExposeAnnotation()
        .create();

        // Requests carry auth tokens and passwords, so they are not logged
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
                .setEndpoint(prefsManager.getApiHost())
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE);

        // Only on API level 10 and below is the HTTP client replaced; newer devices keep
        // Retrofit's default client.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            restAdapterBuilder.setClient(new AndroidApacheClient(new MyHttpClient(ctx)));
        }

        RestAdapter restAdapter = restAdapterBuilder.build();

        // Produces a proxy whose methods follow the ApiService annotations.
        return restAdapter.create(ApiService.class);
    }

}
