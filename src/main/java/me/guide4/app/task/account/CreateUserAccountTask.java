/*
 * Creates an account from the given request while a modal loading dialog is shown, and returns the
 * new account from the response's data field.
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

public class CreateUserAccountTask extends AbstractAsyncTask<UserAccount>{

	private AccountRequest request;

	public CreateUserAccountTask(Context ctx, AccountRequest request, AsyncTaskResultListener<UserAccount> resultListener) {
		super(ctx, true, resultListener);
		this.request = request;
	}

	@Override
	protected UserAccount onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
		// An HTTP error here reaches the listener through the base class, with the parsed status
		// and error list.
		Response<UserAccount> response = service.createAccount(request);
		return response.data;
	}

}
