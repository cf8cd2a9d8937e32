/*
 * Tracks purchased guides and their download state: progress, download time, whether a sample was
 * downloaded, update availability and the map package each guide uses. clearDownloadProgress
 * resets download state in place, while deletePurchasedGuide removes the row.
 */
package me.guide4.app.persist.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import me.guide4.app.model.entity.PurchasedGuide;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Delete;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Update;

public class PurchasedGuideManager extends EntityManager<PurchasedGuide> {

    private final static String[] CURSOR_COLUMNS = { "_id", "gid", "downloaded_on", "download_progress",
            "is_download_sample", "is_update_available", "guide", "map_package" };

    public PurchasedGuideManager(final Context ctx) {
        super(PurchasedGuide.class, ctx);
    }

    public Select<PurchasedGuide> selectPurchasedGuides() {
        return select().columns(CURSOR_COLUMNS);
    }

    /**
     * Sorts by is_download_sample descending first, then by lowest download_progress, then by most
     * recent downloaded_on.
     */
    public Select<PurchasedGuide> selectSortedPurchasedGuides() {
        return selectPurchasedGuides().orderBy("is_download_sample", false)
                .orderBy("download_progress", true)
                .orderBy("downloaded_on", false);
    }


    public PurchasedGuide selectPurchasedGuide(int gid) {
        return readFirst(selectPurchasedGuides().where("gid", Is.EQUAL, gid));
    }

    public ArrayList<PurchasedGuide> getPurchasedGuides() {
        return readAll(selectPurchasedGuides());
    }


    /**
     * True when at least one purchased guide other than gid uses mapPackage and has
     * download_progress above zero; a guide whose progress was reset to 0 does not count.
     */
    public boolean isMapUsesByPurchases(int gid, String mapPackage) {

        final long count = selectPurchasedGuides()
                .where("gid", Is.NOT_EQUAL, gid)
                .where("map_package", Is.EQUAL, mapPackage)
                .where("download_progress", Is.GREATER, 0)
                .count();
        return count > 0;
    }


    public void deletePurchasedGuide(int gid) {
        Delete<PurchasedGuide> delete = delete().where("gid", Is.EQUAL, gid);
        delete.execute();
    }

    public boolean isHasDownloadedGuides() {
        final long count = selectPurchasedGuides().count();
        return count > 0;
    }

    /**
     * Keeps the row but sets progress back to 0 and downloaded_on to an empty string, which also
     * takes it out of isMapUsesByPurchases counts.
     */
    public void clearDownloadProgress(int gid) {

        Update<PurchasedGuide> update = update().where("gid", Is.EQUAL, gid);
        ContentValues cv = new ContentValues();
        cv.put("download_progress", 0);
        cv.put("downloaded_on", "");
        update.setValues(cv).execute();
    }

}
