/*
 * Supplies the payment-transaction list to the shared endless-list base class, which calls these
 * hooks for each page. The hooks give an adapter bound to the parent activity, a local paged query
 * and a background task for the same page, with ten rows per page. The activity and transaction
 * manager are injected into the fields before the hooks read them.
 */
package me.guide4.app.ui.fragment.transaction;

import android.app.Activity;

import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.persist.sql.PaymentTransactionManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.task.transaction.GetPaymentTransactionsTask;
import me.guide4.app.ui.adapter.PaymentTransactionsAdapter;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class PaymentTransactionsFragment extends AbstractEndlessListFragment<PaymentTransaction> {

	public static PaymentTransactionsFragment getInstance() {
		return new PaymentTransactionsFragment();
	}

	@InjectParentActivity
	private Activity activity;

	@Override
	public EntityCursorAdapter<PaymentTransaction> getAdapter() {
		return new PaymentTransactionsAdapter(activity);
	}

	@InjectDependency
	private PaymentTransactionManager paymentTransactionManager;

	@Override
	public AbstractSelect<PaymentTransaction> getDbData(int page) {
		// The page number goes to the manager unchanged, so the manager's query decides which rows
		// belong to each page.
		return paymentTransactionManager.selectTransactions(page);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<PaymentTransaction>> getTask(
		AsyncTaskResultListener<AbstractSelect<PaymentTransaction>> listener, int page) {
		// The task gets the same page number as getDbData and reports its result through the
		// listener that the base class passes in.
		return new GetPaymentTransactionsTask(activity, page, listener);
	}

	@Override
	public int getItemsPerPage() {
		return 10;
	}

}
