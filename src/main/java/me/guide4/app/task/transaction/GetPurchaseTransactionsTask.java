/*
 * Loads one page of either earnings or expenses, picked by isSeller, and stores the entries not
 * yet known locally, matched by transaction id. It returns a local query for that page, filtered
 * by the stored account's uid. An empty server page fails the task, and with no stored session the
 * result is null.
 */
package me.guide4.app.task.transaction;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.Session;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PurchaseTransactionManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class GetPurchaseTransactionsTask extends
        AbstractAsyncTask<AbstractSelect<PurchaseTransaction>> {

    @InjectDependency
    private PurchaseTransactionManager purchaseTransactionManager;

    @InjectDependency
    private PrefsManager prefsManager;

    private boolean isSeller;
    private int page;

    public GetPurchaseTransactionsTask(Context ctx, boolean isSeller,
                                      int page,
                                      AsyncTaskResultListener<AbstractSelect<PurchaseTransaction>> resultListener) {
        super(ctx, false, resultListener);
        Injector.inject(ctx, this);
        this.isSeller = isSeller;
        this.page = page;
    }

    @Override
    protected AbstractSelect<PurchaseTransaction> onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        Response<List<PurchaseTransaction>> response;

        // A seller gets the earnings list, anyone else the expenses list; both ask for 10 entries
        // of the given page.
        if (isSeller) {
            response = service.getTransactionsEarnings(page, 10);
        } else {
            response = service.getTransactionsExpenses(page, 10);
        }

        List<PurchaseTransaction> transactions = response.data;

        if (transactions.size() > 0) {
            // store only transactions that are not yet known locally
            for (PurchaseTransaction transaction : transactions) {
                PurchaseTransaction existingTransaction = purchaseTransactionManager
                        .selectTransactionByTid(transaction.tid);

                // Known tids are skipped, so existing local rows keep their values.
                if (existingTransaction == null) {
                    purchaseTransactionManager.create(transaction);
                }
            }
        } else {
            // An empty page stops the task before any local query is made.
            throw new Exception("Empty list");
        }

        // Without a stored session the fetched rows are still saved, but null is returned. With
        // one, the uid picks the rows; for example, isSeller true calls
        // selectTransactionsForSeller(uid, page).
        Session session = prefsManager.getSession();
        return (session != null)
            ? isSeller? purchaseTransactionManager.selectTransactionsForSeller(session.account.uid, page)
            : purchaseTransactionManager.selectTransactionsForBuyer(session.account.uid, page)
            : null;
    }

}
