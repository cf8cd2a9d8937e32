/*
 * Keeps payment transactions ordered newest purchase first, with lookup by tid, paged listing and
 * a full wipe.
 */
package me.guide4.app.persist.sql;

import android.content.Context;

import me.guide4.app.model.entity.PaymentTransaction;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Delete;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

public class PaymentTransactionManager extends EntityManager<PaymentTransaction> {

	private final static String[] CURSOR_COLUMNS = { "_id", "tid", "amount",
			"commission"
			, "purchased_on"
	};

	public PaymentTransactionManager(final Context ctx) {
		super(PaymentTransaction.class, ctx);
	}

	public Select<PaymentTransaction> selectTransactions() {
		return select().columns(CURSOR_COLUMNS).orderBy("purchased_on", false);
	}

	/**
	 * Returns -1 if no row has this tid, and selectTransactionByTid hands that value on to read.
	 */
	public long getIdForTid(final int tid) {

		Select<PaymentTransaction> select = select().columns("_id").where("tid", Is.EQUAL, tid);
		long[] ids = readIds(select);
		return ids.length > 0 ? ids[0] : -1;
	}

	public PaymentTransaction selectTransactionByTid(final int tid) {

		final long id = getIdForTid(tid);
		return read(id);
	}

	/**
	 * Paging is cumulative: page 3 gives the 30 most recent transactions, with no offset.
	 */
	public Select<PaymentTransaction> selectTransactions(final int page) {
		return selectTransactions().limit(page * 10);
	}

	/**
	 * A delete with no where clause removes every row in the table.
	 */
	public void clearTransactions() {

		Delete<PaymentTransaction> delete = delete();
		delete.execute();
	}

}
