/*
 * List of the signed-in user's draft guides, built on the shared guide list base with a
 * GuidesAdapter over Guide rows. Both the local database query and the network task need a live
 * session. With no session, or an expired one, each of them returns null instead of a query or
 * task.
 */
package me.guide4.app.ui.fragment.guide;

import android.os.Bundle;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.GetDraftGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.adapter.GuidesAdapter;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.util.ResourceUtils;

public class DraftGuideListFragment extends AbstractGuidesListFragment<Guide> {

	@InjectDependency
	private PrefsManager prefsManager;

	@InjectDependency
	private GuideManager guideManager;

	// lifecycle

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The empty view sits below a top padding converted from dp to pixels and shows the
		// drafts-empty text with the empty-list image.
		int topPadding = ResourceUtils.dpToPx(activity, getTopPadding());
		String text = getString(R.string.drafts_empty);
		listView.setEmptyView(topPadding, text, R.drawable.empty_list);
	}

	@Override
	public GuidesAdapter<Guide> getAdapter() {
		return new GuidesAdapter<Guide>(Guide.class, activity, false);
	}

	// implementation 

	@Override
	public Select<Guide> getDbData(int page) {
		Session session = prefsManager.getSession();
		if (session == null || session.isExpires()) {
			return null;
		}
		// The query is limited to the session account's uid and the requested page, and getTask
		// builds its network task from the same uid and page.
		return guideManager.selectDraftGuides(session.account.uid, page);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<Guide>> getTask(
			AsyncTaskResultListener<AbstractSelect<Guide>> listener, int page) {
		Session session = prefsManager.getSession();
		if (session == null || session.isExpires()) {
			return null;
		}
		return new GetDraftGuidesTask(activity, session.account.uid, page,
				listener);
	}

}
