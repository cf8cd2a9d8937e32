/*
 * Base list screen for guides: on a row click it decides whether to open a guide, offer a download
 * or offer an update, and it keeps rows in step with download progress. A click goes through
 * doShowGuide, which looks up the purchase record and the downloaded state. It then either calls
 * the listener or shows a dialog whose choices come back through onStartSelected, onStopSelected,
 * onUpdate and onClickLater. Downloads run in GuideDownloaderService and are started by intents.
 * Progress, sign-in and guide changes arrive as bus events in updateProgress, which is registered
 * in onCreate and unregistered in onDestroy.
 */
package me.guide4.app.ui.fragment.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.GuideDownloadTask;
import me.guide4.app.model.entity.AbstractGuide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.ui.adapter.tag.GuideRowTag;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.FileStorageUtil;
import me.guide4.app.util.NetworkUtils;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;

@SuppressWarnings("rawtypes")
public abstract class AbstractGuidesListFragment<T extends AbstractGuide>
		extends AbstractEndlessListFragment<T> implements
		DialogFactory.GuideDownloadListener, DialogFactory.GuideUpdateListener {

	@InjectDependency
	private DialogFactory dialogFactory;

	@InjectDependency
	private GuideDownloadManager guideDownloadManager;

	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;

	@InjectDependency
	protected AnalyticManager analyticManager;

	/**
	 * Page counter visible to subclasses; it starts at 0 and no method in this class changes it.
	 */
	protected int page = 0;

	// lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the annotated updateProgress receiver; the matching unregister in onDestroy
		// stops events from reaching a destroyed fragment.
		EventBus.registerAnnotatedReceiver(this);
	}

	@Override
	public void onDestroy() {
		EventBus.unregisterAnnotatedReceiver(this);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Adapter indexes do not include header rows, so the header count is subtracted; with one
		// header, a click at list position 3 reads adapter item 2.
		int headersLen = listView.getHeaderViewsCount();
		T item = adapter.read(position - headersLen);
		int gid = item.getGuide().gid;
		doShowGuide(gid);
	}

	@Override
	public int getItemsPerPage() {
		return 15;
	}

	protected void doShowGuide(int gid) {
		// A null record means the guide is not purchased, so its catalog entry is shown. A
		// purchased guide opens directly only if it is downloaded and not flagged for update;
		// otherwise a dialog is shown, and its choice comes back through the listener methods
		// below.
		PurchasedGuide guide = purchasedGuideManager.selectPurchasedGuide(gid);
		if (guide == null) {
			listener.onShowItem(gid);
			analyticManager.catalogUnpurchasedGuideClick(gid);
		} else if (guideDownloadManager.isPurchaseDownloaded(gid)) {
			if (guide.isUpdateAvailable) {
				dialogFactory.showUpdateGuideDialog(gid, this,
						guide.guide.name);
				analyticManager.guideNotDownloadedDialogShown(getListName());
			} else {
				listener.onShowItem(gid);
				analyticManager.guideOpen(getListName());
			}
		} else {
			// The service's current downloading state for this guide is passed to the dialog
			// together with the guide name.
			boolean isDownloading = GuideDownloaderService
					.isGuideDownloading(guide.gid);
			dialogFactory.showDownloadGuideDialog(gid, isDownloading, this,
					guide.guide.name);
		}

	}

	// download guide dialog stuff

	@Override
	public void onStartSelected(int gid) {
		// Both checks run before any intent is sent; if either fails, a short toast is shown and
		// nothing is started.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			Toast.makeText(activity, R.string.toast_no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!FileStorageUtil.isEnoughFreeSpace(activity, true)) {
			Toast.makeText(activity, R.string.toast_no_free_space,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The service receives the guide id, a false flag and the action "start"; onStopSelected
		// sends the same intent with "stop".
		Intent intent = GuideDownloaderService.getIntent(
				activity.getApplicationContext(), gid, false,
				"start");
		activity.startService(intent);
		analyticManager.guideStartDownload(getListName());
	}

	@Override
	public void onStopSelected(int gid) {
		Intent intent = GuideDownloaderService.getIntent(
				activity.getApplicationContext(), gid, false,
				"stop");
		activity.startService(intent);
	}

	// update guide dialog stuff

	@Override
	public void onUpdate(int gid) {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			Toast.makeText(activity, R.string.toast_no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!FileStorageUtil.isEnoughFreeSpace(activity, true)) {
			Toast.makeText(activity, R.string.toast_no_free_space,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// selectPurchasedGuide is expected to return a record here, because doShowGuide shows the
		// update dialog only for a purchased guide. The update flag is cleared and the downloaded
		// copy is deleted before the download restarts, so the guide is fetched again in full.
		PurchasedGuide pg = purchasedGuideManager.selectPurchasedGuide(gid);
		pg.isUpdateAvailable = false;
		purchasedGuideManager.update(pg);
		guideDownloadManager.deleteDownloadedPurchase(gid);
		Intent intent = GuideDownloaderService.getIntent(
				activity.getApplicationContext(), gid, false,
				"start");
		activity.startService(intent);
	}

	@Override
	public void onClickLater(int gid) {
		// Choosing "later" opens the copy already on the device and logs the same analytics event
		// as a normal open.
		listener.onShowItem(gid);
		analyticManager.guideOpen(getListName());
	}


	/**
	 * Label sent with analytics events; subclasses may override it to name their own list.
	 */
	protected String getListName() {
		return "Catalog";
	}

	// update progress

	@SuppressWarnings("unchecked")
	@ReceiveEvents(name = { "event_progress_changed", "event_user_auth",
			"event_guide_changed" })
	private void updateProgress(String event, GuideDownloadTask task) {
		// A finished task (completed, cancelled or failed) triggers a full requery; an ongoing one
		// only redraws its visible row.
		if (TextUtils.equals(event, "event_progress_changed")) {
			if (task.isCompleted() || task.isCancelled() || task.isFailed()) {
				// A cancelled or failed sample download must leave no purchase behind, so both its
				// files and its purchase record are removed.
				if (task.isSample && (task.isCancelled() || task.isFailed())) {
					guideDownloadManager.deleteDownloadedPurchase(task.gid);
					purchasedGuideManager.deletePurchasedGuide(task.gid);
				}
				adapter.requeryData();
				adapter.notifyDataSetChanged();
				// Scrolls to the first row whose guide id matches the task, so the changed row
				// comes into view.
				for (int i = 0; i < adapter.getCount(); i++) {
					AbstractGuide guide = adapter.read(i);
					if (guide.getGuide().gid == task.gid) {
						listView.smoothScrollToPosition(i);
						break;
					}
				}
				if (task.isCompleted()) {
					// Reported duration is the time since task.startedTime in milliseconds; for
					// example, a start at 1000 and a finish at 61000 gives 60000.
					long finishedTime = System.currentTimeMillis();
					analyticManager.guideEndDownload(getListName(),
							finishedTime - task.startedTime);
				}
				return;
			}
			ListView listView = getListView();
			int firstVisiblePos = listView.getFirstVisiblePosition();
			int lastVisiblePos = listView.getLastVisiblePosition();
			// Walks only the rows on screen. Child views are indexed from the first visible
			// position, so list position i is child i - firstVisiblePos, and header positions are
			// skipped.
			for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
				if (i >= listView.getHeaderViewsCount()) {
					View v = listView.getChildAt(i - firstVisiblePos);
					GuideRowTag tag = (GuideRowTag) v.getTag();
					if (tag == null) {
						continue;
					}
					// Only the matching row's status is redrawn in place, so a progress tick does
					// not requery the data.
					if (task.gid == tag.gid) {
						((GuidesAdapter<T>) adapter).setGuideStatus(v, task,
								null, null);
					}
				}
			}
		} else if (TextUtils.equals(event, "event_user_auth")
				|| TextUtils.equals(event, "event_guide_changed")) {
			// The adapter may not exist yet when the event arrives. The first visible position is
			// saved before the requery and restored after it, so the list keeps its place.
			if (adapter != null) {
				int firstPos = listView.getFirstVisiblePosition();
				adapter.requeryData();
				adapter.notifyDataSetChanged();
				listView.setSelection(firstPos);
			}
		}
	}

}
