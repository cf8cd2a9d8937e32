/*
 * Shows catalog search results for a query passed through getInstance and injected from "query".
 * It reuses the base menu, expands the search field filled with the query, and hides near me and
 * the language filter. Submitting a new query here reloads page 1 in place instead of opening
 * another search screen. Each page-1 request first deletes stored results, so earlier searches do
 * not mix in.
 */
package me.guide4.app.ui.fragment.guide.catalog;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class SearchFragment extends BaseCatalogGuidesFragment {

	@InjectBundleExtra(key = "query")
	private String query;

	public static SearchFragment getInstance(String query) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("query", query);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Expands the field and fills it without submitting, since the second argument is false.
		MenuItemCompat.expandActionView(searchItem);
		searchView.setQuery(query, false);
		MenuItem nearMeItem = menu.findItem(R.id.action_near_me);
		nearMeItem.setVisible(false);
		MenuItem languageItem = menu.findItem(R.id.action_language);
		languageItem.setVisible(false);
	}

	@Override
	public int getTopPadding() {
		return MiscUtils.getActionBarHeight(activity);
	}

	@Override
	public GuidesAdapter<CatalogItem> getAdapter() {
		return new GuidesAdapter<CatalogItem>(CatalogItem.class, activity, false);
	}

	@Override
	public AbstractSelect<CatalogItem> getDbData(int page) {
		return catalogManager.selectFoundGuides(page);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<CatalogItem>> getTask(AsyncTaskResultListener<AbstractSelect<CatalogItem>> listener,
			int page) {
		// A page-1 load starts a new search: old found guides are deleted and the adapter
		// requeried so stale rows vanish. Later pages add to what is stored.
		if (page == 1) {
			catalogManager.deleteFoundGuides();
			if (adapter != null) {
				adapter.requeryData();
			}
		}
		return new GetCatalogGuidesTask(activity, listener, query, page);
	}

	@Override
	public String getSorting() {
		return "found";
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stores the new query so the page-1 task built by getTask searches for it.
		this.query = query;
		remoteLoadData(1);
		analyticManager.guidesSearch(query);
		return true;
	}

}
