/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager): a small working replacement.
 * A fixed pool of worker threads downloads each request over HTTP(S) with HttpURLConnection
 * (redirects followed by hand, also between http and https) into its destination file.
 * Callbacks run on the main looper: onProgress at most every 200 ms and once at the end, then
 * onDownloadComplete; or onDownloadFailed(id, code, message), the partial file deleted, with
 *   1001 file error: the destination file or its folder cannot be created or written;
 *   1002 unhandled HTTP code: the server answered with a status that is neither 2xx nor a redirect;
 *   1004 HTTP data error: connecting or reading the body failed, or it ended short of Content-Length;
 *   1005 too many redirects, 1000 bad URL (the app shows its generic download error for both).
 * cancel(id) stops a queued or running transfer, deletes its partial file and reports nothing
 * more for that id. Ids start at 1 (the app takes 0 as "no request").
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    static final int ERROR_UNKNOWN = 1000;
    static final int ERROR_FILE = 1001;
    static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    static final int ERROR_HTTP_DATA = 1004;
    static final int ERROR_TOO_MANY_REDIRECTS = 1005;

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final int TIMEOUT_MS = 20000;

    private final ExecutorService executor;
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<Integer, DownloadRequest>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ThinDownloadManager(int threads) {
        executor = Executors.newFixedThreadPool(Math.max(1, threads), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ThinDownload-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public int add(final DownloadRequest request) {
        request.id = nextId.getAndIncrement();
        requests.put(request.id, request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return request.id;
    }

    /**
     * Returns nothing, where the library's cancel gives back an int result.
     */
    public void cancel(int id) {
        DownloadRequest request = requests.get(id);
        if (request == null)
            return;
        synchronized (request) {
            if (requests.remove(id) == null)
                return; // finished meanwhile
            request.cancelled = true;
        }
        HttpURLConnection connection = request.connection;
        if (connection != null)
            connection.disconnect(); // unblocks a pending read; the worker deletes the file
    }

    public void release() {
        for (Integer id : requests.keySet())
            cancel(id);
        executor.shutdownNow();
    }

    private void download(final DownloadRequest r) {
        File file = r.destinationUri == null ? null : new File(r.destinationUri.getPath());
        OutputStream out = null;
        int errorCode = 0;
        String errorMessage = null;
        try {
            if (r.cancelled)
                return;
            if (file == null)
                throw new Failure(ERROR_FILE, "No destination for " + r.uri);
            HttpURLConnection connection = open(r);
            long total = contentLength(connection);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new Failure(ERROR_FILE, "Cannot create " + dir);
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                throw new Failure(ERROR_FILE, e.toString());
            }
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastReport = System.currentTimeMillis();
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                throw new Failure(ERROR_HTTP_DATA, e.toString());
            }
            while (!r.cancelled) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw new Failure(ERROR_HTTP_DATA, e.toString());
                }
                if (n < 0)
                    break;
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new Failure(ERROR_FILE, e.toString());
                }
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    postProgress(r, total, done);
                }
            }
            if (r.cancelled)
                return;
            if (total >= 0 && done != total)
                throw new Failure(ERROR_HTTP_DATA, "Body ended at " + done + " of " + total + " bytes");
            try {
                out.close();
                out = null;
            } catch (IOException e) {
                throw new Failure(ERROR_FILE, e.toString());
            }
            postProgress(r, total, done);
        } catch (Failure e) {
            errorCode = e.code;
            errorMessage = e.getMessage();
        } catch (RuntimeException e) {
            errorCode = ERROR_UNKNOWN;
            errorMessage = e.toString();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            HttpURLConnection connection = r.connection;
            if (connection != null)
                connection.disconnect();
            r.connection = null;
            finish(r, file, errorCode, errorMessage);
        }
    }

    /** Reports the outcome, unless cancel() came first: then only the partial file goes. */
    private void finish(final DownloadRequest r, File file, final int errorCode, final String errorMessage) {
        synchronized (r) {
            if (!r.cancelled)
                requests.remove(r.id);
        }
        if ((r.cancelled || errorCode != 0) && file != null)
            file.delete();
        if (r.cancelled || r.listener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0)
                    r.listener.onDownloadComplete(r.id);
                else
                    r.listener.onDownloadFailed(r.id, errorCode, errorMessage);
            }
        });
    }

    private void postProgress(final DownloadRequest r, final long total, final long done) {
        if (r.listener == null)
            return;
        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!r.cancelled)
                    r.listener.onProgress(r.id, total, done, progress);
            }
        });
    }

    private HttpURLConnection open(DownloadRequest r) throws Failure {
        URL url;
        try {
            url = new URL(r.uri.toString());
        } catch (MalformedURLException e) {
            throw new Failure(ERROR_UNKNOWN, e.toString());
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection;
            int status;
            try {
                connection = (HttpURLConnection) url.openConnection();
                r.connection = connection;
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("Accept-Encoding", "identity");
                status = connection.getResponseCode();
            } catch (IOException e) {
                throw new Failure(ERROR_HTTP_DATA, e.toString());
            }
            if (status >= 200 && status < 300)
                return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status < 300 || status >= 400 || status == 304 || location == null)
                throw new Failure(ERROR_UNHANDLED_HTTP_CODE, "HTTP " + status + " for " + url);
            try {
                url = new URL(url, location);
            } catch (MalformedURLException e) {
                throw new Failure(ERROR_UNHANDLED_HTTP_CODE, "Bad redirect to " + location);
            }
        }
        throw new Failure(ERROR_TOO_MANY_REDIRECTS, "Too many redirects for " + r.uri);
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
