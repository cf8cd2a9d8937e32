/*
 * A navigation-drawer fragment that shows the signed-in user's balance, name, email and avatar,
 * with a lock toggle that reveals a form for renaming the account and changing the password.
 * populateView copies the session from prefsManager into the session field, and setAvatar and
 * updateAccount both read that field, so populateView must run first; onActivityCreated keeps that
 * order. Edits are checked on focus loss and on editor actions, then sent by UpdateUserAccountTask
 * or ChangePasswordTask, whose callbacks store the result and redraw the views. Event-bus
 * registration in onCreate is paired with removal in onDestroy, and taps on avatar, logout and
 * credits go to the host activity through Listener.
 */
package me.guide4.app.ui.fragment.drawer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.Session;
import me.guide4.app.model.UserAccount;
import me.guide4.app.model.request.AccountRequest;
import me.guide4.app.model.request.PasswordRequest;
import me.guide4.app.model.rest.RequestError;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.task.account.ChangePasswordTask;
import me.guide4.app.task.account.DownloadAvatarTask;
import me.guide4.app.task.account.UpdateUserAccountTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.activity.user.TransactionsActivity;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.KeyboardUtils;
import me.guide4.app.util.StringUtils;

import org.apache.http.HttpStatus;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.util.ui.ViewUtils;

/**
 * Serves as its own focus, checked-change and editor-action listener; populateView attaches it to
 * the toggle and edit fields.
 */
