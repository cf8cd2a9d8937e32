/*
 * Shows a purchase screen for one guide, named by the "gid" extra, with a paid purchase on button
 * 1 and a free sample download on button 2 of a RoundDoubleView. onCreate loads the guide from the
 * local database. Each onResume looks up the purchase record for the same gid and leaves at once
 * if a full, non-sample copy exists. Both buttons log analytics and send users without a stored
 * session to the login placeholder. A successful purchase or a started sample download both end in
 * moveToPurchasedList.
 */
package me.guide4.app.ui.activity.catalog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.transaction.PurchaseGuideTask;
import me.guide4.app.ui.activity.AbstractPurchaseActivity;
import me.guide4.app.ui.activity.user.LoginPlaceholderActivity;
import me.guide4.app.ui.widget.RoundDoubleView;
import me.guide4.app.util.BitmapUtils;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.FileStorageUtil;
import me.guide4.app.util.NetworkUtils;

import org.apache.http.HttpStatus;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class BuyActivity extends AbstractPurchaseActivity implements View.OnClickListener, RoundDoubleView.Listener {

	/**
	 * Loaded once in populateView; its name fills the confirm dialog and its gid and object fill a
	 * new sample record.
	 */
	private Guide guide;
	/**
	 * Refreshed on every onResume; null means no local purchase record exists yet. Its state is
	 * what analytics reports as the guide status.
	 */
	private PurchasedGuide purchasedGuide;

	@InjectDependency
	private GuideManager guideManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	@InjectDependency
	private PrefsManager prefsManager;
	@InjectDependency
	private AnalyticManager analyticManager;
	@InjectDependency
	private DialogFactory dialogFactory;

	@InjectView(id = R.id.control_view)
	private RoundDoubleView controlView;
	@InjectView(id = R.id.btn_close, click = true)
	private ImageView btnClose;

	/**
	 * Filled from the "gid" extra that getIntent writes, so the two keys must stay identical.
	 */
	@InjectBundleExtra(key = "gid")
	private int gid;

	public static Intent getIntent(Context ctx, int gid, Bitmap cover) {
		final Intent intent = new Intent(ctx, BuyActivity.class);
		intent.putExtra("cover_image", cover);
		intent.putExtra("gid", gid);
		return intent;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_buy;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		populateView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-queried on every resume rather than once in onCreate, so the check sees the record as
		// it is now. A sample-only record keeps the screen open so the user can still buy the full
		// guide.
		purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
		if (purchasedGuide != null && !purchasedGuide.isDownloadSample) {
			moveToPurchasedList(gid);
		}
	}

	private void populateView() {
		guide = guideManager.selectGuideByGid(gid);
		controlView.setListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}

	@Override
	public void onButton1Pressed() {
		// The status reflects purchasedGuide as loaded in the last onResume, or as created by a
		// sample download.
		final String guideType = analyticManager.getGuideStatus(purchasedGuide);
		analyticManager.guidePurchaseClick(guideType, gid);
		if (prefsManager.getSession() == null) {
			showLoginPlaceholder();
		} else {
			// Built ahead of time but only used after the user confirms and the purchase task
			// finishes.
			final AsyncTaskResultListener<PurchaseTransaction> purchaseListener = new AsyncTaskResultListener<PurchaseTransaction>() {
				@Override
				public void onAsyncTaskSuccess(PurchaseTransaction transaction) {
					final String guideType = analyticManager.getGuideStatus(purchasedGuide);
					analyticManager.guidePurchaseSuccess(guideType, gid);
					moveToPurchasedList(gid);
				}
				@Override
				public void onAsyncTaskFailure(Exception e, int resultCode, List<RequestError> errors) {
					// A 400 response is handled as too few credits. The guide is re-read for its
					// name, and choosing yes opens the product list; any other code shows the
					// server's error list.
					if (resultCode == HttpStatus.SC_BAD_REQUEST) {
						Guide guide = guideManager.selectGuideByGid(gid);

						dialogFactory.showCreditsNotEnoughDialog(guide.name, new DialogFactory.YesNoListener() {

							@Override
							public void onYesSelected() {
								showAvailableProducts();
								analyticManager.buyCreditsFromAlert();
							}

							@Override
							public void onNoSelected() {
								analyticManager.cancelCreditsFromAlert();
							}

						});
					} else {
						dialogFactory.showErrorDialog(errors);
					}
				}
			};

			// The purchase task starts only from the yes branch; declining the dialog starts
			// nothing.
			dialogFactory.showConfirmPurchaseDialog(new DialogFactory.YesListener() {
				@Override
				public void onYesSelected() {
					new PurchaseGuideTask(BuyActivity.this, gid, purchaseListener).execute();
				}
			}, guide.name);

		}
	}

	@Override
	public void onButton2Pressed() {
		final String guideType = analyticManager.getGuideStatus(purchasedGuide);
		analyticManager.guideSampleClick(guideType, gid);
		// Checks run in order (session, network, then free space), and the first one that fails
		// shows its message and stops.
		if (prefsManager.getSession() == null) {
			showLoginPlaceholder();
		} else if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
		} else {
			if (!FileStorageUtil.isEnoughFreeSpace(this, true)) {
				Toast.makeText(this, R.string.no_free_space, Toast.LENGTH_SHORT).show();
			} else {
				// A record is created only when none exists, so a repeat sample download reuses it
				// instead of adding a duplicate. Marking it isDownloadSample keeps onResume from
				// treating it as a full purchase.
				if (purchasedGuide == null) {
					purchasedGuide = new PurchasedGuide();
					purchasedGuide.gid = guide.gid;
					purchasedGuide.isDownloadSample = true;
					purchasedGuide.guide = guide;
					purchasedGuideManager.create(purchasedGuide);
				}

				// The download is handed to a service so it continues after this activity finishes
				// just below.
				Intent intent = GuideDownloaderService.getIntent(getApplicationContext(),
						gid, true, "start");
				startService(intent);

				moveToPurchasedList(gid);
			}
		}
	}

	/**
	 * RESULT_OK tells a caller that started this screen for a result that something changed before
	 * this screen closes.
	 */
	private void moveToPurchasedList(int gid) {
		// tab 1 is the purchased guides list
		Intent intent = CatalogActivity.getIntent(BuyActivity.this, 1, gid);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Snapshots the current content view as a bitmap and passes it to the login placeholder
	 * screen.
	 */
	private void showLoginPlaceholder() {
		Bitmap bitmap = BitmapUtils.getBitmapFromView(getWindow().getDecorView().findViewById(
				android.R.id.content));
		Intent intent = LoginPlaceholderActivity.getIntent(this, bitmap);
		startActivity(intent);
	}

}
