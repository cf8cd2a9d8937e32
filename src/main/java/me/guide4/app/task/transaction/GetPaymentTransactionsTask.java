/*
 * Loads one page of deposit transactions from the server and inserts those not yet stored locally,
 * matched by transaction id. It returns a local query for that page, not the server list. An empty
 * page fails the task.
 */
package me.guide4.app.task.transaction;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.PaymentTransactionManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class GetPaymentTransactionsTask extends
        AbstractAsyncTask<AbstractSelect<PaymentTransaction>> {

    @InjectDependency
    private PaymentTransactionManager paymentTransactionManager;

    private int page;

    public GetPaymentTransactionsTask(Context ctx, int page,
                                      AsyncTaskResultListener<AbstractSelect<PaymentTransaction>> resultListener) {
        super(ctx, false, resultListener);
        Injector.inject(ctx, this);
        this.page = page;
    }

    @Override
    protected AbstractSelect<PaymentTransaction> onExecute() throws Exception {
        ApiService service = ApiServiceHelper.getService(getContext());
        Response<List<PaymentTransaction>> response = service
                .getTransactionsDeposits(page, 10);
        List<PaymentTransaction> transactions = response.data;

        if (transactions.size() > 0) {
            // store only transactions that are not yet known locally
            for (PaymentTransaction transaction : transactions) {
                PaymentTransaction existingTransaction = paymentTransactionManager
                        .selectTransactionByTid(transaction.tid);

                // Rows already stored are never updated, so later server changes to a known tid
                // are not copied.
                if (existingTransaction == null) {
                    paymentTransactionManager.create(transaction);
                }
            }
        } else {
            // An empty page, such as one past the last, ends the task with this exception instead
            // of returning an empty query.
            throw new Exception("Empty list");
        }

        // The result reads the local table, so it can include rows stored by earlier fetches as
        // well as this one.
        return paymentTransactionManager.selectTransactions(page);
    }

}
