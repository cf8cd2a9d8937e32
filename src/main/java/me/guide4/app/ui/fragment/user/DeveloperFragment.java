/*
 * Shows the guides of one author, named by uid and display name in the fragment arguments, under a
 * profile header. Rows come from a local paged query and a background task, both keyed by the same
 * uid and page, and a guides adapter shows them. The header, built in getAdditionalHeader, shows
 * the author's avatar and name. The avatar is fetched from the configured API host and cut to a
 * circle by a mask transform. The list is padded at the top by the action bar height.
 */
package me.guide4.app.ui.fragment.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.GuideManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.GetAuthorGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.ui.fragment.guide.AbstractGuidesListFragment;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.persist.sql.stmt.AbstractSelect;
import org.droidparts.persist.sql.stmt.Select;

public class DeveloperFragment extends AbstractGuidesListFragment<Guide> {

	/**
	 * Both values go into the arguments bundle. The injected fields below read them back by the
	 * same keys, "uid" and "author".
	 */
	public static DeveloperFragment getInstance(int uid, String author) {
		DeveloperFragment fragment = new DeveloperFragment();
		Bundle extras = new Bundle();
		extras.putInt("uid", uid);
		extras.putString("author", author);
		fragment.setArguments(extras);
		return fragment;
	}

	@InjectBundleExtra(key = "uid")
	private int uid;

	@InjectBundleExtra(key = "author")
	private String author;

	@Override
	public int getTopPadding() {
		// The top padding equals the action bar height, read from the activity each time this is
		// called.
		return MiscUtils.getActionBarHeight(activity);
	}

	@Override
	public GuidesAdapter<Guide> getAdapter() {
		return new GuidesAdapter<Guide>(Guide.class, activity, false);
	}

	@InjectDependency
	private GuideManager guideManager;

	@Override
	public Select<Guide> getDbData(int page) {
		// The local query and the task below take the same uid and page, so cached rows and
		// fetched rows describe the same author page.
		return guideManager.selectGuidesByAuthor(uid, page);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<Guide>> getTask(
			AsyncTaskResultListener<AbstractSelect<Guide>> listener, int page) {
		return new GetAuthorGuidesTask(activity, uid, page, listener);
	}

	@InjectSystemService
	private LayoutInflater layoutInflater;

	@InjectDependency
	private PrefsManager prefsManager;

	@Override
	public View getAdditionalHeader() {
		// The header is inflated with a null parent, so its layout params are set by hand.
		// AbsListView params are used because the view becomes a list header.
		View header = layoutInflater.inflate(
				R.layout.fragment_profile_screen_header, null);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		ImageView imageView = (ImageView) header
				.findViewById(R.id.user_avatar_image_view);
		MaskTransform maskTransform = new MaskTransform(activity,
				R.drawable.mask_circle);

		// The avatar address is the API host from preferences plus a fixed path ending in the
		// author's uid. Changing the host setting changes every later avatar request.
		String imageUrl = prefsManager.getApiHost() + "/api/objects/avatar/l/"
				+ uid;
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. The image is resized to the two
		// dimension resources, center-cropped and masked. noFade shows it without the fade-in.
		Picasso.with(activity).load(imageUrl).config(Bitmap.Config.RGB_565)
				.resizeDimen(R.dimen.developer_avatar_width, R.dimen.developer_avatar_height)
				.transform(maskTransform).centerCrop().noFade()
				.into(imageView);

		TextView authorView = (TextView) header
				.findViewById(R.id.user_name_text_view);
		// The name shown comes from the arguments passed to getInstance, not from any loaded
		// guide.
		authorView.setText(author);

		return header;
	}

}
