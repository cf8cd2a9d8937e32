/*
 * Fetches the current user's large avatar from the API host, passes it through MaskTransform and
 * saves it as PNG to the user's avatar file. Each run builds its own Picasso instance with a
 * downloader that bypasses caches, and shuts it down afterwards. The task's result is always null,
 * so callers learn only success or failure.
 */
package me.guide4.app.task.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.Session;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;

public class DownloadAvatarTask extends AbstractAsyncTask<String> {

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private MediaManager mediaManager;

    public DownloadAvatarTask(Context ctx, AsyncTaskResultListener<String> resultListener) {
        super(ctx, false, resultListener);
    }

    @Override
    protected String onExecute() throws Exception {
        // get session
        Session session = prefsManager.getSession();
        // With no session, or an expired one, the task returns before any download, and the
        // listener still gets success with null.
        if (session == null || session.isExpires()) {
            return null;
        }
        // get avatar url
        String url = prefsManager.getApiHost() + "/api/objects/avatar/l/" + session.account.uid;

        // bypass HTTP cache
        Picasso picasso = new Picasso.Builder(getContext())
                .downloader(new OkHttpDownloader(getContext()) {
                    // These three headers ask the server and any intermediate cache for a fresh
                    // copy, so a newly uploaded avatar is not served stale.
                    @Override
                    protected HttpURLConnection openConnection(Uri url) throws IOException {
                        HttpURLConnection connection = super.openConnection(url);
                        connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                        connection.setRequestProperty("Pragma", "no-cache");
                        connection.setRequestProperty("Expires", "0");
                        return connection;
                    }
                })
                .build();

        // The target file is overwritten on each download that yields a bitmap.
        File file = mediaManager.getAvatarForUser(session.account.uid);
        Bitmap bm = null;
        FileOutputStream fOut = null;

        try {
            final MaskTransform transform = new MaskTransform(getContext(), R.drawable.circle_mask);
            // get() loads synchronously, which is allowed because onExecute runs off the UI
            // thread. skipMemoryCache stops Picasso from returning a bitmap it already holds.
            bm = picasso.load(url)
                    .resizeDimen(R.dimen.avatar_width, R.dimen.avatar_height)
                    .transform(transform)
                    .centerCrop()
                    .skipMemoryCache()
                    .get();

            if (bm == null) {
                return null;
            }
            fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled and Picasso shut down on every path, including the early null
            // return.
            if (bm != null) {
                bm.recycle();
            }
            picasso.shutdown();
        }
        return null;
    }


}
