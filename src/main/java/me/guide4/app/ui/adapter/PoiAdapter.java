/*
 * Shows a list of geofences as POI rows, each with the POI's name, a red category marker and a
 * masked thumbnail. The geofence id is the key into the guide's POI map.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.adapter.tag.PoiRowTag;

import org.droidparts.adapter.widget.ArrayAdapter;
import org.droidparts.annotation.inject.InjectDependency;

public class PoiAdapter extends ArrayAdapter<Geofence> {

	@InjectDependency
	private MediaManager mediaManager;
	@InjectDependency
	private GuideDownloadManager guideDownloadManager;

	private Guide guide;
	private MaskTransform transform;

	public PoiAdapter(Context ctx, int gid, List<Geofence> geofences) {
		super(ctx, geofences);

		this.guide = guideDownloadManager.getPurchasedGuide(gid);
		
		transform = new MaskTransform(getContext(), R.drawable.poi_mask);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PoiRowTag poiTag;

		// There is only one row layout, so any non-null convertView is reused as it is.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.poi_row, null);
			poiTag = new PoiRowTag(convertView);
			convertView.setTag(poiTag);
		} else {
			poiTag = (PoiRowTag) convertView.getTag();
		}

		Geofence geofence = getItem(position);
		String poiKey = geofence.getGeofenceId();

		Poi poi = guide.pois.get(poiKey);

		poiTag.titleView.setText(poi.name);
		
		// The marker is the red variant for the POI's category, drawn as the foreground of the
		// row's type frame.
		Drawable d = mediaManager.getPlayerImageForCategory(poi.category, MediaManager.PoiColor.PoiColorRed);
		poiTag.typeView.setForeground(d);
		
		// The image is resized to the poi_width by poi_height dimensions and cropped to fill, then
		// shaped by the mask built once in the constructor.
		File poiFile = mediaManager.getImageForPoi(guide, poiKey);
		Picasso.with(getContext())
		.load(poiFile)
		.config(Bitmap.Config.RGB_565)
		.skipMemoryCache()
		.resizeDimen(R.dimen.poi_width, R.dimen.poi_height)
		.transform(transform)
		.centerCrop()
		.noFade()
		.into(poiTag.imageView);

		return convertView;
	}

}
