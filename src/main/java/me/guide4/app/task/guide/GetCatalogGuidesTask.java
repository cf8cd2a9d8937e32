/*
 * Loads one page of catalog guides from the server and caches them in two layers. The request is
 * chosen by a text search, a related-to-guide query, or a named sorting with optional language and
 * country filters. Each guide is inserted or refreshed in the guide table with its POIs, then
 * linked to a CatalogItem that is flagged for its list and stored at an absolute position, so
 * pages occupy consecutive slots of fifteen. Outside search, stale slots past a short or empty
 * page are deleted, and the listener receives the local query for the chosen list and page.
 */
package me.guide4.app.task.guide;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.request.SearchRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.CatalogManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PoiManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class GetCatalogGuidesTask extends AbstractAsyncTask<AbstractSelect<CatalogItem>> {
	
	@InjectDependency
	private CatalogManager catalogManager;
	@InjectDependency
	private GuideManager guideManager;
	@InjectDependency
	private PoiManager poiManager;
	
	/**
	 * When set, this takes priority over sorting in onExecute's choice of request.
	 */
	private SearchRequest searchRequest;
	/**
	 * List name used both to choose the request and to pick which catalog list is written and
	 * read.
	 */
	private String sorting; 
	private int page;
	private int gid;
	private List<String> lang;
	private String countryCode;

	/**
	 * Sets only the page. The other constructors chain here, so injection runs before their own
	 * fields are set.
	 */
	public GetCatalogGuidesTask(Context ctx, AsyncTaskResultListener<AbstractSelect<CatalogItem>> trl, int page) {
        super(ctx, false, trl);
        Injector.inject(ctx, this);
        
        this.page = page;
	}
	
	public GetCatalogGuidesTask(Context ctx, AsyncTaskResultListener<AbstractSelect<CatalogItem>> trl, 
			String filter, int page) {
		this(ctx, trl, page);
		
		// A null filter searches without text.
		searchRequest = new SearchRequest();
		if (filter != null) {
			// The text is wrapped in asterisks, so rome becomes *rome*.
			searchRequest.filter = "*" + filter + "*";
		}
		// Search results are stored and read back as the found list.
		sorting = "found";
	}
	
    public GetCatalogGuidesTask(Context ctx, AsyncTaskResultListener<AbstractSelect<CatalogItem>> trl, 
    		String sorting, List<String> langs, String countryCode, int page) {
    	this(ctx, trl, page);
    	
        this.sorting = sorting;
        // Languages are later joined with commas, so [en, de] is sent as en,de. An empty list
        // sends the plain sorting request.
        this.lang = langs;
        this.countryCode = countryCode;
    }
    
    public GetCatalogGuidesTask(Context ctx, AsyncTaskResultListener<AbstractSelect<CatalogItem>> trl,
                                String sorting, int gid, int page) {
        this(ctx, trl, page);

        this.sorting = sorting;
        // The guide whose related guides are requested.
        this.gid = gid;
    }

    @Override
	protected AbstractSelect<CatalogItem> onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
    	Response<List<Guide>> r;
    	
		if (searchRequest != null) {
			r = service.getGuidesBySortingAndFilter(searchRequest, page, 15);
			
        } else if (sorting.equals("related")) {
            r = service.getGuideRelated(page, gid, 15);
		} else {
			if (lang.isEmpty()) {
				r = service.getGuidesBySorting(sorting, page, 15);
			} else {
				r = service.getGuidesBySorting(sorting, page, 15, TextUtils.join(",", lang), countryCode);
			}
		}
		
		List<Guide> list = r.data;
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				final Guide g = list.get(i);
				
				// Check if Guide already exists in DB
				Guide existingGuide = guideManager.selectGuideByGid(g.gid);
				if (existingGuide == null) {
					// NEW - create new DB entry for Guide
					guideManager.create(g);
					poiManager.createOrUpdateListPois(g.gid, g.pois);
					
				} else {
					// EXISTING - check for updates (timestamp, ratings, etc) and update
					g.id = existingGuide.id;
					// The same refresh rule as the other guide tasks: the guide and its POIs are
					// rewritten only when the server copy is newer, its comment count changed or
					// its author name changed.
					if (g.updated.after(existingGuide.updated)
							|| (g.ratingComments != existingGuide.ratingComments)
							|| !g.authorStr.equals(existingGuide.authorStr)) {
						guideManager.update(g);
						poiManager.createOrUpdateListPois(g.gid, g.pois);
					}
				}
				
				// Check if CatalogItem already exists in DB
				CatalogItem catalogItem = null;
				if (sorting.equals("featured")) {
					// Slots are absolute across pages: on page 3, item 4 maps to (3 - 1) * 15 + 4
					// = 34. An existing slot keeps its row but is repointed when it now holds a
					// different guide.
					catalogItem = catalogManager.getFeaturedGuide((page - 1) * 15 + i);
					if (catalogItem == null) {
						catalogItem = new CatalogItem();
						catalogItem.isFeatured = true;
						catalogItem.guide = g;
					} else if (catalogItem.guide.gid != g.gid) {
						catalogItem.guide = g;
					}
					
				} else if (sorting.equals("top")) {
					catalogItem = catalogManager.getTopGuide((page - 1) * 15 + i);
					if (catalogItem == null) {
						catalogItem = new CatalogItem();
						catalogItem.isTop = true;
						catalogItem.guide = g;
					} else if (catalogItem.guide.gid != g.gid) {
						catalogItem.guide = g;
					}
					
				} else if (sorting.equals("recent")) {
					catalogItem = catalogManager.getRecentGuide((page - 1) * 15 + i);
					if (catalogItem == null) {
						catalogItem = new CatalogItem();
						catalogItem.isRecent = true;
						catalogItem.guide = g;
					} else if (catalogItem.guide.gid != g.gid) {
						catalogItem.guide = g;
					}

                } else if (sorting.equals("related")) {
                    catalogItem = catalogManager.getRelatedGuide((page - 1) * 15 + i);
                    if (catalogItem == null) {
                        catalogItem = new CatalogItem();
                        catalogItem.isRelated = true;
                        catalogItem.guide = g;
                    } else if (catalogItem.guide.gid != g.gid) {
                        catalogItem.guide = g;
                    }
					
				} else if (sorting.equals("found")) {
					catalogItem = catalogManager.getFoundGuide((page - 1) * 15 + i);
					if (catalogItem == null) {
						catalogItem = new CatalogItem();
						catalogItem.isFound = true;
						catalogItem.guide = g;
					} else if (catalogItem.guide.gid != g.gid) {
						catalogItem.guide = g;
					}
				}
				
				// Create or update CatalogItem
				if (catalogItem != null) {
					// Position is set here because a newly made item has none yet.
					catalogItem.position = (page - 1) * 15 + i;
					catalogManager.createOrUpdate(catalogItem);
				}
			}
			
			// Delete old CatalogItems
			int fromSize = (page - 1) * 15 + list.size();
			// A page shorter than fifteen marks the end of the list, so slots from fromSize onward
			// are stale. For example, page 2 with 7 items gives fromSize 15 + 7 = 22. A full page
			// deletes nothing, and search results are never trimmed.
			if (searchRequest == null && (list.size() % 15 != 0)) {
				if (sorting.equals("featured")) {
					catalogManager.deleteFeaturedGuides(fromSize);
				} else if (sorting.equals("top")) {
					catalogManager.deleteTopGuides(fromSize);
				} else if (sorting.equals("recent")) {
					catalogManager.deleteRecentGuides(fromSize);
                } else if (sorting.equals("related")) {
                    catalogManager.deleteRelatedGuides(fromSize);
                }
			}
		} else if ((searchRequest == null) && page > 0) {
			int fromSize = (page - 1) * 15;
			if (sorting.equals("featured")) {
				catalogManager.deleteFeaturedGuides(fromSize);
			} else if (sorting.equals("top")) {
				catalogManager.deleteTopGuides(fromSize);
			} else if (sorting.equals("recent")) {
				catalogManager.deleteRecentGuides(fromSize);
            } else if (sorting.equals("related")) {
                catalogManager.deleteRelatedGuides(fromSize);
            }
		}

		// Any sorting other than the four named lists falls back to the related query.
		if (sorting.equals("found")) {
			return catalogManager.selectFoundGuides(page);
		} else if (sorting.equals("featured")) {
			return catalogManager.selectFeaturedGuides(page);
		} else if (sorting.equals("top")) {
			return catalogManager.selectTopGuides(page);
		} else if (sorting.equals("recent")) {
			return catalogManager.selectRecentGuides(page);
        } else {
            return catalogManager.selectRelatedGuides(page);
        }
    }
}
