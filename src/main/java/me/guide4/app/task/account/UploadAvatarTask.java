/*
 * Uploads an avatar image as a JPEG multipart file and returns the server's data string. A network
 * URL is first downloaded into the user's local avatar file, and that file is uploaded. A local
 * path is uploaded directly, then copied into the avatar file when a live session exists.
 */
package me.guide4.app.task.account;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import me.guide4.app.model.Session;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.util.BitmapUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.IOUtils;

import retrofit.mime.TypedFile;

public class UploadAvatarTask extends AbstractAsyncTask<String> {
    /**
     * Reassigned in onExecute to the local avatar file path when it starts as a network URL.
     */
    private String fileUri;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private MediaManager mediaManager;

    public UploadAvatarTask(Context ctx, String fileUri, AsyncTaskResultListener<String> resultListener) {
        super(ctx, false, resultListener);
        this.fileUri = fileUri;
    }

    @Override
    protected String onExecute() throws Exception {
        Session session = prefsManager.getSession();
        boolean netUrl = URLUtil.isNetworkUrl(fileUri);
        if (netUrl) { // remote image: download it to the local avatar file first
            downloadAvatar(fileUri, session.account.uid);
            fileUri = mediaManager.getAvatarForUser(session.account.uid).getAbsolutePath();
        }
        BitmapUtils.decodeUri(getContext(), fileUri, 512);
        // The MIME type is always image/jpeg, whatever the file's actual format.
        TypedFile avatarFile = new TypedFile("image/jpeg", new File(fileUri));
        Uri.parse(fileUri);
        ApiService service = ApiServiceHelper.getService(getContext());
        Response<String> response = service.createAvatar(avatarFile);
        // A downloaded image already sits in the avatar file, so only local sources are copied.
        // The copy comes after createAvatar returns, so a failed upload leaves the local avatar
        // unchanged.
        if (!netUrl && session != null && !session.isExpires()) {
            File file = mediaManager.getAvatarForUser(session.account.uid);
            IOUtils.copy(avatarFile.file(), file);
        }
        return response.data;
    }

    /**
     * Streams the response body into the user's avatar file in 1024-byte chunks, overwriting its
     * previous contents.
     */
    private void downloadAvatar(String fileUrl, int uid) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet get = new HttpGet(fileUrl);
        HttpResponse response = httpclient.execute(get);
        InputStream inputStream = response.getEntity().getContent();

        File file = mediaManager.getAvatarForUser(uid);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int len;

        // read returns -1 at end of stream, which ends the loop.
        while ((len = inputStream.read(buffer))>0) {
            fileOutputStream.write(buffer, 0, len);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();
    }

}
