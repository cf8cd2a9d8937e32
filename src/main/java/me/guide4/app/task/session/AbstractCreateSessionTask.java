/*
 * Base for tasks that open a session, giving subclasses syncPurchasedGuides to copy the server's
 * list of purchased guides into local storage. For each guide it inserts the guide row and its
 * points of interest, or refreshes them when the server copy is newer. It then creates or updates
 * the matching purchased-guide record and flags an available update when the server copy changed.
 */
package me.guide4.app.task.session;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;

public abstract class AbstractCreateSessionTask<Session> extends AbstractAsyncTask<Session> {

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private GuideManager guideManager;

    @InjectDependency
    private PoiManager poiManager;

    @InjectDependency
    protected PrefsManager prefsManager;

    public AbstractCreateSessionTask(Context ctx, boolean showLoadingDialog, AsyncTaskResultListener<Session> resultListener) {
        super(ctx, showLoadingDialog, resultListener);
    }

    protected void syncPurchasedGuides(ApiService service) {
        Response<List<Guide>> response = service.getGuidesPurchased();
        List<Guide> guides = response.data;

        if (guides.size() > 0) {
            for (int i = 0; i < guides.size(); i++) {
                Guide guide = guides.get(i);
                Guide existingGuide = guideManager.selectGuideByGid(guide.gid);

                boolean hasUpdate = false;

                if (existingGuide == null) {
                    guideManager.create(guide);
                    poiManager.createOrUpdateListPois(guide.gid, guide.pois);
                } else {
                    // Copying the local row id lets update() rewrite the existing row, and lets
                    // the purchased-guide check below compare ids.
                    guide.id = existingGuide.id;
                    // A guide counts as changed only when the server date is strictly later; equal
                    // timestamps leave the guide and its points untouched. A newly inserted guide
                    // keeps hasUpdate false.
                    hasUpdate = guide.updated.after(existingGuide.updated);
                    if (guide.updated.after(existingGuide.updated)) {
                        guideManager.update(guide);
                        poiManager.createOrUpdateListPois(guide.gid, guide.pois);
                    }
                }

                PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(guide.gid);

                // A new record starts as not downloaded, with no update flagged.
                if (purchasedGuide == null) {
                    PurchasedGuide newPurchasedGuide = new PurchasedGuide();
                    newPurchasedGuide.gid = guide.gid;
                    newPurchasedGuide.downloadedOn = null;
                    newPurchasedGuide.downloadProgress = 0;
                    newPurchasedGuide.isDownloadSample = false;
                    newPurchasedGuide.isUpdateAvailable = false;
                    newPurchasedGuide.guide = guide;

                    purchasedGuideManager.create(newPurchasedGuide);
                } else {
                    // The record is rewritten only when it links to a different guide row or the
                    // server copy is newer. Because isUpdateAvailable is set to hasUpdate, a
                    // rewrite caused only by a differing id clears the flag.
                    if (purchasedGuide.guide.id != guide.id || hasUpdate) {
                        purchasedGuide.isUpdateAvailable = hasUpdate;
                        purchasedGuide.guide           = guide;
                        purchasedGuideManager.update(purchasedGuide);
                    }
                }
            }
        }


    }
}
