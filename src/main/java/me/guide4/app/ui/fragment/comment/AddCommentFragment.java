/*
 * Lets the signed-in user rate and comment on the guide whose gid arrives in the fragment
 * arguments. populateView shows the session account's name and masked avatar, then wires the
 * keyboard's done or Enter key to addComment, which the menu's add action also calls. addComment
 * checks the input, sends a CreateCommentTask, and on success tells the host activity through
 * Listener. Known server messages are mapped to specific error dialogs.
 */
package me.guide4.app.ui.fragment.comment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.Session;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.request.CommentRequest;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.task.comment.CreateCommentTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;
import org.droidparts.util.ui.ViewUtils;

public class AddCommentFragment extends Fragment implements
		TextView.OnEditorActionListener {
	public interface Listener {
		void didCommentAdded();
	}
	
	@InjectBundleExtra(key = "gid")
	private int gid;
	
	@InjectParentActivity
	private Activity activity;
	@InjectParentActivity
	private Listener listener;

	@InjectDependency
	private PrefsManager prefsManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;
	@InjectDependency
	private DialogFactory dialogFactory;

	@InjectView(id = R.id.comment_avatar)
	private ImageView imageView;
	@InjectView(id = R.id.comment_author)
	private TextView authorView;

	@InjectView(id = R.id.rating_bar)
	private RatingBar ratingView;
	@InjectView(id = R.id.comment_text)
	private EditText textView;

	/**
	 * The gid is stored under the key "gid", which the InjectBundleExtra field reads back when the
	 * fragment is injected.
	 */
	public static AddCommentFragment getInstance(int gid) {
		AddCommentFragment fragment = new AddCommentFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(Bundle state, LayoutInflater inflater,
			ViewGroup root) {
		return inflater.inflate(R.layout.fragment_comment_add, null);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		
		populateView();
	}

	/**
	 * Hides the soft keyboard when the screen stops, since the comment field may still hold focus.
	 */
	@Override
	public void onStop() {
		super.onStop();

		ViewUtils.setKeyboardVisible(textView, false);
	}

	/**
	 * Needs a non-null session with an account, because both are dereferenced without checks.
	 */
	private void populateView() {
		Session session = prefsManager.getSession();
		authorView.setText(session.account.displayName);

		MaskTransform maskTransform = new MaskTransform(activity, R.drawable.avatar_tpl_medium);
		// The avatar URL is built from the configured API host plus the account uid.
		String imageUrl = prefsManager.getApiHost() + "/api/objects/avatar/l/" + session.account.uid;
		Picasso.with(activity)
				.load(imageUrl)
				.config(Bitmap.Config.RGB_565)
				.resizeDimen(R.dimen.comment_avatar_photo_width, R.dimen.comment_avatar_photo_height)
				.transform(maskTransform)
				.centerCrop()
				.noFade()
				.into(imageView);

		textView.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		// The done action or an Enter key press submits. Returning false leaves the editor's
		// default handling in place.
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			addComment();
		}
		return false;
	}
	
	private void addComment() {
		// Rejects only when both the rating and the text are empty, so either one alone is enough.
		// For example, a rating of 3 with no text is sent with text "".
		if (ratingView.getRating() == 0 && TextUtils.isEmpty(textView.getText().toString())) {
			Toast.makeText(getActivity(), R.string.rate_or_comment_required, Toast.LENGTH_SHORT).show();
		} else {
			CommentRequest commentRequest = new CommentRequest();
			commentRequest.score = ratingView.getRating();
			commentRequest.text = textView.getText().toString();
			
			AsyncTaskResultListener<Comment> listener = new AsyncTaskResultListener<Comment>() {

				@Override
				public void onAsyncTaskSuccess(Comment result) {
					// The outer listener is named explicitly because the local variable of the
					// same name shadows it here.
					AddCommentFragment.this.listener.didCommentAdded();
				}

				@Override
				public void onAsyncTaskFailure(Exception error, int code, List<RequestError> errors) {
					// Only the first error is matched, by substring of the server message;
					// anything else shows the full error list (none without a reply).
					if (errors != null && errors.size() > 0) {
						RequestError err = errors.get(0);
						if (err.message.contains("already exists")) {
							dialogFactory.showErrorDialog(R.string.someone_already_commented_this_guide, new Object[0]);
							return;
						} else if (err.message.contains("can not comment")) {
							dialogFactory.showErrorDialog(R.string.you_can_comment_only_your_guide, new Object[0]);
							return;
						}
					}
					dialogFactory.showErrorDialog(errors);
				}
				
			};
			// The task posts the request for this guide's gid and reports back through the
			// listener above.
			new CreateCommentTask(activity, gid, commentRequest, listener).execute();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The add item is made visible only here, so the menu resource presumably starts it
		// hidden.
		MenuItem itemAdd = menu.findItem(R.id.action_add);
		if (itemAdd != null) {
			itemAdd.setVisible(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_comment_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		final int id = item.getItemId();

		switch (id) {
			case R.id.action_add:
				addComment();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
