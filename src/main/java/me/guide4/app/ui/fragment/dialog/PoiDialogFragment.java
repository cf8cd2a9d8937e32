/*
 * Shows one point of interest of a purchased guide in a dialog: its name, a masked photo loaded
 * from local media, and two buttons for an overview and for audio. The guide id, point key and an
 * optional cover bitmap travel in the arguments; when the cover is present it is blurred into the
 * dialog background. Button presses go to the parent activity, which must implement Listener, and
 * then close the dialog if it is still visible.
 */
package me.guide4.app.ui.fragment.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import me.guide4.app.R;
import me.guide4.app.graphics.StackBlurManager;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.widget.RoundDoubleView;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.DialogFragment;
import org.droidparts.util.ResourceUtils;

public class PoiDialogFragment extends DialogFragment implements
		View.OnClickListener, RoundDoubleView.Listener {

	/**
	 * coverBitmap may be null, in which case no blurred background is drawn; it is stored as a
	 * Parcelable in the arguments.
	 */
	public static PoiDialogFragment getInstance(int gid, String poiKey,
			Bitmap coverBitmap) {
		PoiDialogFragment f = new PoiDialogFragment();

		Bundle args = new Bundle();
		args.putInt("gid", gid);
		args.putString("poi", poiKey);
		args.putParcelable("cover_image", coverBitmap);
		f.setArguments(args);

		return f;
	}

	@InjectDependency
	private GuideDownloadManager guideDownloadManager;
	@InjectDependency
	private MediaManager mediaManager;

	/**
	 * Both fields are filled from the same parent activity, so that activity must implement
	 * Listener.
	 */
	@InjectParentActivity
	private Listener listener;
	@InjectParentActivity
	private Activity activity;

	@InjectView(id = R.id.content, click = false)
	private View contentView;
	@InjectView(id = R.id.title, click = false)
	private TypefaceTextView titleView;
	@InjectView(id = R.id.image, click = false)
	private ImageView imageView;
	@InjectView(id = R.id.control_panel, click = false)
	private RoundDoubleView controlView;
	@InjectView(id = R.id.btn_cancel, click = true)
	private ImageButton btnCancel;

	@InjectBundleExtra(key = "gid")
	private int gid;
	@InjectBundleExtra(key = "poi")
	private String poiKey;
	@InjectBundleExtra(key = "cover_image")
	private Bitmap coverImage;

	public interface Listener {
		public void doPoiOverview(String poiKey);

		public void doPoiPlayAudio(String poiKey);
	}

	public PoiDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_guide_poi, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (coverImage != null) {
			StackBlurManager stackBlurManager = new StackBlurManager(coverImage);
			// The blur radius is 3 dp converted to pixels, so on a screen of density 2.0 it
			// becomes 6.
			int radius = ResourceUtils.dpToPx(activity, 3);
			Bitmap coverBitmap = stackBlurManager.process(radius,
					getResources().getColor(R.color.black_shadow));
			Drawable backDrawable = new BitmapDrawable(getResources(),
					coverBitmap);
			// setBackground exists only from API 16; older releases need setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				contentView.setBackground(backDrawable);
			} else {
				contentView.setBackgroundDrawable(backDrawable);
			}
		}

		// The point is looked up by its key among the pois of the purchased guide with this id.
		Guide guide = guideDownloadManager.getPurchasedGuide(gid);
		Poi poi = guide.pois.get(poiKey);

		titleView.setText(poi.name);

		controlView.setListener(this);

		MaskTransform maskTransform = new MaskTransform(activity, R.drawable.poi_dialog_shape);

		File imageFile = mediaManager.getImageForPoi(gid, poiKey);
		// Loads the photo from its file at the dialog's width and height dimensions, crops it to
		// fill them and cuts it to the dialog shape; RGB_565 uses two bytes per pixel instead of
		// four, and skipMemoryCache keeps the image out of Picasso's memory cache.
		Picasso.with(activity).load(imageFile)
				.config(Bitmap.Config.RGB_565)
				.skipMemoryCache()
				.resizeDimen(R.dimen.poi_dialog_width, R.dimen.poi_dialog_height)
				.transform(maskTransform).centerCrop().noFade()
				.into(imageView);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// dismiss is only called while the dialog is visible, so a tap arriving after it is
			// hidden does nothing.
			if (isVisible()) {
				dismiss();
			}
			break;
		}
	}

	/**
	 * Overview button pressed
	 */
	@Override
	public void onButton1Pressed() {
		// The activity is told first, and only then does the dialog close.
		listener.doPoiOverview(poiKey);
		if (isVisible()) {
			dismiss();
		}
	}

	/**
	 * Audio button pressed
	 */
	@Override
	public void onButton2Pressed() {
		listener.doPoiPlayAudio(poiKey);
		if (isVisible()) {
			dismiss();
		}
	}

}
