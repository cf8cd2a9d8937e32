/*
 * Sends an account update for the given id without a loading dialog and returns the updated
 * account from the response's data.
 */
package me.guide4.app.task.account;

import android.content.Context;

import me.guide4.app.model.UserAccount;
import me.guide4.app.model.request.AccountRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

public class UpdateUserAccountTask extends AbstractAsyncTask<UserAccount>{

    private AccountRequest request;
    /**
     * Sent to the API as the id of the account to update; it is used as given.
     */
    private int accountId;

    public UpdateUserAccountTask(Context ctx, AccountRequest request, int accountId, AsyncTaskResultListener<UserAccount> resultListener) {
        super(ctx, false, resultListener);
        this.request = request;
        this.accountId = accountId;
    }

    @Override
    protected UserAccount onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        // HTTP errors reach the listener through the base class, with the server's status and
        // error list when the body parses.
        Response<UserAccount> response = service.updateAccount(request, accountId);
        return response.data;
    }

}
