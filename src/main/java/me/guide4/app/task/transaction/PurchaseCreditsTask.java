/*
 * Reports a completed in-app credit purchase to the server by copying the store purchase fields
 * into a request. On success it writes the balance returned by the server into the stored session
 * and saves each transaction the server returns. The result is always null, so callers learn only
 * whether it succeeded or failed.
 */
package me.guide4.app.task.transaction;

import android.content.Context;

import java.util.Date;

import me.guide4.app.model.Session;
import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.model.request.PurchaseCreditsRequest;
import me.guide4.app.model.response.PurchaseCreditsResponse;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PaymentTransactionManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.annotation.inject.InjectDependency;
import org.solovyev.android.checkout.Purchase;

public class PurchaseCreditsTask extends AbstractAsyncTask<String> {

    private Purchase purchase;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectDependency
    private PaymentTransactionManager paymentTransactionManager;

    public PurchaseCreditsTask(Context ctx, Purchase purchase,
                               AsyncTaskResultListener<String> resultListener) {
        super(ctx, false, resultListener);
        this.purchase = purchase;
    }

    @Override
    protected String onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());

        PurchaseCreditsRequest request = new PurchaseCreditsRequest();
        request.orderId = purchase.orderId;
        request.packageName = purchase.packageName;
        request.productId = purchase.sku;
        // The purchase time is a millisecond epoch value, which the Date constructor takes as is.
        request.purchaseTime = new Date(purchase.time);
        // The numeric id of the purchase state is sent, not the state object.
        request.purchaseState = purchase.state.id;
        request.purchaseToken = purchase.token;
        request.developerPayload = purchase.payload;

        Response<PurchaseCreditsResponse> response = service
                .addCredits(request);

        // The balance is replaced with the server's figure, not adjusted locally; a stored session
        // is required here.
        Session session = prefsManager.getSession();
        session.account.balance = response.data.user.balance;
        prefsManager.setSession(session);

        // Each returned transaction is inserted without a tid lookup, unlike the paging tasks.
        for (PaymentTransaction transaction: response.data.transactions) {
            paymentTransactionManager.create(transaction);
        }

        return null;
    }

}
