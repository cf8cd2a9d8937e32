/*
 * Decodes a sampled bitmap from a local image Uri through BitmapUtils and writes it back over the
 * same file as JPEG at quality 100.
 */
package me.guide4.app.task.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.util.BitmapUtils;

public class RotateAvatarTask extends AbstractAsyncTask<Void>{

    private Uri imagePath;

    public RotateAvatarTask(Context context, AsyncTaskResultListener<Void> asyncTaskCallback, Uri src){
        // Passing false for offline keeps the network check, so this file-only work is still
        // cancelled when there is no connection.
        super(context, false, asyncTaskCallback, false);
        this.imagePath = src;
    }

    @Override
    protected Void onExecute() throws Exception {
        Bitmap src = BitmapUtils.decodeSampledBitmap(getContext(), imagePath);

        // The path comes from the Uri's path part, and the original file there is replaced.
        File file = new File(imagePath.getPath());
        FileOutputStream fOut;
        fOut = new FileOutputStream(file);

        // If decoding yields null, compress throws and the listener gets a failure with status 0.
        src.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.close();

        return null;
    }
}
