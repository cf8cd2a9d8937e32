/*
 * Signs in through a social provider. It builds a request from the provider token kept in
 * preferences and exchanges it for a session. It then stores that session, syncs purchased guides
 * and posts the auth event, in the same order as CreateSessionTask.
 */
package me.guide4.app.task.session;

import android.content.Context;

import me.guide4.app.model.Session;
import me.guide4.app.model.request.SocialRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.bus.EventBus;

public class CreateSessionViaSocialTask extends AbstractCreateSessionTask<Session> {

    private int socialId;

    public CreateSessionViaSocialTask(Context ctx, AsyncTaskResultListener<Session> resultListener, int socialId) {
        super(ctx, true, resultListener);
        this.socialId = socialId;
    }


    @Override
    protected Session onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        SocialRequest sr = new SocialRequest();
        // socialId 1 is Facebook, anything else is Google
        sr.provider = socialId == 1? "facebook": "google";
        // The token is read from preferences rather than passed in, so it has to be saved there
        // before the task runs.
        sr.code = socialId == 1? prefsManager.getFbToken(): prefsManager.getGPToken();
        // Both providers go through this one endpoint; only the provider field tells them apart.
        Response<Session> response = service.createSessionViaFB(sr);
        prefsManager.setSession(response.data);
        syncPurchasedGuides(service);
        EventBus.postEvent("event_user_auth");
        return response.data;
    }


}
