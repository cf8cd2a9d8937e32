/*
 * Lists the user's purchased guides from the local database and lets the user open them, remove
 * them by swiping, or start a catalog search from the action bar. getInstance stores a guide id
 * under "scroll_to_gid", and it is injected into gidToFocus. Once the activity exists, the list
 * scrolls to that guide and opens it unless it is a downloaded sample. Removal runs a
 * DeleteGuideTask kept in deleteGuideTask, and while it runs further clicks and removals are
 * ignored. On success the list is rebuilt from getDbData.
 */
package me.guide4.app.ui.fragment.guide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.DeleteGuideTask;
import me.guide4.app.task.guide.GetPurchasedGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.activity.catalog.SearchActivity;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.util.BitmapUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.util.ResourceUtils;

public class PurchasedGuideListFragment extends AbstractGuidesListFragment<PurchasedGuide> implements
		SearchView.OnQueryTextListener {

	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	/**
	 * Guide id to focus after start-up. Only values above 0 trigger the scroll-and-open in
	 * onActivityCreated.
	 */
	@InjectBundleExtra(key = "scroll_to_gid")
	private int gidToFocus;
	@InjectDependency
	private PrefsManager prefsManager;

	private MenuItem searchItem;
	private SearchView searchView;
	/**
	 * Latest delete task, or null before the first removal. Its RUNNING status is what
	 * onListItemClick and onItemRemove check.
	 */
	private DeleteGuideTask deleteGuideTask;

	public static PurchasedGuideListFragment getInstance(int gidToFocus) {
		PurchasedGuideListFragment f = new PurchasedGuideListFragment();
		Bundle args = new Bundle();
		args.putInt("scroll_to_gid", gidToFocus);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The top padding is in dp and is converted to pixels so the empty view sits below the
		// same offset the list uses.
		int offsetTop = ResourceUtils.dpToPx(activity, getTopPadding());
		String message = getString(R.string.purchased_empty);
		listView.setEmptyView(offsetTop, message, R.drawable.empty_list);
		// Linear scan of the adapter that stops at the first matching gid. For example, with
		// gidToFocus 42 found at index 3, the list scrolls to 3 and calls doShowGuide(42) if that
		// guide is not a sample.
		if (gidToFocus > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				PurchasedGuide guide = adapter.read(i);
				if (gidToFocus == guide.gid) {
					listView.smoothScrollToPosition(i);
					if (!guide.isDownloadSample) {
						doShowGuide(gidToFocus);
					}
					return;
				}
			}
		}
	}

	@Override
	public GuidesAdapter<PurchasedGuide> getAdapter() {
		// The third argument is true here, whereas the catalog fragments pass false.
		return new GuidesAdapter<PurchasedGuide>(PurchasedGuide.class, activity, true);
	}

	@Override
	public Select<PurchasedGuide> getDbData(int page) {
		// The page number is ignored, so every call returns the full sorted selection of purchased
		// guides.
		return purchasedGuideManager.selectSortedPurchasedGuides();
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<PurchasedGuide>> getTask(AsyncTaskResultListener<AbstractSelect<PurchasedGuide>> listener, int page) {
		return new GetPurchasedGuidesTask(activity, page, listener);
	}

	@Override
	public void loadData() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_purchased, menu);
		searchItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Set search view close button image
		ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeBtn.setImageResource(R.drawable.ic_search_close);

		// Set search view text color
		SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchTextView.setTextColor(getResources().getColor(R.color.search_text));
		searchTextView.setHintTextColor(getResources().getColor(R.color.search_text));
		searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; only a submit acts.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Collapses the search field, then passes a bitmap snapshot of the current content view to
		// SearchActivity as its cover.
		MenuItemCompat.collapseActionView(searchItem);
		Bitmap cover = BitmapUtils.getBitmapFromView(getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
		Intent intent = SearchActivity.getIntent(getActivity(), query, cover);
		startActivity(intent);
		return true;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Taps are swallowed while a delete is running, so a guide being removed cannot be opened.
		if (deleteGuideTask == null || deleteGuideTask.getStatus() != AsyncTask.Status.RUNNING) {
			super.onListItemClick(listView, view, position, id);
		}
	}

	@Override
	public void onItemRemove(int position) {
		if (deleteGuideTask == null || deleteGuideTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The list position counts header views, but the adapter does not. With one header,
			// position 3 reads adapter item 2.
			PurchasedGuide item = adapter.read(position - listView.getHeaderViewsCount());

			AsyncTaskResultListener<Boolean> listener = new AsyncTaskResultListener<Boolean>() {

				@Override
				public void onAsyncTaskSuccess(Boolean result) {
					// Skips the refresh if the adapter is gone. Otherwise it builds a fresh
					// adapter from the database query instead of patching the old one, so the
					// deleted row disappears.
					if (adapter != null) {
						adapter = getAdapter();
						adapter.setContent(getDbData(page));
						listView.setAdapter(adapter);
						listView.showLoadedItems();
					}
				}

				@Override
				public void onAsyncTaskFailure(Exception e, int status, List<RequestError> errors) {
				}
			};
			// The delete is keyed by the gid of the item's guide, not by the list position.
			deleteGuideTask = new DeleteGuideTask(getActivity(), item.getGuide().gid, listener);
			deleteGuideTask.execute();
			// Closes any swiped-open rows so none stay open after the removal starts.
			listView.closeOpenedItems();
		}
	}

	@Override
	public void onStopSelected(int gid) {
		super.onStopSelected(gid);
		// Only a logged-out user has the local purchase row deleted right away, with the adapter
		// requeried and redrawn; with a session nothing more happens here.
		Session session = prefsManager.getSession();
		if (session == null) {
			// user is not logged in
			purchasedGuideManager.deletePurchasedGuide(gid);
			if (adapter != null) {
				adapter.requeryData();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String getListName() {
		return "Purchased";
	}
}
