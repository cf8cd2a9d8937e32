/*
 * Pages through a guide's images full screen: either all of the guide's images or only those of
 * one POI. The constructor builds a list of image media keys. Each page creates a zoomable photo
 * view for one key, loads the file into it and adds it to the pager. A tap on any photo is passed
 * to the Listener.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {

	@InjectDependency
	private MediaManager mediaManager;
	@InjectDependency
	private GuideDownloadManager guideDownloadManager;

	private Listener listener;

	private Context ctx;

	private Guide guide;
	private int gid;

	private ArrayList<String> photos = new ArrayList<String>();

	public PhotoPagerAdapter(Context ctx, int gid, String poiId) {

		// PagerAdapter gets no injection of its own, so the dependencies are filled here before
		// guideDownloadManager is used.
		Injector.inject(ctx, this);

		this.ctx = ctx;
		this.gid = gid;
		this.guide = guideDownloadManager.getPurchasedGuide(gid);

		ArrayList<String> medias;

		// A null or empty poiId means every media key of the guide; otherwise it is the POI's own
		// media list. Either way only image mime types are kept.
		if (TextUtils.isEmpty(poiId)) {
			medias = new ArrayList<String>(guide.media.keySet());
		}
		else {
			medias = guide.pois.get(poiId).media;
		}

		for (String key : medias) {
			Meta meta = guide.media.get(key);
			if (mediaManager.isSupportedImageMime(meta.mime)) {
				photos.add(key);
			}
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String key = photos.get(position);
		PhotoView photoView = new PhotoView(container.getContext());
		photoView.setOnPhotoTapListener(this);
		File media = mediaManager.getMediaForGuide(gid, key);
		Picasso.with(ctx)
		.load(media)
		.config(Bitmap.Config.RGB_565)
		.skipMemoryCache()
		.into(photoView);
		// The view itself is the page key returned to the pager, so isViewFromObject compares by
		// identity and destroyItem removes that same view.
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		if (listener != null) {
			listener.doToggleInfo();
		}
	}

	public String getItem(int position) {
		return photos.get(position);
	}

	public String getDescription(int position) {
		String key = photos.get(position);
		Meta meta = guide.media.get(key);
		// Returns the media item's name as that page's caption.
		return meta.name;
	}

	public interface Listener {
		void doToggleInfo();
	}

}
