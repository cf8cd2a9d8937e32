/*
 * Fetches a single guide by gid from the server and returns it to the listener as received.
 */
package me.guide4.app.task.guide;

import android.content.Context;

import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

public class GetGuideTask extends AbstractAsyncTask<Guide> {
	
	private int gid;

    public GetGuideTask(Context ctx, int gid, AsyncTaskResultListener<Guide> trl) {
        super(ctx, false, trl);
        this.gid = gid;
    }

    @Override
    protected Guide onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
		Response<Guide> r = service.getGuide(gid);
		// Unlike the list tasks, this writes nothing to the local database, so the cached guide
		// row is left unchanged.
		return r.data;
    }
}
