/*
 * Opens a session from the given request in a task built to show a loading dialog. It stores the
 * returned session, syncs purchased guides, then posts the auth event.
 */
package me.guide4.app.task.session;

import android.content.Context;

import me.guide4.app.model.Session;
import me.guide4.app.model.request.SessionRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.bus.EventBus;

public class CreateSessionTask extends AbstractCreateSessionTask<Session> {

    private SessionRequest request;

    public CreateSessionTask(Context ctx, SessionRequest request, AsyncTaskResultListener<Session> resultListener) {
        super(ctx, true, resultListener);
        this.request = request;
    }


    @Override
    protected Session onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        Response<Session> response = service.createSession(request);
        // The session is stored before the sync, so if the sync throws, the session stays saved
        // while the auth event and the return are skipped.
        prefsManager.setSession(response.data);
        syncPurchasedGuides(service);
        EventBus.postEvent("event_user_auth");
        return response.data;
    }


}
