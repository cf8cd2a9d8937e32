/*
 * Stores guides keyed locally by _id and by gid, with lookups that translate gid to _id, paged
 * author and draft listings, and an in-place rating update. Reads through selectGuides load only
 * the listed columns.
 */
package me.guide4.app.persist.sql;

import android.content.ContentValues;
import android.content.Context;

import me.guide4.app.model.entity.Guide;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Update;

public class GuideManager extends EntityManager<Guide> {

	/**
	 * The rating_comments and rating_votes columns written by updateRating are not in this list,
	 * so guides read through selectGuides leave those fields unread.
	 */
	private final static String[] CURSOR_COLUMNS = { "_id", "gid", "name", "thumbnail_id", "thumbnail_url", "cover_id",
			"cover_url", "language", "locations", "author", "author_id", "description", "status", "summary_size", "rating_score", "price" };

	public GuideManager(final Context ctx) {
		super(Guide.class, ctx);
	}

	public Select<Guide> selectGuides() {
		return select().columns(CURSOR_COLUMNS);
	}

	public long getIdForGid(final int gid) {

		Select<Guide> select = select().columns("_id").where("gid", Is.EQUAL, gid);
		long[] ids = readIds(select);
		return ids.length > 0 ? ids[0] : -1;
	}

	public Guide selectGuideByGid(final int gid) {

		final long id = getIdForGid(gid);
		return read(id);
	}

	/**
	 * Writes all three rating values in one update on every row with this gid, and returns false
	 * when no row matched.
	 */
	public boolean updateRating(final int gid, int comments, float score, int votes) {

		ContentValues values = new ContentValues();
		values.put("rating_comments", comments);
		values.put("rating_score", score);
		values.put("rating_votes", votes);
		Update<Guide> update = update().setValues(values).where("gid", Is.EQUAL, gid);
		return update.execute() > 0;
	}

	public Select<Guide> selectGuidesByAuthor(final int uid, final int page) {

		Select<Guide> select = selectGuides()
				.where("author_id", Is.EQUAL, uid)
				.orderBy("published", false)
				.limit(page * 15);
		return select;
	}

	/**
	 * Both filters apply, so only this author's rows whose status is the literal DRAFT come back,
	 * newest created first, with page times 15 rows taken from the top.
	 */
	public Select<Guide> selectDraftGuides(int uid, final int page) {

		Select<Guide> select = selectGuides()
				.where("author_id", Is.EQUAL, uid)
				.where("status", Is.EQUAL, "DRAFT")
				.orderBy("created", false)
				.limit(page * 15);
		return select;
	}

}
