/*
 * Runs one background call per task and passes its outcome to an optional listener on the UI
 * thread. The constructor injects dependencies and may prepare a modal progress dialog.
 * onPreExecute then either cancels for lack of network or shows that dialog. doInBackground calls
 * the subclass's onExecute and packs its value or its exception into a Pair. onPostExecute unpacks
 * that Pair into the failure or success hook and then the listener, deriving an HTTP status for
 * Retrofit errors.
 */
package me.guide4.app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import me.guide4.app.R;
import me.guide4.app.model.rest.Response;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.util.NetworkUtils;

import org.droidparts.Injector;

import retrofit.RetrofitError;

/**
 * Result is the type onExecute returns; in the Pair at most one of value and exception is
 * non-null.
 */
public abstract class AbstractAsyncTask<Result> extends AsyncTask<Void, Void, Pair<Result, Exception>> {

    private final Context ctx;
    /**
     * May be null; every callback below checks it first.
     */
    private final AsyncTaskResultListener<Result> resultListener;

    /**
     * Null unless a dialog was requested and the context is an Activity; showLoading and
     * dismissLoading then do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * When true, onPreExecute skips the connectivity check. It is set after the delegated
     * constructor returns, which is early enough because the check only runs at execute time.
     */
    private boolean offline;

    public AbstractAsyncTask(Context ctx, boolean showLoadingDialog, AsyncTaskResultListener<Result> resultListener) {
        this.ctx = ctx;
        this.resultListener = resultListener;
        // Fills fields marked for injection in subclasses, such as the managers in the avatar
        // tasks, before any subclass constructor body runs.
        Injector.inject(ctx, this);
        initLoading(ctx, showLoadingDialog);
    }

    public AbstractAsyncTask(Context ctx, boolean showLoadingDialog, AsyncTaskResultListener<Result> resultListener,
                             boolean offline) {
        this(ctx, showLoadingDialog, resultListener);
        this.offline = offline;
    }

    public Context getContext() {
        return ctx;
    }

    @Override
    protected void onPreExecute() {
        // Without a connection the task is cancelled before it runs. AsyncTask then calls
        // onCancelled instead of onPostExecute, so neither hook nor listener fires and only the
        // toast tells the user.
        if (!offline && !NetworkUtils.isNetworkAvailable(ctx)) {
            Toast.makeText(ctx, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
            cancel(false);
        } else {
            super.onPreExecute();
            showLoading();
        }
    }

    /**
     * Both hooks dismiss the dialog, so overrides should call super or the dialog stays up.
     */
    protected void onPostExecuteSuccess(final Result result) {
        dismissLoading();
    }

    protected void onPostExecuteFailure(final Exception error) {
        dismissLoading();
    }

    /**
     * Runs on the background thread; a thrown exception becomes the failure outcome, and a null
     * return still counts as success.
     */
    protected abstract Result onExecute() throws Exception;

    @Override
    protected final Pair<Result, Exception> doInBackground(Void... params) {
        Result result = null;
        Exception e = null;
        try {
            result = onExecute();
        } catch (Exception ex) {
            e = ex;
            ex.printStackTrace();
        }
        return new Pair<Result, Exception>(result, e);
    }

    @Override
    protected final void onPostExecute(Pair<Result, Exception> pair) {
        try {
            if (pair.second != null) {
                // The hook runs before the listener, so the dialog is already dismissed when the
                // listener is told.
                onPostExecuteFailure(pair.second);
                if (pair.second instanceof RetrofitError) {
                    RetrofitError retrofitError = (RetrofitError) pair.second;
                    // An HTTP response means the body is read as the API Response and its status
                    // and errors are passed on; a body that is empty or not that JSON gives the
                    // HTTP status and null errors. Without a response, status 0 and null errors
                    // are reported.
                    if (retrofitError.getResponse() != null) {
                        if (null != resultListener) {
                            Response response = null;
                            try {
                                response = (Response) retrofitError.getBodyAs(Response.class);
                            } catch (RuntimeException notApiJson) {
                                // left null: reported as a body that could not be read
                            }
                            if (response != null)
                                resultListener.onAsyncTaskFailure(retrofitError, response.status, response.errors);
                            else
                                resultListener.onAsyncTaskFailure(retrofitError, retrofitError.getResponse().getStatus(), null);
                        }
                    } else {
                        if (null != resultListener)
                            resultListener.onAsyncTaskFailure(retrofitError, 0, null);
                    }
                } else {
                    // Any other exception reaches the listener with status 0 and no error list; it
                    // was already printed once in doInBackground.
                    pair.second.printStackTrace();
                    if (null != resultListener)
                        resultListener.onAsyncTaskFailure(pair.second, 0, null);
                }

            } else {
                // A null result also takes this success path.
                onPostExecuteSuccess(pair.first);
                if (null != resultListener)
                    resultListener.onAsyncTaskSuccess(pair.first);
            }
        } catch (Throwable e) {
            // errors in result handling must not crash the UI thread
            Log.w("Error", e.toString());
        }
    }

    private void initLoading(Context ctx, boolean showLoadingDialog) {
        // A ProgressDialog needs an Activity window, so any other context gets no dialog.
        if (showLoadingDialog && ctx instanceof Activity) {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(ctx.getString(R.string.loading_please_wait));
            progressDialog.setCancelable(false);
        } else {
            progressDialog = null;
        }
    }

    public void showLoading() {
        if (progressDialog != null && ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            // Skipped while the activity is finishing, so a window being torn down is not touched.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }
    }

    public void dismissLoading() {
        if (progressDialog != null && ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }
}
