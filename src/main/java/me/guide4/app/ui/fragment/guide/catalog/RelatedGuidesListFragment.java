/*
 * Shows the catalog guides related to one guide, whose gid getInstance stores under "gid" for
 * injection. Remote pages come from GetCatalogGuidesTask with the "related" key and that gid.
 * Local pages come from the stored related-guides selection, which is emptied at start-up.
 */
package me.guide4.app.ui.fragment.guide.catalog;

import android.os.Bundle;

import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.persist.sql.CatalogManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.ui.fragment.guide.AbstractGuidesListFragment;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class RelatedGuidesListFragment extends AbstractGuidesListFragment<CatalogItem> {

	@InjectDependency
	protected CatalogManager catalogManager;
	@InjectBundleExtra(key = "gid")
	private int gid;

	public static RelatedGuidesListFragment getInstance(int gid) {
		RelatedGuidesListFragment fragment = new RelatedGuidesListFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before the superclass setup, so any read of getDbData during that setup finds no
		// related guides left from another guide.
		catalogManager.clearRelatedGuides();
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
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
		return catalogManager.selectRelatedGuides(page);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<CatalogItem>> getTask(AsyncTaskResultListener<AbstractSelect<CatalogItem>> listener,
			int page) {
		// Uses the fixed "related" key plus the gid instead of a sort order and language filter.
		return new GetCatalogGuidesTask(activity, listener, "related", gid, page);
	}

}
