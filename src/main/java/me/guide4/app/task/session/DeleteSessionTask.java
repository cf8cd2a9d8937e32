/*
 * Ends the session on the server, then clears local user data whether that call succeeds or
 * throws. The cleanup removes purchased guides whose downloads are incomplete and not running, and
 * empties both transaction tables. Last, it clears the stored session and posts the auth event.
 */
package me.guide4.app.task.session;

import android.content.Context;

import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.PaymentTransactionManager;
import me.guide4.app.persist.sql.PurchaseTransactionManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;

public class DeleteSessionTask extends AbstractAsyncTask<String> {

    private String sessionId;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private PaymentTransactionManager paymentTransactionManager;

    @InjectDependency
    private PurchaseTransactionManager purchaseTransactionManager;


    public DeleteSessionTask(Context ctx, String sessionId, AsyncTaskResultListener<String> resultListener) {
        super(ctx, true, resultListener);
        this.sessionId = sessionId;
    }

    @Override
    protected String onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        // The finally block runs on success and on failure, so a network error still clears local
        // data. The caught exception is rethrown unchanged once cleanup finishes.
        try {
            Response<String> response = service.deleteSession(sessionId);
            return response.data;
        } catch (Exception e) {
            throw e;
        } finally {
            // clean up guide downloads and reset purchased guide states
            for (PurchasedGuide purchasedGuide: purchasedGuideManager.getPurchasedGuides()) {
                int gid = purchasedGuide.gid;
                // If this purchased guide is being downloaded,
                // we don't delete the guide's files.
                if (!GuideDownloaderService.isGuideDownloading(gid)) {
                    // only delete files for incomplete downloads
                    if (purchasedGuide.downloadProgress < 100) {
                        // Both the files and the purchased-guide row go. A guide stopped at 40
                        // percent is removed, while one at 100 keeps its files and record.
                        guideDownloadManager.deleteDownloadedPurchase(gid);
                        purchasedGuideManager.deletePurchasedGuide(gid);
                    }
                }
            }
            
            // clear user's local historical data
            paymentTransactionManager.clearTransactions();
            purchaseTransactionManager.clearTransactions();

            // This class has no injected PrefsManager, so one is built from the context; passing
            // null clears the stored session.
            PrefsManager prefsManager = new PrefsManager(getContext());
            prefsManager.setSession(null);
            EventBus.postEvent("event_user_auth");
        }
    }

}
