/*
 * Stand-in for ThinDownloadManager's DownloadRequest (com.thin.downloadmanager): an HTTP(S) source,
 * a destination file URI and a listener, built with the chained setters the app calls.
 */
package com.thin.downloadmanager;

import android.net.Uri;

import java.net.HttpURLConnection;

public class DownloadRequest {
    final Uri uri;
    Uri destinationUri;
    DownloadStatusListener listener;

    // Set by ThinDownloadManager while the request runs.
    int id;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    public DownloadRequest(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme))
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
