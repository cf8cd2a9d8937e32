/*
 * Downloads the full list of purchased guides in one request and refreshes each one in the guide
 * table with its POIs. For each guide it also keeps a matching PurchasedGuide record that links to
 * the guide and flags when a newer version exists. The listener receives the sorted local purchase
 * list, and the page field plays no part in either the request or the query.
 */
package me.guide4.app.task.guide;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class GetPurchasedGuidesTask extends AbstractAsyncTask<AbstractSelect<PurchasedGuide>> {
	
	@InjectDependency
	private GuideManager guideManager;
	@InjectDependency
	private PoiManager poiManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	
	private int page;

    public GetPurchasedGuidesTask(Context ctx, int page, 
    		AsyncTaskResultListener<AbstractSelect<PurchasedGuide>> trl) {
        super(ctx, false, trl);
        Injector.inject(ctx, this);
        
        this.page = page;
    }

    @Override
    protected AbstractSelect<PurchasedGuide> onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
		
		Response<List<Guide>> r = service.getGuidesPurchased();
		List<Guide> list = r.data;
		
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Guide g = list.get(i);

				// Check if Guide already exists in DB
				boolean updated = false;
				Guide existingGuide = guideManager.selectGuideByGid(g.gid);
				if (existingGuide == null) {
					// NEW - create new DB entry for Guide
					guideManager.create(g);
					poiManager.createOrUpdateListPois(g.gid, g.pois);
					
				} else {
					// EXISTING - check for updates (timestamp, ratings, etc) and update
					g.id = existingGuide.id;
					// Only a newer server timestamp counts as an update. A changed comment count
					// or author name refreshes the guide row but leaves this false.
					updated = g.updated.after(existingGuide.updated);
					if (g.updated.after(existingGuide.updated)
							|| (g.ratingComments != existingGuide.ratingComments)
							|| !g.authorStr.equals(existingGuide.authorStr)) {
						guideManager.update(g);
						poiManager.createOrUpdateListPois(g.gid, g.pois);
					} 
				}
				
				// Check if PurchasedGuide already exists in DB
				PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(g.gid);
				if (purchasedGuide == null) {
					// NEW - create new DB entry for PurchasedGuide
					purchasedGuide = new PurchasedGuide();
					// A purchase seen for the first time starts as not downloaded, with zero
					// progress, not a sample and no pending update.
					purchasedGuide.gid = g.gid;
					purchasedGuide.downloadedOn = null;
					purchasedGuide.downloadProgress = 0;
					purchasedGuide.isDownloadSample = false;
					purchasedGuide.isUpdateAvailable = false;
					purchasedGuide.guide = g;
					purchasedGuideManager.create(purchasedGuide);
					
				} else {
					// EXISTING - update DB entry for PurchasedGuide
					if (purchasedGuide.guide.id != g.id || updated) {
						// The record is rewritten when it points at another guide row or when the
						// guide got newer. The flag then mirrors updated, so a repointed but
						// unchanged guide clears any earlier update flag.
						purchasedGuide.isUpdateAvailable = updated;
						purchasedGuide.guide = g;
						purchasedGuideManager.update(purchasedGuide);
					}
				}
			}
		}
		
		// The result comes from the local table as sorted by selectSortedPurchasedGuides, not from
		// the response list.
		return purchasedGuideManager.selectSortedPurchasedGuides();
    }
}
