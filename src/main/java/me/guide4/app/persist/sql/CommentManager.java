/*
 * Reads stored comments newest first, either all of them or per guide in growing pages of ten, and
 * maps a cid to the local _id to load a single comment.
 */
package me.guide4.app.persist.sql;

import android.content.Context;

import me.guide4.app.model.entity.Comment;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

public class CommentManager extends EntityManager<Comment> {

    private final static String[] CURSOR_COLUMNS = { "_id", "cid", "text", "score", "created",
            "author", "gid", "uid" };

    public CommentManager(final Context ctx) {
        super(Comment.class, ctx);
    }

    public Select<Comment> selectComments() {
        return select().columns(CURSOR_COLUMNS).orderBy("created", false);
    }

    /**
     * The limit is page times 10 with no offset, so page 2 returns the 20 newest comments for gid.
     */
    public Select<Comment> selectCommentsForGid(final int gid, final int page) {
        return selectComments().where("gid", Is.EQUAL, gid).limit(page * 10);
    }

    /**
     * Returns -1 when no row has this cid; selectCommentByCid passes that value on to read
     * unchanged.
     */
    public long getIdForCid(final int cid) {

        Select<Comment> select = select().columns("_id").where("cid", Is.EQUAL, cid);
        long[] ids = readIds(select);
        return ids.length > 0 ? ids[0] : -1;
    }

    public Comment selectCommentByCid(final int cid) {

        final long id = getIdForCid(cid);
        return read(id);
    }
}
