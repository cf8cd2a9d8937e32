/*
 * Stores catalog entries in one table where boolean columns mark which lists a row belongs to
 * (featured, top, recent, found, related) and position gives its place within them. The paged
 * select methods filter on one flag, sort by position ascending and grow their limit with the
 * page. The get methods fetch the single row at a position within a list, and the delete methods
 * trim a list from a position onward. The found and related lists are emptied by clearing the flag
 * rather than by removing rows.
 */
package me.guide4.app.persist.sql;

import android.content.ContentValues;
import android.content.Context;

import me.guide4.app.model.entity.CatalogItem;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.persist.sql.stmt.Delete;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Update;

public class CatalogManager extends EntityManager<CatalogItem> {

    /**
     * Columns read by selectCatalogItems and the get methods; the paged selects do not apply this
     * list.
     */
    private final static String[] CURSOR_COLUMNS = { "_id", "is_featured", "is_recent", "is_top",
            "position", "guide", "is_found", "is_related" };

    public CatalogManager(final Context ctx) {
        super(CatalogItem.class, ctx);
    }

    public Select<CatalogItem> selectCatalogItems() {
        return select().columns(CURSOR_COLUMNS);
    }

    /**
     * Paging is cumulative rather than offset based: the limit is page times 15 with no offset, so
     * page 1 yields the first 15 featured rows by position and page 3 yields rows 1 to 45. The
     * other paged selects below follow the same scheme with a different flag.
     */
    public AbstractSelect<CatalogItem> selectFeaturedGuides(final int page) {

        Select<CatalogItem> select = select()
                .where("is_featured", Is.EQUAL, true)
                .orderBy("position", true)
                .limit(page * 15);
        return select;
    }

    public Select<CatalogItem> selectTopGuides(final int page) {

        Select<CatalogItem> select = select()
                .where("is_top", Is.EQUAL, true)
                .orderBy("position", true)
                .limit(page * 15);
        return select;
    }

    public Select<CatalogItem> selectRecentGuides(final int page) {

        Select<CatalogItem> select = select()
                .where("is_recent", Is.EQUAL, true)
                .orderBy("position", true)
                .limit(page * 15);
        return select;
    }


    public AbstractSelect<CatalogItem> selectFoundGuides(final int page) {

        Select<CatalogItem> select = select()
                .where("is_found", Is.EQUAL, true)
                .orderBy("position", true)
                .limit(page * 15);
        return select;
    }

    public Select<CatalogItem> selectRelatedGuides(final int page) {

        Select<CatalogItem> select = select()
                .where("is_related", Is.EQUAL, true)
                .orderBy("position", true)
                .limit(page * 15);
        return select;
    }


    /**
     * Both where conditions apply, so this returns the first featured row at exactly this
     * position; the get methods below differ only in the flag they test.
     */
    public CatalogItem getFeaturedGuide(final int position) {
        return readFirst(selectCatalogItems()
                .where("position", Is.EQUAL, position)
                .where("is_featured", Is.EQUAL, true));
    }

    public CatalogItem getTopGuide(final int position) {
        return readFirst(selectCatalogItems()
                .where("position", Is.EQUAL, position)
                .where("is_top", Is.EQUAL, true));
    }

    public CatalogItem getRecentGuide(final int position) {
        return readFirst(selectCatalogItems()
                .where("position", Is.EQUAL, position)
                .where("is_recent", Is.EQUAL, true));
    }

    public CatalogItem getRelatedGuide(final int position) {
        return readFirst(selectCatalogItems()
                .where("position", Is.EQUAL, position)
                .where("is_related", Is.EQUAL, true));
    }

    public CatalogItem getFoundGuide(final int position) {
        return readFirst(selectCatalogItems()
                .where("position", Is.EQUAL, position)
                .where("is_found", Is.EQUAL, true));
    }

    /**
     * Removes every featured row whose position is fromPosition or higher, so fromPosition 15
     * keeps only positions below 15. The whole row is deleted, including any other flags it
     * carries.
     */
    public void deleteFeaturedGuides(final int fromPosition) {
        Delete<CatalogItem> delete = delete()
                .where("position", Is.GREATER_OR_EQUAL, fromPosition)
                .where("is_featured", Is.EQUAL, true);
        delete.execute();
    }

    public void deleteTopGuides(final int fromPosition) {
        Delete<CatalogItem> delete = delete()
                .where("position", Is.GREATER_OR_EQUAL, fromPosition)
                .where("is_top", Is.EQUAL, true);
        delete.execute();
    }

    public void deleteRecentGuides(final int fromPosition) {
        Delete<CatalogItem> delete = delete()
                .where("position", Is.GREATER_OR_EQUAL, fromPosition)
                .where("is_recent", Is.EQUAL, true);
        delete.execute();
    }

    public void deleteRelatedGuides(final int fromPosition) {
        Delete<CatalogItem> delete = delete()
                .where("position", Is.GREATER_OR_EQUAL, fromPosition)
                .where("is_related", Is.EQUAL, true);
        delete.execute();
    }

    /**
     * Despite the name, no row is removed: is_found is set to false on every found row, so those
     * items drop out of selectFoundGuides while staying in any other list.
     */
    public void deleteFoundGuides() {
        Update<CatalogItem> update = update().where("is_found", Is.EQUAL, true);
        ContentValues cv = new ContentValues();
        cv.put("is_found", false);
        update.setValues(cv).execute();
    }

    public void clearRelatedGuides() {
        Update<CatalogItem> update = update().where("is_related", Is.EQUAL, true);
        ContentValues cv = new ContentValues();
        cv.put("is_related", false);
        update.setValues(cv).execute();
    }
}
