/*
 * Fetches from the server the set of languages used by guides and hands it straight to the
 * listener, with no local caching.
 */
package me.guide4.app.task.constants;

import android.content.Context;

import me.guide4.app.model.UsedLanguages;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

public class GetLanguagesTask extends AbstractAsyncTask<UsedLanguages> {

    public GetLanguagesTask(Context ctx, AsyncTaskResultListener<UsedLanguages> trl) {
        super(ctx, false, trl);
    }

    @Override
    protected UsedLanguages onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
		Response<UsedLanguages> r = service.getUsedLanguages();
		// The response payload is returned unchanged, so a missing data field reaches the listener
		// as null.
		return r.data;
    }
}
