/*
 * Lists a guide's comments in pages of ten, built on the endless list base class, which calls back
 * for the adapter, for each page's database query and for each page's fetch task. A header shows
 * the guide's title, locations and author, and its avatar view is hidden while the adapter is
 * empty. The add-comment menu action and comment-detail taps are forwarded to the host activity
 * through Listener.
 */
package me.guide4.app.ui.fragment.comment;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.CommentManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.comment.GetCommentsTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.adapter.CommentsAdapter;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.util.ui.ViewUtils;

public class CommentListFragment extends AbstractEndlessListFragment<Comment>
		implements CommentsAdapter.Listener {
	
	/**
	 * Returned from getItemsPerPage as the page size for the base class.
	 */
	private static final int COMMENTS_PER_PAGE = 10;
	
	public interface Listener extends AbstractEndlessListFragment.Listener {
		void doAddComment();
		
		void doShowCommentDetails(String text);
	}
	
	@InjectBundleExtra(key = "gid")
	private int gid;

	@InjectDependency
	private PrefsManager prefsManager;
	@InjectDependency
	private GuideManager guideManager;
	@InjectDependency
	private CommentManager commentManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	
	@InjectSystemService private LayoutInflater layoutInflater;
	
	@InjectParentActivity
	private Listener listener;
	
	@InjectView(id = R.id.title)
	private TypefaceTextView titleView;
	@InjectView(id = R.id.location)
	private TypefaceTextView locationView;
	
	@InjectView(id = R.id.comment_author)
	private TypefaceTextView authorView;
	
	private View headerView;
	
	public static CommentListFragment getInstance(int gid) {
		CommentListFragment fragment = new CommentListFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(Bundle state, LayoutInflater inflater,
			ViewGroup root) {
		return inflater.inflate(R.layout.fragment_comment_list, null);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		
		// headerView holds the avatar view inside the header, not the whole header. It is hidden
		// while no comments are loaded.
		ViewUtils.setGone(adapter.getCount() == 0, headerView);
		populateView();

		// Forces onPrepareOptionsMenu to run again now that injection is done, so the add item
		// reflects the session and purchase state.
		ActivityCompat.invalidateOptionsMenu(activity);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu can be prepared before dependencies are injected, and the managers below would
		// then be null.
		if (!isInjected()) {
			return;
		}

		Session session = prefsManager.getSession();
		PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);

		// Add is offered only to a signed-in user whose session has not expired and who has this
		// guide as a full purchase, not a downloaded sample.
		if (session != null && !session.isExpires() && purchasedGuide != null && !purchasedGuide.isDownloadSample) {
			MenuItem itemAdd = menu.findItem(R.id.action_add);
			if (itemAdd != null) {
				itemAdd.setVisible(true);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_comment_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		final int id = item.getItemId();

		switch (id) {
			case R.id.action_add:
				listener.doAddComment();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void populateView() {
		// Expects the guide to exist in the local database, because the result is dereferenced
		// without a check.
		Guide guide = guideManager.selectGuideByGid(gid);
		
		titleView.setText(guide.name);
		
		locationView.setText(guide.locationsStr);
		
		authorView.setText(guide.authorStr);
	}
	
	@Override
	public int getTopPadding() {
		return 0;
	}

	@Override
	public EntityCursorAdapter<Comment> getAdapter() {
		CommentsAdapter adapter = new CommentsAdapter(activity);
		adapter.setListener(this);
		return adapter;
	}

	@Override
	public AbstractSelect<Comment> getDbData(int page) {
		return commentManager.selectCommentsForGid(gid, page);
	}
	
	@Override
	public AbstractAsyncTask<AbstractSelect<Comment>> getTask(AsyncTaskResultListener<AbstractSelect<Comment>> listener, int page) {
		return new GetCommentsTask(activity, gid, page, listener);
	}

	@Override
	public View getAdditionalHeader() {
		View headerView = layoutInflater.inflate(R.layout.view_comment_header, listView, false);

		this.headerView = headerView.findViewById(R.id.comment_avatar);

		return headerView;
	}

	@Override
	public void doShowCommentDetail(String text) {
		listener.doShowCommentDetails(text);
	}
	
	@Override
	public void onTaskSuccess() {
		ViewUtils.setGone(adapter.getCount() == 0, headerView);
	}
	
	@Override
	public int getItemsPerPage() {
		return COMMENTS_PER_PAGE;
	}
}
