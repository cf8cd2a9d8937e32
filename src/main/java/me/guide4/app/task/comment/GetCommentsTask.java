/*
 * Downloads one page of comments for a guide, up to ten per page, and merges each one into the
 * local database, keyed by the server's cid. New comments are inserted and known ones overwrite
 * the stored row. The task then answers with the local query for that guide and page, so the
 * listener reads from the database rather than from the response.
 */
package me.guide4.app.task.comment;

import android.content.Context;

import java.util.List;

import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.CommentManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public class GetCommentsTask extends AbstractAsyncTask<AbstractSelect<Comment>> {
	
	@InjectDependency
	private CommentManager commentManager;
	
	private int gid;
	private int page;

    public GetCommentsTask(Context ctx, int gid, int page, AsyncTaskResultListener<AbstractSelect<Comment>> trl) {
        super(ctx, false, trl);
        Injector.inject(ctx, this);
        
        this.gid = gid;
        this.page = page;
    }

    @Override
    protected AbstractSelect<Comment> onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
    	
		Response<List<Comment>> r = service.getComments(gid, page, 10);
		List<Comment> list = r.data;
		
		// An empty page is not cached and ends the task with an exception instead of returning a
		// query.
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Comment c = list.get(i);
				c.gid = gid;
				c.authorStr = (c.author != null) ? c.author.displayName : "";
				c.authorId = (c.author != null) ? c.author.uid : 0;
				
				// Check if comment already exists in DB
				Comment existingComment = commentManager.selectCommentByCid(c.cid);
				if (existingComment == null) {
					// NEW - create new DB entry for Comment
					commentManager.create(c);
					
				} else {
					// EXISTING - update Comment
					c.id = existingComment.id;
					// Copying the stored id into c first makes this rewrite the existing row
					// instead of adding a duplicate for the same cid.
					commentManager.update(c);
				}
			}
		} else {
			throw new Exception("Empty list");
		}
		
		return commentManager.selectCommentsForGid(gid, page);
    }
}
