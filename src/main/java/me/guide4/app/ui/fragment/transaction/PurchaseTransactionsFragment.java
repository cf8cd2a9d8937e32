/*
 * Lists the purchase transactions of the signed-in account, either as seller or as buyer, chosen
 * by the is_seller argument. getInstance writes the flag into the arguments bundle, and injection
 * copies it into isSeller. The local query and the background task both read that flag, so the
 * cached page and the fetched page cover the same side of the purchase. Ten rows make a page, and
 * with no saved session there is no local query.
 */
package me.guide4.app.ui.fragment.transaction;

import android.app.Activity;
import android.os.Bundle;

import me.guide4.app.model.Session;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PurchaseTransactionManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.transaction.GetPurchaseTransactionsTask;
import me.guide4.app.ui.adapter.PurchaseTransactionsAdapter;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class PurchaseTransactionsFragment extends
        AbstractEndlessListFragment<PurchaseTransaction> {

    /**
     * The flag is stored in the fragment arguments rather than in a field, so it is restored when
     * the framework recreates the fragment and can be injected again under the same key.
     */
    public static PurchaseTransactionsFragment getInstance(boolean isSeller) {
        PurchaseTransactionsFragment fragment = new PurchaseTransactionsFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("is_seller", isSeller);
        fragment.setArguments(extras);
        return fragment;
    }

    @InjectParentActivity
    private Activity activity;

    @Override
    public EntityCursorAdapter<PurchaseTransaction> getAdapter() {
        return new PurchaseTransactionsAdapter(activity);
    }

    /**
     * This key must match the one written by getInstance, or the flag is not read back.
     */
    @InjectBundleExtra(key = "is_seller")
    private boolean isSeller;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private PurchaseTransactionManager purchaseTransactionManager;

    @Override
    public AbstractSelect<PurchaseTransaction> getDbData(int page) {

        // The account uid comes from the saved session. With no session the method returns null
        // instead of a query, and the page is not filtered by any account.
        Session session = prefsManager.getSession();
        if (session != null) {
            // isSeller chooses between the two manager queries. Both get the same uid and page, so
            // only the side of the purchase changes.
            return isSeller ? purchaseTransactionManager
                    .selectTransactionsForSeller(session.account.uid, page)
                    : purchaseTransactionManager
                            .selectTransactionsForBuyer(session.account.uid,
                                    page);
        }
        return null;

    }

    @Override
    public AbstractAsyncTask<AbstractSelect<PurchaseTransaction>> getTask(
            AsyncTaskResultListener<AbstractSelect<PurchaseTransaction>> listener,
            int page) {
        // The task also gets isSeller, so the remote fetch asks for the same side as the local
        // query.
        return new GetPurchaseTransactionsTask(activity, isSeller, page,
                listener);
    }

    @Override
    public int getItemsPerPage() {
        return 10;
    }

}
