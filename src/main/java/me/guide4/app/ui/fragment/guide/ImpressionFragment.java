/*
 * Shows a purchased guide's header and media summary: a masked thumbnail, the name, the locations,
 * and counts of photos, audio stories and videos, above a list from ImpressionAdapter. The guide
 * id comes in through the arguments set by getInstance and is injected into gid. populateView runs
 * once the activity exists and loads the guide from the download manager. Row actions come back
 * through ImpressionAdapter.Listener: images open in PhotoActivity, and tracks are matched to
 * their point of interest and passed to the host activity's Listener.
 */
package me.guide4.app.ui.fragment.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.activity.guide.PhotoActivity;
import me.guide4.app.ui.adapter.ImpressionAdapter;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;

public class ImpressionFragment extends Fragment implements
		ImpressionAdapter.Listener {

	public interface Listener {
		void doPlayTrack(int gid, String poi, String mediaId);
	}

	/**
	 * Stores gid under the "gid" key, the same key the bundle injection reads.
	 */
	public static ImpressionFragment getInstance(int gid) {
		ImpressionFragment fragment = new ImpressionFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@InjectParentActivity()
	private Activity activity;

	/**
	 * The same parent activity is injected here as Listener, so the host activity has to implement
	 * that interface.
	 */
	@InjectParentActivity()
	private Listener listener;

	@InjectSystemService
	private LayoutInflater layoutInflater;

	@InjectBundleExtra(key = "gid")
	private int gid;

	// data
	@InjectDependency
	private GuideDownloadManager guideDownloadManager;
	@InjectDependency
	private MediaManager mediaManager;
	private Guide guide;

	// views
	@InjectView(id = R.id.picture)
	private ImageView imageView;
	@InjectView(id = R.id.name)
	private TypefaceTextView titleView;
	@InjectView(id = R.id.location)
	private TypefaceTextView locationView;
	@InjectView(id = R.id.photos)
	private TypefaceTextView photosView;
	@InjectView(id = R.id.stories)
	private TypefaceTextView storiesView;
	@InjectView(id = R.id.videos)
	private TypefaceTextView videosView;
	@InjectView(id = R.id.list)
	private ListView listView;

	// lifecycle

	@Override
	public View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_impression, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateView();
	}

	// private stuff

	private void populateView() {
		// The guide must be available locally, because its thumbnail id, name and gid are read
		// below without a null check.
		guide = guideDownloadManager.getPurchasedGuide(gid);

		MaskTransform maskTransform = new MaskTransform(activity,
				R.drawable.mask_header);

		File thumbnail = mediaManager.getMediaForGuide(gid, guide.thumbnailId);
		// RGB_565 uses half the bytes per pixel of ARGB_8888, and the memory cache is skipped. The
		// header is decoded to the impression header size, centre-cropped and masked.
		Picasso.with(activity).load(thumbnail)
				.config(Bitmap.Config.RGB_565).skipMemoryCache()
				.resizeDimen(R.dimen.impression_header_width, R.dimen.impression_header_height)
				.transform(maskTransform).centerCrop().noFade().into(imageView);

		titleView.setText(guide.name);
		locationView.setText(guide.locationsStr);

		// Counts are read under the keys "images", "audios" and "videos"; a null map shows 0 for
		// all three.
		HashMap<String, Integer> mediaCount = mediaManager
				.getCountMediaForGuide(gid);
		photosView
				.setText(""
						+ (mediaCount != null ? mediaCount.get("images")
								: 0));
		storiesView
				.setText(""
						+ (mediaCount != null ? mediaCount.get("audios")
								: 0));
		videosView
				.setText(""
						+ (mediaCount != null ? mediaCount.get("videos")
								: 0));

		ImpressionAdapter adapter = new ImpressionAdapter(activity, guide.gid);
		adapter.setListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void doShowImage(String id) {
		// Opens PhotoActivity for the tapped image of this guide, with an empty string as the
		// argument between the guide id and the image id.
		Intent intent = PhotoActivity.getIntent(activity, gid, "", id);
		startActivity(intent);
	}
	
	@Override
	public void doPlayTrack(String mediaId) {
		// Finds the point of interest that holds the media so the host can play the track with it;
		// this relies on guide having been set in populateView.
		String poi = mediaManager.getPoiByMediaId(guide, mediaId);
		listener.doPlayTrack(gid, poi, mediaId);
	}

}
