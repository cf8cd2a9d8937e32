/*
 * Removes a downloaded guide from the device. It deletes the guide's downloaded files, its offline
 * map package when no other purchase still needs it, and then either its purchase record or only
 * its download progress. Map deletion needs the map engine running. When the engine is not yet
 * initialized, the deletion is deferred to the initializer's finish callback, which may fire after
 * this task has already returned true.
 */
package me.guide4.app.task.guide;

import android.content.Context;
import android.text.TextUtils;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.packages.SKPackageManager;

import me.guide4.app.map.MapInitializer;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;

public class DeleteGuideTask extends AbstractAsyncTask<Boolean> {
	
	@InjectDependency
	private GuideDownloadManager guideDownloadManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	@InjectDependency
	private MapInitializer mapInitializer;
	@InjectDependency
	private PrefsManager prefsManager;
	
	private int gid;

    public DeleteGuideTask(Context ctx, int gid, AsyncTaskResultListener<Boolean> trl) {
        super(ctx, true, trl, true);
        this.gid = gid;
    }

    @Override
    protected Boolean onExecute() throws Exception {
		guideDownloadManager.deleteDownloadedPurchase(gid);
		
		final PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
		
		// The package is kept when the guide has none, or when isMapUsesByPurchases reports that
		// purchases still use it.
		if (!TextUtils.isEmpty(purchasedGuide.mapPackage)
				&& !purchasedGuideManager.isMapUsesByPurchases(gid, purchasedGuide.mapPackage)) {
			if (!SKMaps.getInstance().isSKMapsInitialized()) {
				mapInitializer.initialize(new MapInitializer.Listener() {
					@Override
					public void onMapInitializeStarted() {
					}
					
					@Override
					public void onMapInitializeFinished(int result) {
						SKPackageManager.getInstance().deleteOfflinePackage(purchasedGuide.mapPackage);
					}
				});
				
			} else {
				SKPackageManager.getInstance().deleteOfflinePackage(purchasedGuide.mapPackage);
			}
		}
		
		// A full purchase with a signed-in session keeps its record and only has its progress
		// reset. Samples, and any guide when there is no session, lose the record entirely.
		if (!purchasedGuide.isDownloadSample && (prefsManager.getSession() != null)) {
			purchasedGuideManager.clearDownloadProgress(gid);
			
		} else {
			purchasedGuideManager.deletePurchasedGuide(gid);
		}
		return true;
    }
}
