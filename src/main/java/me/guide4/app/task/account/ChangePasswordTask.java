/*
 * Sends a password change for the account in the stored session and returns the server's data
 * string. No loading dialog is shown. PrefsManager is created here rather than injected.
 */
package me.guide4.app.task.account;

import android.content.Context;

import me.guide4.app.model.Session;
import me.guide4.app.model.request.PasswordRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

public class ChangePasswordTask extends AbstractAsyncTask<String> {

    private PasswordRequest request;
    private PrefsManager prefsManager;

    public ChangePasswordTask(Context ctx, PasswordRequest request, AsyncTaskResultListener<String> resultListener) {
        super(ctx, false, resultListener);
        this.request = request;
        prefsManager = new PrefsManager(ctx);
    }

    @Override
    protected String onExecute() throws Exception {
        Session session = prefsManager.getSession();
        ApiService service = ApiServiceHelper.getService(getContext());
        // Needs a stored session with an account: a null session throws here, and the listener
        // then gets a non-Retrofit failure with status 0.
        Response<String> response = service.updatePassword(request, session.account.uid);
        return response.data;
    }

}
