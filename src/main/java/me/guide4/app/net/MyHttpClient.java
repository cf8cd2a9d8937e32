/*
 * Configures an Apache DefaultHttpClient with fixed timeouts and a pooled connection manager. The
 * constructor writes the timeouts into the client's params, and createClientConnectionManager
 * builds the manager from those same params plus a registry for the two schemes.
 */
package me.guide4.app.net;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * Apache client for Retrofit on old API levels: thread-safe connection pool (Retrofit calls it
 * from several threads), http and https, 15 s connect and 30 s read timeouts.
 */
public class MyHttpClient extends DefaultHttpClient {

    /**
     * Milliseconds: 15000 to open a connection, 30000 of silence on an open socket before a read
     * fails.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public MyHttpClient(Context ctx) {
        super();
        HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(getParams(), READ_TIMEOUT);
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }
}
