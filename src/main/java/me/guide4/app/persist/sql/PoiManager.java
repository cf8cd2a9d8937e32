/*
 * Stores points of interest per guide and replaces a guide's full set in one database transaction
 * through createOrUpdateListPois; pid lookups map to the local _id.
 */
package me.guide4.app.persist.sql;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.guide4.app.model.entity.Poi;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Delete;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

public class PoiManager extends EntityManager<Poi> {

	private final static String[] CURSOR_COLUMNS = { "_id", "gid", "pid", "latitude", "longitude", "name"
			, "category"
	};

	public PoiManager(final Context ctx) {
		super(Poi.class, ctx);
	}

	public Select<Poi> selectPois() {
		return select().columns(CURSOR_COLUMNS);
	}

	/**
	 * The map key becomes each poi's pid, and the latitude and longitude columns are copied from
	 * poi.point, which must be set. Returns how many saves createOrUpdate reported as failed.
	 * Those failures still commit; only an exception rolls back, because endTransaction then runs
	 * without setTransactionSuccessful.
	 */
	public int createOrUpdateListPois(int gid, HashMap<String, Poi> pois) {

		int errorCount = 0;

		getDB().beginTransaction();
		try {

			// delete all pois of the guide
			Delete<Poi> delete = delete().where("gid", Is.EQUAL, gid);
			delete.execute();

			for (Map.Entry<String, Poi> entry : pois.entrySet()) {

				Poi poi = entry.getValue();
				poi.pid = entry.getKey();
				poi.gid = gid;

				poi.latitude = poi.point.latitude;
				poi.longitude = poi.point.longitude;

				// update id if exists
				Poi existingPoi = selectPoiByPid(poi.pid);
				// The guide's own rows were deleted above, so a match here belongs to another gid;
				// copying its id makes createOrUpdate overwrite that row instead of adding a
				// second row with the same pid.
				if (existingPoi != null) {
					poi.id = existingPoi.id;
				}

				boolean success = createOrUpdate(poi);

				if (!success)
					errorCount++;

			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
		return errorCount;
	}

	public long getIdForPid(final String pid) {

		Select<Poi> select = select().columns("_id").where("pid", Is.EQUAL, pid);
		long[] ids = readIds(select);
		return ids.length > 0 ? ids[0] : -1;
	}

	public Poi selectPoiByPid(final String pid) {

		final long id = getIdForPid(pid);
		return read(id);
	}

	public ArrayList<Poi> getPoisForGid(int gid) {

		Select<Poi> select = selectPois().where("gid", Is.EQUAL, gid);
		return readAll(select);
	}

}
