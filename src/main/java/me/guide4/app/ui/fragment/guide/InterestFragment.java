/*
 * Shows a purchased guide's route header (masked thumbnail, name, locations, distance and
 * duration) above a list of its points of interest from InterestAdapter. getInstance puts the
 * guide id into the arguments, injection reads it into gid, and populateView builds the views once
 * the activity is created. A row click is turned into a point key by the adapter and sent,
 * together with the guide id, to the host activity's Listener.
 */
package me.guide4.app.ui.fragment.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import java.io.File;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.adapter.InterestAdapter;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;

public class InterestFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	public interface Listener {
		void doShowPoi(int gid, String poiKey);
	}

	public static InterestFragment getInstance(int gid) {
		InterestFragment fragment = new InterestFragment();
		Bundle args = new Bundle();
		args.putInt("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@InjectParentActivity()
	private Activity activity;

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
	private InterestAdapter adapter;

	// views
	@InjectView(id = R.id.picture)
	private ImageView imageView;
	@InjectView(id = R.id.name)
	private TypefaceTextView titleView;
	@InjectView(id = R.id.location)
	private TypefaceTextView locationView;
	@InjectView(id = R.id.duration)
	private TypefaceTextView durationView;
	@InjectView(id = R.id.list)
	private ListView listView;

	// lifecycle

	@Override
	public View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_interest, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateView();
	}

	// private stuff

	private void populateView() {
		// The guide is loaded from local storage; it must exist, since its fields are read below
		// without a check.
		guide = guideDownloadManager.getPurchasedGuide(gid);

		MaskTransform maskTransform = new MaskTransform(activity,
				R.drawable.mask_header);

		File thumbnail = mediaManager.getMediaForGuide(gid, guide.thumbnailId);
		Picasso.with(activity).load(thumbnail)
				.config(Bitmap.Config.RGB_565).skipMemoryCache()
				.resizeDimen(R.dimen.interest_header_width, R.dimen.interest_header_height)
				.transform(maskTransform).centerCrop().noFade().into(imageView);

		titleView.setText(guide.name);
		locationView.setText(guide.locationsStr);
		// Length and time are each shown with one decimal, and time is divided by 60 first; for
		// example, a summaryTime of 90 is shown as "1.5".
		durationView.setText(getString(R.string.interest_duration,
				String.format("%.1f", guide.summaryLength),
				String.format("%.1f", guide.summaryTime / 60f)));
		
		// Header and footer are added as non-selectable rows before setAdapter, which older
		// Android versions require for addHeaderView.
		View header = layoutInflater.inflate(R.layout.interest_list_header, null);
		listView.addHeaderView(header, null, false);
		
		View footer = layoutInflater.inflate(R.layout.interest_list_footer, null);
		listView.addFooterView(footer, null, false);
		listView.setOnItemClickListener(this);

		// The adapter is kept in a field because onItemClick reads the point key from it.
		adapter = new InterestAdapter(activity, guide);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on populateView having set adapter and guide before any click can arrive.
		String poiKey = adapter.getItem(position);
		listener.doShowPoi(guide.gid, poiKey);
	}
	
}
