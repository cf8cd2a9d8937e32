/*
 * Lists a guide's points of interest with a distance separator between each neighbouring pair. The
 * items are POI keys, but rows interleave them: even positions are POI rows and odd positions are
 * separators. getCount, getItem, getItemViewType and isEnabled all translate between row positions
 * and item indexes. Separator rows show the straight-line distance between the POIs above and
 * below them.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.adapter.tag.InterestRowTag;
import me.guide4.app.ui.adapter.tag.InterestSeparatorRowTag;
import me.guide4.app.util.StringUtils;

import org.droidparts.adapter.widget.ArrayAdapter;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.Strings;
import org.droidparts.util.ui.ViewUtils;

public class InterestAdapter extends ArrayAdapter<String> {

	@InjectDependency
	private MediaManager mediaManager;
	@InjectDependency
	private PurchasedGuideManager purchasedGuideManager;

	private Guide guide;
	
	private MaskTransform maskTransform;

	public InterestAdapter(Context ctx, Guide guide) {
		super(ctx);

		this.guide = guide;

		// For a sample download the list holds at most one key; otherwise it holds every POI key
		// in map order.
		PurchasedGuide dbGuide = purchasedGuideManager.selectPurchasedGuide(guide.gid);
		if (dbGuide.isDownloadSample) {
			// a sample only shows the first poi that has media
			for (String key : guide.pois.keySet()) {
				Poi poi = guide.pois.get(key);
				if (poi.hasMedia()) {
					setContent(Arrays.asList(key));
					break;
				}
			}
		} else {
			setContent(guide.pois.keySet());
		}

		// One mask transform is built once and shared by every row's image load.
		maskTransform = new MaskTransform(getContext(), R.drawable.geofence_mask);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);

		if (type == 0) { // interest row

			InterestRowTag rowTag;

			if (convertView == null || !(convertView.getTag() instanceof InterestRowTag)) {
				convertView = getLayoutInflater().inflate(R.layout.interests_row, null);
				rowTag = new InterestRowTag(convertView);
				convertView.setTag(rowTag);
			} else {
				rowTag = (InterestRowTag) convertView.getTag();
			}

			final String poiId = getItem(position);
			Poi poi = guide.pois.get(poiId);

			File imageFile = mediaManager.getImageForPoi(guide, poiId);

			if (imageFile != null) {

				Picasso.with(getContext())
				.load(imageFile)
				.config(Bitmap.Config.RGB_565)
				.skipMemoryCache()
				.resizeDimen(R.dimen.interest_row_padding_left, R.dimen.interest_row_height)
				.transform(maskTransform)
				.centerCrop()
				.noFade()
				.into(rowTag.imageView);
			} else {
				// A recycled row drops the image, and any load still running, of the POI it showed.
				Picasso.with(getContext()).cancelRequest(rowTag.imageView);
				rowTag.imageView.setImageDrawable(null);
			}

			rowTag.titleView.setText(poi.name);

			if (Strings.isEmpty(poi.description)) {
				rowTag.titleView.setMaxLines(2);
				rowTag.titleView.setLines(2);
				ViewUtils.setGone(true, rowTag.descriptionView);
			}
			else {
				rowTag.titleView.setMaxLines(1);
				rowTag.titleView.setLines(1);
				rowTag.descriptionView.setText(poi.description);
				ViewUtils.setGone(false, rowTag.descriptionView);
			}

			String category;
			// The category becomes a drawable name: null or empty gives ico_int_other, and
			// "Bus-stop Area" gives ico_int_bus_stop_area.
			if (poi.category == null || poi.category.equals("")) {
				category = "other";
			}
			else {
				category = poi.category.replace("-", "_").replace(" ", "_").toLowerCase(Locale.US);
			}
			String rid = "ico_int_" + category;
			// getIdentifier returns 0 when no drawable has that name.
			int resId = getContext().getResources().getIdentifier(rid, "drawable", getContext().getPackageName());
			rowTag.categoryView.setImageResource(resId);

		} else { // separator row

			InterestSeparatorRowTag separatorTag;

			if (convertView == null || !(convertView.getTag() instanceof InterestSeparatorRowTag)) {
				convertView = getLayoutInflater().inflate(R.layout.interests_separator_row, null);
				separatorTag = new InterestSeparatorRowTag(convertView);
				convertView.setTag(separatorTag);
			} else {
				separatorTag = (InterestSeparatorRowTag) convertView.getTag();
			}

			// An odd position p sits between items (p-1)/2 and (p+1)/2; for p = 3 that is items 1
			// and 2, so a separator always has a POI on each side.
			final Poi upperPoi = guide.pois.get(getItem(position - 1));
			final Poi downPoi = guide.pois.get(getItem(position + 1));

			Location upper = new Location(upperPoi.name);
			upper.setLatitude(upperPoi.point.latitude);
			upper.setLongitude(upperPoi.point.longitude);
			
			Location down = new Location(downPoi.name);
			down.setLatitude(downPoi.point.latitude);
			down.setLongitude(downPoi.point.longitude);
			
			// distanceTo computes the distance in metres from the two coordinates alone; the
			// Location names only label them.
			double meters = upper.distanceTo(down);

			
			separatorTag.titleView.setText(StringUtils.formatAsDistance(getContext(), meters));

		}

		return convertView;
	}

	@Override
	public int getCount() {
		// n POIs give 2n-1 rows, that is n POI rows plus n-1 separators; one item gives one row
		// and none gives zero.
		int count = super.getCount();
		if (count > 1) {
			count = count*2 - 1;
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows are POIs (type 0) and odd rows are separators (type 1).
		return position % 2;
	}

	@Override
	public String getItem(int position) {
		// Integer division maps a POI row and the separator after it to the same item: rows 2 and
		// 3 both give item 1.
		return super.getItem(position / 2);
	}

	@Override
	public boolean isEnabled(int position) {
		// Separators can't be clicked or selected; areAllItemsEnabled returns false, so the
		// ListView asks row by row.
		return position % 2 == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

}
