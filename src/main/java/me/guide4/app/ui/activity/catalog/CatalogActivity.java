/*
 * Runs the main catalog screen, a TabIndicator with three tabs (0 catalog, 1 purchased guides, 2
 * the user's drafts) whose selection swaps the matching list fragment into R.id.container.
 * onTabPressed answers true when it handles a press on a login-only tab by showing the login
 * placeholder. sessionReceiver applies the same login rules after an auth event on the bus by
 * moving back to tab 0. onCreate also registers update checks, refreshes purchased guides and the
 * language list in the background, and starts listening on the bus. onNewIntent applies tab and
 * scroll extras from a later intent.
 */
package me.guide4.app.ui.activity.catalog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.Session;
import me.guide4.app.model.UsedLanguages;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.constants.GetLanguagesTask;
import me.guide4.app.task.guide.GetPurchasedGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.activity.AbstractMenuActivity;
import me.guide4.app.ui.activity.user.LoginPlaceholderActivity;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.fragment.guide.AbstractGuidesListFragment;
import me.guide4.app.ui.fragment.guide.DraftGuideListFragment;
import me.guide4.app.ui.fragment.guide.PurchasedGuideListFragment;
import me.guide4.app.ui.fragment.guide.catalog.FeaturedGuidesListFragment;
import me.guide4.app.ui.widget.TabIndicator;
import me.guide4.app.util.BitmapUtils;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class CatalogActivity extends AbstractMenuActivity implements
		AbstractEndlessListFragment.Listener, TabIndicator.OnTabChangedListener {

	@InjectDependency
	private PrefsManager prefsManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	@InjectDependency
	private AnalyticManager analyticManager;

	/**
	 * Defaults to 0, the catalog tab, when the extra is absent.
	 */
	@InjectBundleExtra(key = "selected_tab", optional = true)
	private int selectedTab = 0;
	/**
	 * Passed to the purchased list once in onTabChanged, then reset to 0.
	 */
	@InjectBundleExtra(key = "scroll_to_gid", optional = true)
	private int scrollToGid;

	@InjectView(id = R.id.tabs)
	private TabIndicator tabIndicator;

	/**
	 * After an auth event with no valid session, tab 1 stays only if guides are already downloaded
	 * locally, and tab 2 always falls back to tab 0. These are the same rules onTabPressed uses.
	 */
	private EventReceiver sessionReceiver = new EventReceiver() {

		@Override
		public void onEvent(String action, Object data) {
			if (TextUtils.equals(action, "event_user_auth")) {
				Session session = prefsManager.getSession();
				if (session == null || session.isExpires()) {
					int currentTab = tabIndicator.getCurrentItem();
					switch (currentTab) {
					case 1:
						if (!purchasedGuideManager.isHasDownloadedGuides()) {
							tabIndicator.setCurrentItem(0);
						}
						break;
					case 2:
						tabIndicator.setCurrentItem(0);
						break;
					}
				}
			}
		}
	};

	public static Intent getIntent(Context ctx, int selectedTab, int scrollToGid) {
		Intent intent = new Intent(ctx, CatalogActivity.class);
		intent.putExtra("selected_tab", selectedTab);
		intent.putExtra("scroll_to_gid", scrollToGid);
		return intent;
	}

	@Override
	public void onPreInject() {
		super.onPreInject();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_catalog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.actionbar_icon_menu);

		checkForUpdates();

		tabIndicator.setOnTabChangedListener(this);
		tabIndicator.addTab(0, getString(R.string.tab_catalog));
		tabIndicator.addTab(1, getString(R.string.tab_purchased));
		tabIndicator.addTab(2, getString(R.string.guide_list_drafts));
		tabIndicator.setCurrentItem(selectedTab);

		getPurchasedGuides();
		updateLanguagesList();

		// Registered here and unregistered in onDestroy, so the bus stops delivering to this
		// activity once it is destroyed.
		EventBus.registerReceiver(sessionReceiver);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Nothing changes unless the intent carries a tab. The scroll target is updated only for
		// tab 1, so other tabs keep any earlier value.
		if (intent.hasExtra("selected_tab")) {
			selectedTab = intent.getIntExtra("selected_tab", 0);
			if (selectedTab == 1 && intent.hasExtra("scroll_to_gid")) {
				scrollToGid = intent.getIntExtra("scroll_to_gid", 0);
			}
			tabIndicator.setCurrentItem(selectedTab);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Crash checks run on every resume, while the update check runs only once in onCreate.
		checkForCrashes();
	}

	@Override
	public void onDestroy() {
		EventBus.unregisterReceiver(sessionReceiver);
		super.onDestroy();
	}

	private void checkForCrashes() {
		CrashManager.register(this, getString(R.string.hockeyapp_id));
	}

	private void checkForUpdates() {
		UpdateManager.register(this, getString(R.string.hockeyapp_id));
	}

	@Override
	public boolean onTabPressed(int position) {
		// Example: logged out with no downloaded guides, pressing tab 1 returns true and shows the
		// login placeholder. Logged out with downloads, it returns false. Tab 0 always returns
		// false.
		boolean isOperationHandled = false;
		Session session = prefsManager.getSession();
		// A stored session counts only while it has not expired.
		boolean isLoggedIn = (session != null && !session.isExpires());
		switch (position) {
		case 1:
			isOperationHandled = (!isLoggedIn && !purchasedGuideManager
					.isHasDownloadedGuides());
			if (isOperationHandled) {
				showLoginPlaceholder();
			}
			break;
		case 2:
			isOperationHandled = !isLoggedIn;
			if (isOperationHandled) {
				showLoginPlaceholder();
			}
			break;
		}
		return isOperationHandled;
	}

	@Override
	public void onTabChanged(int position) {
		// Each change builds a new fragment and replaces whatever the container held.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		switch (position) {
		case 0:
			getSupportActionBar().setTitle(R.string.tab_catalog);
			ft.replace(R.id.container, new FeaturedGuidesListFragment());
			analyticManager.catalogTabSelected("Catalog");
			break;

		case 1:
			getSupportActionBar().setTitle(R.string.tab_purchased);
			ft.replace(R.id.container, PurchasedGuideListFragment.getInstance(scrollToGid));
			// Cleared so switching back to tab 1 later opens the list without scrolling.
			scrollToGid = 0;
			analyticManager.catalogTabSelected("Purchased");
			break;

		case 2:
			getSupportActionBar().setTitle(R.string.guide_list_drafts);
			ft.replace(R.id.container, new DraftGuideListFragment());
			analyticManager.catalogTabSelected("My Guides");
			break;
		}
		ft.commit();
	}

	@Override
	public void onShowItem(int gid) {
		Intent intent = GuideActivity.getIntent(this, gid);
		// The 111 request code is never compared in onActivityResult, which reacts to the result
		// code alone.
		startActivityForResult(intent, 111);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning RESULT_OK makes the fragment currently in the container redraw its
		// adapter.
		if (resultCode == RESULT_OK) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment != null) {
				((AbstractGuidesListFragment) fragment).adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs only with a valid session. Both callbacks are empty, so this activity neither uses the
	 * result nor reports a failure.
	 */
	private void getPurchasedGuides() {
		Session session = prefsManager.getSession();
		if (session != null && !session.isExpires()) {
			AsyncTaskResultListener<AbstractSelect<PurchasedGuide>> listener = new AsyncTaskResultListener<AbstractSelect<PurchasedGuide>>() {
				@Override
				public void onAsyncTaskSuccess(AbstractSelect<PurchasedGuide> result) {
				}
				@Override
				public void onAsyncTaskFailure(Exception e, int resultCode, List<RequestError> errors) {
				}
			};
			new GetPurchasedGuidesTask(this, 0, listener).execute();
		}
	}

	private void updateLanguagesList() {
		AsyncTaskResultListener<UsedLanguages> languagesListener = new AsyncTaskResultListener<UsedLanguages>() {
			@Override
			public void onAsyncTaskSuccess(UsedLanguages constants) {
				// Stores the fetched languages in preferences. On failure nothing is written, so
				// the list already saved stays in place.
				prefsManager.setLanguagesList(constants.languages);
			}
			@Override
			public void onAsyncTaskFailure(Exception e, int resultCode, List<RequestError> errors) {
			}
		};
		new GetLanguagesTask(this, languagesListener).execute();
	}

	/**
	 * Snapshots the current content view and opens the login placeholder with it, the same way
	 * BuyActivity does.
	 */
	private void showLoginPlaceholder() {
		Bitmap bitmap = BitmapUtils.getBitmapFromView(getWindow().getDecorView().findViewById(
				android.R.id.content));
		Intent intent = LoginPlaceholderActivity.getIntent(this, bitmap);
		startActivity(intent);
	}

}