public class UserDrawerFragment extends AbstractDrawerFragment implements View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

	@InjectDependency
	private AnalyticManager analyticManager;
	@InjectDependency
	private DialogFactory dialogFactory;
	@InjectDependency
	private MediaManager mediaManager;

	/**
	 * Filled with the host activity, so that activity has to implement Listener for the avatar,
	 * logout and credits taps to do anything.
	 */
	@InjectParentActivity
	private Listener listener;

	/**
	 * click = true routes taps on the balance to onClick, which opens the transactions screen.
	 */
	@InjectView(id = R.id.balance_text_view, click = true)
	private TypefaceTextView creditsView;

	@InjectView(id = R.id.header_username_text_view)
	private TypefaceTextView usernameView;

	@InjectView(id = R.id.header_email_text_view)
	private TypefaceTextView emailView;

	@InjectView(id = R.id.locked_layout)
	private View lockedView;

	@InjectView(id = R.id.unlocked_layout)
	private View unlockedView;

	@InjectView(id = R.id.edit_username_text_view)
	private EditText editUsernameView;

	@InjectView(id = R.id.edit_email_text_view)
	private TypefaceTextView editEmailView;

	@InjectView(id = R.id.edit_old_password_text_view)
	private EditText editOldPasswordView;

	@InjectView(id = R.id.edit_new_password_text_view)
	private EditText editNewPasswordView;

	@InjectView(id = R.id.edit_confirm_password_text_view)
	private EditText editConfirmPasswordView;

	@InjectView(click = true, id = R.id.lock_toggle_button)
	private ToggleButton btnEdit;

	@InjectView(click = true, id = R.id.credits_button)
	private ImageButton btnCredits;

	@InjectView(click = true, id = R.id.logout_button)
	private ImageButton btnLogout;

	@InjectView(click = true, id = R.id.avatar_image_view)
	private ImageView imageView;

	/**
	 * Copy of the stored session; it stays null until populateView runs, and setAvatar or
	 * updateAccount called before that would throw on session.account.
	 */
	private Session session;

	/**
	 * Kept so that a newer rename can cancel one that is still running.
	 */
	private UpdateUserAccountTask updateUserAccountTask;

	public static UserDrawerFragment getInstance() {
		return new UserDrawerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.registerAnnotatedReceiver(this);
	}

	@Override
	public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.drawer_user, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// populateView must come first because setAvatar reads session; this call then also starts
		// a download of the avatar.
		populateView();
		setAvatar(true);
	}

	@Override
	public void onDestroy() {
		EventBus.unregisterAnnotatedReceiver(this);
		super.onDestroy();
	}

	/**
	 * One receiver handles both events and picks the action by name: an avatar change only reloads
	 * the file from storage with no download, while a credits change rereads the whole session and
	 * refills every view.
	 */
	@ReceiveEvents(name = { "event_avatar_changed", "event_credits_changed" })
	public void onAvatarChanged(String eventName) {
		if (TextUtils.equals(eventName, "event_avatar_changed")) {
			setAvatar(false);
		} else if (TextUtils.equals(eventName, "event_credits_changed")) {
			populateView();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.avatar_image_view:
				listener.doChangeAvatar();
				break;
			case R.id.logout_button:
				listener.doLogout();
				break;
			case R.id.credits_button:
				listener.doPurchaseProduct();
				analyticManager.buyCredits();
				break;
			case R.id.balance_text_view:
				startActivity(new Intent(activity, TransactionsActivity.class));
				break;
			default:
				// Ids with no case here are left to the base class.
				super.onClick(view);
				break;
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked means unlocked: the edit form is shown and the read-only header is hidden.
		showFormView(isChecked);
	}

	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Soft-keyboard actions usually arrive with a null KeyEvent, hence the null check before
		// reading the key code. A hardware Enter comes down and up; only its press sends.
		if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
				&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// Only the confirm field and the username field have this listener, so the else branch
			// always belongs to the username.
			if (textView == editConfirmPasswordView) {
				if (validatePasswordFields()) {
					updatePassword();
				}
			} else {
				if (validateNameFields()) {
					updateAccount();
				}
			}
		}
		// Returns false so the action is not consumed and the editor's default handling still
		// runs.
		return false;
	}

	/**
	 * On focus loss each field is marked or cleared, but only the username branch sends anything;
	 * password fields are checked here and sent only from onEditorAction.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			String password;
			String newPassword;
			String confirmedPassword;
			switch (view.getId()) {
				case R.id.edit_username_text_view:
					setNormalState(editUsernameView);
					if (editUsernameView.getText().toString().length() == 0) {
						Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
						setErrorState(editUsernameView);
					} else {
						// updateAccount sends nothing when the name equals the stored one, so
						// leaving the field unchanged makes no request.
						updateAccount();
					}
					break;
				case R.id.edit_old_password_text_view:
					setNormalState(editOldPasswordView);
					setNormalState(editNewPasswordView);
					setNormalState(editConfirmPasswordView);
					password = editOldPasswordView.getText().toString();
					if (TextUtils.isEmpty(password)) {
						Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
						setErrorState(editOldPasswordView);
					}
					break;
				case R.id.edit_new_password_text_view:
					setNormalState(editOldPasswordView);
					setNormalState(editNewPasswordView);
					setNormalState(editConfirmPasswordView);
					newPassword = editNewPasswordView.getText().toString();
					if (TextUtils.isEmpty(newPassword)) {
						Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
						setErrorState(editNewPasswordView);
					}
					break;
				case R.id.edit_confirm_password_text_view:
					setNormalState(editOldPasswordView);
					setNormalState(editNewPasswordView);
					setNormalState(editConfirmPasswordView);
					password = editOldPasswordView.getText().toString();
					newPassword = editNewPasswordView.getText().toString();
					confirmedPassword = editConfirmPasswordView.getText().toString();
					// The order matters: a mismatch is reported before length, so new "abc" and
					// confirm "abd" show a mismatch, while "abc" twice shows too short; the old
					// password's length is not checked on this path.
					if (!newPassword.equals(confirmedPassword)) {
						setErrorState(editNewPasswordView);
						setErrorState(editConfirmPasswordView);
						Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
					} else if (newPassword.length() < 6) {
						setErrorState(editNewPasswordView);
						setErrorState(editConfirmPasswordView);
						Toast.makeText(getActivity(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(password)) {
						Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
						setErrorState(editOldPasswordView);
					}
					break;
				default:
					break;
			}
		}
	}

	private void populateView() {
		// Rereading the session here keeps the header current after a credits event or a
		// successful rename.
		session = prefsManager.getSession();

		setAvatar(false);

		creditsView.setText(StringUtils.formatAsAmount(session.account.balance));
		usernameView.setText(session.account.displayName);
		emailView.setText(session.account.email);

		// Listeners are set again on every refresh, and each set replaces the previous one, so
		// repeated calls do not stack handlers.
		btnEdit.setOnCheckedChangeListener(this);
		editUsernameView.setText(session.account.displayName);
		editUsernameView.setOnEditorActionListener(this);
		editEmailView.setText(session.account.email);

		editConfirmPasswordView.setOnEditorActionListener(this);
		editOldPasswordView.setOnFocusChangeListener(this);
		editNewPasswordView.setOnFocusChangeListener(this);
		editConfirmPasswordView.setOnFocusChangeListener(this);
		editUsernameView.setOnFocusChangeListener(this);
		// Each password field gets the default typeface and a masking transformation so its text
		// shows as dots.
		editOldPasswordView.setTypeface(Typeface.DEFAULT);
		editOldPasswordView.setTransformationMethod(new PasswordTransformationMethod());
		editNewPasswordView.setTypeface(Typeface.DEFAULT);
		editNewPasswordView.setTransformationMethod(new PasswordTransformationMethod());
		editConfirmPasswordView.setTypeface(Typeface.DEFAULT);
		editConfirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void showFormView(boolean isChecked) {
		// The two layouts get opposite visibility, so exactly one of them is shown.
		ViewUtils.setGone(!isChecked, unlockedView);
		ViewUtils.setGone(isChecked, lockedView);
	}

	/**
	 * Padding is read before and restored after, because replacing a view's background can change
	 * its padding.
	 */
	private void setEditTextBackground(EditText editText, int colorId) {
		int paddingBottom = editText.getPaddingBottom();
		int paddingTop = editText.getPaddingTop();
		int paddingRight = editText.getPaddingRight();
		int paddingLeft = editText.getPaddingLeft();
		editText.setBackgroundColor(getResources().getColor(colorId));
		editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private void setNormalState(EditText editText) {
		setEditTextBackground(editText, R.color.white);
	}

	private void setErrorState(EditText editText) {
		// setBackground exists from API 16 (Jelly Bean) on; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			editText.setBackground(getActivity().getResources().getDrawable(R.drawable.error_edittext_bg));
		} else {
			editText.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.error_edittext_bg));
		}
	}

	/**
	 * Returns true only when all checks pass; each failing branch resets the marks, marks the bad
	 * fields, shows one message and passes all three fields to KeyboardUtils.clearFocus.
	 */
	private boolean validatePasswordFields() {
		boolean isValid = false;

		setNormalState(editOldPasswordView);
		setNormalState(editNewPasswordView);
		setNormalState(editConfirmPasswordView);

		String oldPassword = editOldPasswordView.getText().toString();
		String newPassword = editNewPasswordView.getText().toString();
		String confirmedPassword = editConfirmPasswordView.getText().toString();
		// All three fields empty counts as nothing entered: no message, no marks, and the result
		// is false.
		if (TextUtils.isEmpty(oldPassword) && TextUtils.isEmpty(newPassword) && TextUtils.isEmpty(confirmedPassword)) {
		} else if (TextUtils.isEmpty(oldPassword)) {
			Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
			setErrorState(editOldPasswordView);

			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
		} else if (TextUtils.isEmpty(newPassword)) {
			Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
			setErrorState(editNewPasswordView);

			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
		} else if (TextUtils.isEmpty(confirmedPassword)) {
			Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
			setErrorState(editConfirmPasswordView);

			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
		} else if (oldPassword.length() < 6) {
			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
			setErrorState(editOldPasswordView);
			Toast.makeText(getActivity(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
		} else if (!newPassword.equals(confirmedPassword)) {
			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
			setErrorState(editNewPasswordView);
			setErrorState(editConfirmPasswordView);
			Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
		} else if (newPassword.length() < 6) {
			KeyboardUtils.clearFocus(editOldPasswordView, getActivity());
			KeyboardUtils.clearFocus(editNewPasswordView, getActivity());
			KeyboardUtils.clearFocus(editConfirmPasswordView, getActivity());
			setErrorState(editNewPasswordView);
			setErrorState(editConfirmPasswordView);
			Toast.makeText(getActivity(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * An empty name shows an error and returns false; any non-empty name is valid.
	 */
	private boolean validateNameFields() {
		boolean isValid = false;

		setNormalState(editUsernameView);

		if (editUsernameView.getText().toString().length() == 0) {
			Toast.makeText(getActivity(), R.string.error_account_invalid, Toast.LENGTH_SHORT).show();
			KeyboardUtils.clearFocus(editUsernameView, getActivity());
			setErrorState(editUsernameView);
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Sends the old and new passwords; the confirm field was used only for validation.
	 */
	private void updatePassword() {
		PasswordRequest request = new PasswordRequest();

		request.oldPassword = editOldPasswordView.getText().toString();
		request.password = editNewPasswordView.getText().toString();

		AsyncTaskResultListener<String> listener = new AsyncTaskResultListener<String>() {

			@Override
			public void onAsyncTaskSuccess(String response) {

				// Unchecking fires onCheckedChanged, which hides the form; updateAccount then also
				// sends a pending name change, and the fields are cleared afterwards.
				btnEdit.setChecked(false);
				updateAccount();

				editNewPasswordView.setText("");
				editConfirmPasswordView.setText("");
				editOldPasswordView.setText("");
			}

			@Override
			public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errorList) {
				// 400 marks the new-password fields without a dialog, 409 marks the old field and
				// shows a wrong-old-password dialog, and any other failure shows the server's
				// error list.
				if (statusCode == HttpStatus.SC_BAD_REQUEST) {
					setErrorState(editNewPasswordView);
					setErrorState(editConfirmPasswordView);
				} else if (statusCode == HttpStatus.SC_CONFLICT) {
					setErrorState(editOldPasswordView);
					dialogFactory.showErrorDialog(getString(R.string.error_wrong_old_password));
				} else {
					dialogFactory.showErrorDialog(errorList);
				}
			}
		};
		new ChangePasswordTask(activity, request, listener).execute();
	}

	private void updateAccount() {
		boolean isAccountUpdated = false;

		// Only a change against the stored display name starts a request; an identical name does
		// nothing.
		if (!editUsernameView.getText().toString().equals(session.account.displayName)) {
			isAccountUpdated = true;
		}

		if (isAccountUpdated) {

			if (updateUserAccountTask != null && updateUserAccountTask.getStatus() == AsyncTask.Status.RUNNING) {
				// cancel(false) marks the older task cancelled without interrupting its thread.
				updateUserAccountTask.cancel(false);
			}

			AccountRequest request = new AccountRequest();
			request.displayName = editUsernameView.getText().toString();

			AsyncTaskResultListener<UserAccount> listener = new AsyncTaskResultListener<UserAccount>() {
				@Override
				public void onAsyncTaskSuccess(UserAccount response) {

					// The session is read again from prefsManager and only its account is
					// replaced, so other session data that changed in the meantime is kept before
					// saving.
					session = prefsManager.getSession();

					session.account = response;

					prefsManager.setSession(session);

					populateView();
				}

				@Override
				public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errorList) {
					if (statusCode == HttpStatus.SC_BAD_REQUEST) {
						// A 400 marks only the username field; other failures show the server's
						// error list.
						setErrorState(editUsernameView);
					} else {

						dialogFactory.showErrorDialog(errorList);
					}
				}
			};

			updateUserAccountTask = new UpdateUserAccountTask(activity, request, session.account.uid, listener);
			updateUserAccountTask.execute();
		}
	}

	/**
	 * Always shows whatever avatar file is on disk right away; with forceDownload a download also
	 * starts, and its result later reloads the same file or falls back to the default image.
	 */
	public void setAvatar(boolean forceDownload) {
		final File avatarFile = mediaManager.getAvatarForUser(session.account.uid);

		if (forceDownload) {
			// try to download the avatar from internet
			AsyncTaskResultListener<String> listener = new AsyncTaskResultListener<String>() {

				@Override
				public void onAsyncTaskSuccess(String filePath) {
					// Loads from the avatarFile found before the download started, not from the
					// filePath the task returns.
					setAvatarFile(avatarFile);
				}

				@Override
				public void onAsyncTaskFailure(Exception exception, int statusCode, List<RequestError> errorList) {
					setDefaultAvatar();
				}
			};
			new DownloadAvatarTask(activity, listener).execute();
		}

		// try to load the avatar from storage
		setAvatarFile(avatarFile);
	}

	private void setAvatarFile(File file) {
		// Picasso loads with RGB_565 (2 bytes per pixel instead of 4), sized to the drawer header,
		// masked, centre-cropped and without a fade; skipMemoryCache makes a replaced file at the
		// same path be read again instead of taken from the cache.
		if (file.exists()) {
			imageView.setBackgroundResource(R.drawable.gd_btn_minimal_default);
			MaskTransform maskTransformation = new MaskTransform(activity, R.drawable.ic_drawer_user_avatar_mask);
			Picasso.with(activity).load(file).config(Bitmap.Config.RGB_565)
					.resizeDimen(R.dimen.drawer_header_width, R.dimen.drawer_header_height).transform(maskTransformation)
					.centerCrop().placeholder(R.drawable.ic_drawer_user_empty_avatar).skipMemoryCache().noFade().into(imageView);
		} else {
			setDefaultAvatar();
		}
	}

	private void setDefaultAvatar() {
		imageView.setBackgroundResource(R.drawable.ic_drawer_user_empty_avatar);
		// Clearing the image drawable removes any earlier avatar so the empty-avatar background
		// shows.
		imageView.setImageDrawable(null);
	}

	/**
	 * Implemented by the host activity; onClick calls these for the avatar, logout and credits
	 * buttons.
	 */
	public static interface Listener {
		public void doChangeAvatar();

		public void doLogout();

		public void doPurchaseProduct();
	}
}
