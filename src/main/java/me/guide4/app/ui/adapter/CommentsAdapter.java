/*
 * Binds comment rows from a cursor, read as Comment entities, into a list. newView inflates a row
 * and stores a CommentRowTag of its child views. bindView fills in the author, score, text and
 * relative creation time. It also picks an indicator icon by whether the comment's author is the
 * signed-in account, whose uid is read once in the constructor. Tapping truncated text passes the
 * full text to the Listener given to setListener.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Layout;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.ui.adapter.tag.CommentRowTag;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectDependency;

public class CommentsAdapter extends EntityCursorAdapter<Comment> {

    public interface Listener {
        void doShowCommentDetail(String text);
    }

    private Listener listener;

    /**
     * Stays -1 when no session is stored, so every comment then gets the other-author icon unless
     * its authorId is also -1.
     */
    private int ownerId = -1;

    @InjectDependency
    private PrefsManager prefsMgr;

    public CommentsAdapter(Context ctx) {
        super(ctx, Comment.class);
        Session sess = prefsMgr.getSession();
        if (sess != null) {
            ownerId = sess.account.uid;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void bindView(Context context, View view, final Comment comment) {
        CommentRowTag tag = (CommentRowTag) view.getTag();
        tag.authorView.setText(comment.authorStr);
        tag.ratingView.setRating(comment.score);
        tag.textView.setText(comment.text);
        tag.textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                Layout l = tv.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    if (lines > 0) {
                        // The full text is offered only when the last laid-out line is ellipsized,
                        // meaning the view cut the comment short. A tap on a fully shown comment
                        // does nothing.
                        if (l.getEllipsisCount(lines-1) > 0) {
                            listener.doShowCommentDetail(comment.text);
                        }
                    }
                }
            }
        });
        // The third argument is the minimum resolution in milliseconds. A value of 0 lets very
        // recent comments be shown in seconds.
        CharSequence formatted = DateUtils.getRelativeTimeSpanString(
                comment.created.getTime(),
                System.currentTimeMillis(),
                0);
        tag.dateView.setText(formatted);
        if (ownerId == comment.authorId) {
            tag.indicatorView.setImageResource(R.drawable.comment_green_minus);
        } else {
            tag.indicatorView.setImageResource(R.drawable.comment_grey_plus);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = getLayoutInflater().inflate(R.layout.comment_list_row, null);
        CommentRowTag tag = new CommentRowTag(view);
        view.setTag(tag);
        return view;
    }

    /**
     * No row is selectable as a list item, so taps reach only the text view's own click listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

}
