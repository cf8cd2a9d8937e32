/*
 * Buys a guide by id: the server records the purchase and returns its transaction, then local
 * state is brought in line. The purchased-guide record is reset to a fresh not-downloaded state,
 * or created. Stored files for the guide are deleted and the price is subtracted from the stored
 * balance. A credits-changed event is posted, and the transaction is saved and returned. The local
 * steps run only when the server call does not throw.
 */
package me.guide4.app.task.transaction;

import android.content.Context;

import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.model.request.PurchaseGuideRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.persist.sql.PurchaseTransactionManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.bus.EventBus;

public class PurchaseGuideTask extends
        AbstractAsyncTask<PurchaseTransaction> {

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;

    @InjectDependency
    private GuideManager guideManager;

    @InjectDependency
    GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private PurchaseTransactionManager purchaseTransactionManager;

    private int gid;

    public PurchaseGuideTask(Context ctx, int gid,
                             AsyncTaskResultListener<PurchaseTransaction> resultListener) {
        super(ctx, true, resultListener);
        this.gid = gid;
    }

    @Override
    protected PurchaseTransaction onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());

        PurchaseGuideRequest request = new PurchaseGuideRequest();
        request.gid = gid;

        Response<PurchaseTransaction> response = service
                .purchaseGuide(request);

        PurchaseTransaction transaction = response.data;

        PurchasedGuide purchasedGuide = purchasedGuideManager
                .selectPurchasedGuide(gid);
        // The guide has to be stored locally already, since its price is read below; it also
        // becomes the link of a newly created record.
        Guide guide = guideManager.selectGuideByGid(gid);
        // reset the download state of an already stored purchased guide
        if (purchasedGuide != null) {
            purchasedGuide.downloadedOn = null;
            purchasedGuide.downloadProgress = 0;
            purchasedGuide.isDownloadSample = false;
            purchasedGuide.isUpdateAvailable = false;
            // Updating an existing record keeps its guide link; only the download fields are
            // reset.
            purchasedGuideManager.update(purchasedGuide);
        } else {
            PurchasedGuide newPurchasedGuide = new PurchasedGuide();
            newPurchasedGuide.gid = gid;
            newPurchasedGuide.downloadedOn = null;
            newPurchasedGuide.downloadProgress = 0;
            newPurchasedGuide.isDownloadSample = false;
            newPurchasedGuide.isUpdateAvailable = false;
            newPurchasedGuide.guide = guide;

            purchasedGuideManager.create(newPurchasedGuide);
        }
        // delete any existing assets files for this guide download
        guideDownloadManager.deleteDownloadedPurchase(gid);

        // deduct guide price from account balance
        Session session = prefsManager.getSession();
        // The price is subtracted locally: for example, a balance of 50 and a price of 20 leaves
        // 30.
        session.account.balance = session.account.balance - guide.price;
        prefsManager.setSession(session);
        // The event is posted after the session is saved, so the new balance is already stored
        // when listeners read it.
        EventBus.postEvent("event_credits_changed");

        // The transaction is stored last, after the server purchase and the local balance change.
        purchaseTransactionManager.create(transaction);

        return transaction;
    }

}
