/*
 * Keeps purchase history newest first, with seller and buyer views paged ten at a time, tid lookup
 * to the local _id and a full wipe.
 */
package me.guide4.app.persist.sql;

import android.content.Context;

import me.guide4.app.model.entity.PurchaseTransaction;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Delete;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

/**
 * Keep purchase transaction history for seller and buyer
 */
public class PurchaseTransactionManager extends EntityManager<PurchaseTransaction> {

	private final static String[] CURSOR_COLUMNS = { "_id", "tid", "amount",
			"commission"
			, "purchased_on", "seller_id", "buyer_id"
			, "thumbnail_url", "guide_name"
	};

	public PurchaseTransactionManager(final Context ctx) {
		super(PurchaseTransaction.class, ctx);
	}

	public Select<PurchaseTransaction> selectTransactions() {
		return select().columns(CURSOR_COLUMNS).orderBy("purchased_on", false);
	}

	/**
	 * Yields -1 when no row has this tid; selectTransactionByTid then calls read with -1.
	 */
	public long getIdForTid(final int tid) {

		Select<PurchaseTransaction> select = select().columns("_id").where("tid", Is.EQUAL, tid);
		long[] ids = readIds(select);
		return ids.length > 0 ? ids[0] : -1;
	}

	public PurchaseTransaction selectTransactionByTid(final int tid) {

		final long id = getIdForTid(tid);
		return read(id);
	}

	/**
	 * Returns only rows where this user is the seller; the limit is page times 10 without offset,
	 * so page 2 returns the 20 latest sales.
	 */
	public Select<PurchaseTransaction> selectTransactionsForSeller(int sellerId, final int page) {
		return selectTransactions().where("seller_id", Is.EQUAL, sellerId).limit(page * 10);
	}

	public Select<PurchaseTransaction> selectTransactionsForBuyer(int buyerId, final int page) {
		return selectTransactions().where("buyer_id", Is.EQUAL, buyerId).limit(page * 10);
	}

	/**
	 * Deletes every stored purchase transaction, for seller and buyer alike.
	 */
	public void clearTransactions() {

		Delete<PurchaseTransaction> delete = delete();
		delete.execute();
	}

}
