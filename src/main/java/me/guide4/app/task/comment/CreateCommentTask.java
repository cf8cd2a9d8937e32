/*
 * Posts a new comment for one guide to the server and stores the returned comment in the local
 * database. It then fetches that guide again and copies its new rating figures into the local
 * guide row. The listener receives the comment as read back from the database, not the raw server
 * object.
 */
package me.guide4.app.task.comment;

import android.content.Context;

import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.request.CommentRequest;
import me.guide4.app.model.rest.Response;
import me.guide4.app.net.ApiService;
import me.guide4.app.net.ApiServiceHelper;
import me.guide4.app.persist.sql.CommentManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;

public class CreateCommentTask extends AbstractAsyncTask<Comment> {
	
	@InjectDependency
	private CommentManager commentManager;
	@InjectDependency
	private GuideManager guideManager;
	
	private int gid;
	private CommentRequest request;

    /**
     * Injection must run here so that commentManager and guideManager are set before onExecute
     * uses them.
     */
    public CreateCommentTask(Context ctx, int gid, CommentRequest request, AsyncTaskResultListener<Comment> trl) {
        super(ctx, false, trl);
        Injector.inject(ctx, this);
        
        this.gid = gid;
        this.request = request;
    }

    @Override
    protected Comment onExecute() throws Exception {
    	ApiService service = ApiServiceHelper.getService(getContext());
    	
		Response<Comment> r = service.createComment(request, gid);
		Comment comment = r.data;
		// Author name and id are copied into flat fields. A comment without an author gets an
		// empty name and id 0.
		comment.authorStr = (comment.author != null) ? comment.author.displayName : "";
		comment.authorId = (comment.author != null) ? comment.author.uid : 0;
		comment.gid = gid;
		commentManager.create(comment);
		
		Response<Guide> resp = service.getGuide(gid);
		Guide guide = resp.data;
		guideManager.updateRating(guide.gid, guide.rating.comments, 
				guide.rating.score, guide.rating.votes);
		
		return commentManager.read(commentManager.getIdForCid(comment.cid));
    }
}
