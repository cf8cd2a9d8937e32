/*
 * Fetches one page of draft guides, fifteen per page, and merges them with their POIs into the
 * local guide table. The request carries no user id. uid is used only for the local query, whose
 * result for that user and page goes to the listener even when the server returns nothing.
 */
package me.guide4.app.task.guide;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.persist.sql.stmt.Select;

public class GetDraftGuidesTask extends AbstractAsyncTask<AbstractSelect<Guide>> {
	
	@InjectDependency
	private GuideManager guideManager;
	@InjectDependency
	private PoiManager poiManager;
	
	private int uid;
	private int page; 

    public GetDraftGuidesTask(Context ctx, int uid, int page, 
    		AsyncTaskResultListener<AbstractSelect<Guide>> trl) {
        super(ctx, false, trl);
        // Injection fills guideManager and poiManager before onExecute uses them.
        Injector.inject(ctx, this);
        
        this.uid = uid;
        this.page = page;
    }

    @Override
    protected Select<Guide> onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
    	
    	Response<List<Guide>> r = service.getDrafts(page, 15);
    	List<Guide> list = r.data;
    	
    	if (list.size() > 0) {
    		for (int i = 0; i < list.size(); i++) {
    			Guide g = list.get(i);
    			
    			// Check if Guide already exists in DB
				Guide existingGuide = guideManager.selectGuideByGid(g.gid);
				if (existingGuide == null) {
					// NEW - create new DB entry for Guide
					guideManager.create(g);
					// The POIs of a new guide are stored under its gid.
					poiManager.createOrUpdateListPois(g.gid, g.pois);
					
				} else {
					// EXISTING - check for updates (timestamp, ratings, etc) and update
					g.id = existingGuide.id;
					// Existing rows are rewritten, with their POIs, only when the server copy is
					// newer, has a different comment count or has a different author name.
					if (g.updated.after(existingGuide.updated)
							|| (g.ratingComments != existingGuide.ratingComments)
							|| !g.authorStr.equals(existingGuide.authorStr)) {
						guideManager.update(g);
						poiManager.createOrUpdateListPois(g.gid, g.pois);
					}
				}
    		}
    	}
    	
    	return guideManager.selectDraftGuides(uid, page);
    }
}
