/*
 * Lays out a guide's media as list rows of one to four thumbnails, in a repeating 1-2-3-4 pattern.
 * The constructor loads the guide, takes its media values as the flat item list and splits their
 * count into row sizes. getCount, getItemViewType and getView work from that row-size list, not
 * from the flat list. Each slot maps back to a flat index by summing the sizes of earlier rows,
 * and setImage loads that item's thumbnail, adds a type badge and sends clicks to the Listener.
 */
package me.guide4.app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import me.guide4.app.R;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.adapter.tag.Impression4RowTag;
import me.guide4.app.ui.adapter.tag.ImpressionRowTag;
import me.guide4.app.util.MiscUtils;

import org.droidparts.adapter.widget.ArrayAdapter;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.ResourceUtils;

public class ImpressionAdapter extends ArrayAdapter<Meta> {

	@InjectDependency
	private MediaManager mediaManager;
	@InjectDependency
	private GuideDownloadManager guideDownloadManager;

	/**
	 * Number of thumbnails in each list row, in row order; its sum equals the guide's media count
	 * and its size is the adapter's row count.
	 */
	private ArrayList<Integer> itemsPerRow;

	/**
	 * Optional receiver of thumbnail clicks; while it is null, clicks do nothing.
	 */
	private Listener listener;

	private Guide guide;

	public ImpressionAdapter(Context ctx, int gid) {
		super(ctx);
		// Relies on the injected guideDownloadManager being filled by the time super(ctx) returns.
		this.guide = guideDownloadManager.getPurchasedGuide(gid);
		// The flat item order is the iteration order of the media map's values; getMediaKey walks
		// the key set in the same order to find the matching key.
		setContent(new ArrayList<Meta>(guide.media.values()));
		// Must run after guide is set, since it reads guide here and every count and view-type
		// call reads itemsPerRow.
		calculateItemsPerRow();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Type 1 marks a row of four, which has its own layout; every other row shares the
		// three-slot layout.
		if (getItemViewType(position) == 1) {

			Impression4RowTag rowTag;

			// A recycled view whose tag belongs to the other row type is dropped and a fresh
			// layout is inflated.
			if (convertView == null || !(convertView.getTag() instanceof Impression4RowTag)) {
				convertView = getLayoutInflater().inflate(R.layout.impressions_row_4_landscape, null);
				rowTag = new Impression4RowTag(convertView);
				convertView.setTag(rowTag);
			} else {
				rowTag = (Impression4RowTag) convertView.getTag();
			}

			int maxItems = 4;
			if (guide.media.values().size() < 4) {
				maxItems = guide.media.values().size();
			}

			for (int i = 0; i < maxItems; i++) {

				switch (i) {
				case 0:
					setImage(rowTag.imageView1, rowTag.typeView1, position, i);
					break;
				case 1:
					setImage(rowTag.imageView2, rowTag.typeView2, position, i);
					break;
				case 2:
					setImage(rowTag.imageView3, rowTag.typeView3, position, i);
					break;
				case 3:
					setImage(rowTag.imageView4, rowTag.typeView4, position, i);
					break;
				}

			}

		} else {

			ImpressionRowTag rowTag;

			if (convertView == null || !(convertView.getTag() instanceof ImpressionRowTag)) {
				convertView = getLayoutInflater().inflate(R.layout.impressions_row, null);
				rowTag = new ImpressionRowTag(convertView);
				convertView.setTag(rowTag);
			} else {
				rowTag = (ImpressionRowTag) convertView.getTag();
			}

			// Only the first items slots get an image and a click handler.
			int items = itemsPerRow.get(position);

			for (int i = 0; i < items; i++) {

				switch (i) {
				case 0:
					setImage(rowTag.imageView1, rowTag.typeView1, position, i);
					break;
				case 1:
					setImage(rowTag.imageView2, rowTag.typeView2, position, i);
					break;
				case 2:
					setImage(rowTag.imageView3, rowTag.typeView3, position, i);
					break;
				}
			}

			// Weights split the row to match the widths setImage resizes to: one item spans the
			// row, two share it equally, and three take 2/1/1, with unused slots at weight 0.
			switch (items) {
			case 1:
				((LinearLayout.LayoutParams) rowTag.typeView1.getLayoutParams()).weight = 4f;
				((LinearLayout.LayoutParams) rowTag.typeView2.getLayoutParams()).weight = 0f;
				((LinearLayout.LayoutParams) rowTag.typeView3.getLayoutParams()).weight = 0f;
				break;
			case 2:
				((LinearLayout.LayoutParams) rowTag.typeView1.getLayoutParams()).weight = 2f;
				((LinearLayout.LayoutParams) rowTag.typeView2.getLayoutParams()).weight = 2f;
				((LinearLayout.LayoutParams) rowTag.typeView3.getLayoutParams()).weight = 0f;
				break;
			case 3:
				((LinearLayout.LayoutParams) rowTag.typeView1.getLayoutParams()).weight = 2f;
				((LinearLayout.LayoutParams) rowTag.typeView2.getLayoutParams()).weight = 1f;
				((LinearLayout.LayoutParams) rowTag.typeView3.getLayoutParams()).weight = 1f;
				break;
			}

		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Row sizes 1 to 3 give type 0 and size 4 gives type 1; with getViewTypeCount at 2, the
		// ListView keeps separate recycle pools for the two layouts.
		return itemsPerRow.get(position) == 4 ? 1 : 0;
	}

	@Override
	public int getCount() {
		// Counts rows, not media items.
		return itemsPerRow.size();
	}

	/**
	 * Consumes the media count in blocks of ten as rows 1,2,3,4, then handles the remainder with
	 * fixed patterns for 9 down to 5 and a single row for 1 to 4. For 23 items, two blocks give
	 * 1,2,3,4,1,2,3,4 and the remaining 3 becomes one row of 3, nine rows in all. No media gives
	 * an empty list and a count of zero.
	 */
	private void calculateItemsPerRow() {
		itemsPerRow = new ArrayList<Integer>();

		int media = guide.media.size();

		while (media > 0) {
			if (media >= 10) {
				itemsPerRow.add(1);
				itemsPerRow.add(2);
				itemsPerRow.add(3);
				itemsPerRow.add(4);
				media -= 10;
			} else if (media == 9) {
				itemsPerRow.add(2);
				itemsPerRow.add(3);
				itemsPerRow.add(4);
				media -= 9;
			} else if (media == 8) {
				itemsPerRow.add(1);
				itemsPerRow.add(3);
				itemsPerRow.add(4);
				media -= 8;
			} else if (media == 7) {
				itemsPerRow.add(1);
				itemsPerRow.add(2);
				itemsPerRow.add(4);
				media -= 7;
			} else if (media == 6) {
				itemsPerRow.add(2);
				itemsPerRow.add(4);
				media -= 6;
			} else if (media == 5) {
				itemsPerRow.add(2);
				itemsPerRow.add(3);
				media -= 5;
			} else {
				itemsPerRow.add(media);
				media -= media;
			}
		}

	}

	/**
	 * Turns a row and slot into a flat index by adding the sizes of all earlier rows; with rows
	 * 1,2,3,4, row 2 slot 1 is 1+2+1 = 4. Cost grows with the row number.
	 */
	private int getRealPosition(int pos, int posInRow) {
		int start = 0;
		if (pos > 0) {
			for (int i = 0; i < pos; i++) {
				start += itemsPerRow.get(i);
			}
		}
		return start + posInRow;
	}

	private Meta getItem(int pos, int posInRow) {
		return super.getItem(getRealPosition(pos, posInRow));
	}

	/**
	 * Walks the media key set up to the same flat index getItem uses, returning null only when the
	 * index is past the last key.
	 */
	private String getMediaKey(int pos, int posInRow) {

		int i = 0;
		int realPos = getRealPosition(pos, posInRow);

		for (Iterator<String> iterator = guide.media.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if (i == realPos) {
				return key;
			}
			i++;
		}

		return null;
	}

	private void setImage(ImageView imageView, FrameLayout typeView, int pos, final int posInRow) {

		final Meta meta = getItem(pos, posInRow);
		final String mediaKey = getMediaKey(pos, posInRow);
		File imgFile = null;

		// Images show their own file; audio, video and other media show the image of the POI that
		// owns them.
		if (mediaManager.isSupportedImageMime(meta.mime)) {
			imgFile = mediaManager.getMediaForGuide(guide.gid, mediaKey);
		}
		else {
			String poiKey = mediaManager.getPoiByMediaId(guide, mediaKey);
			imgFile = mediaManager.getImageForPoi(guide, poiKey);
		}

		int width = 0;
		// The base slot height is 108dp converted to pixels.
		int height = ResourceUtils.dpToPx(getContext(), 108);

		// Casts the adapter's context, so the adapter must be built with an Activity or this
		// throws ClassCastException.
		Point screenSize = MiscUtils.getScreenSize((Activity) getContext());

		int numberOfImagesInRow = itemsPerRow.get(pos);

		// Slot widths are 1/2, 1/4, 1/4 and 1/2 of the screen, and the last slot is twice as tall.
		// On a 1080px-wide screen that is 540, 270, 270 and 540. A row of three follows its
		// weights 2/1/1: 1/2, 1/4 and 1/4.
		if (getItemViewType(pos) == 1) { // 4 items on the row
			
			switch (posInRow) {
			case 0: width = screenSize.x/2; break;
			case 1: width = screenSize.x/4; break;
			case 2: width = screenSize.x/4; break;
			case 3: width = screenSize.x/2; height = height*2; break;
			}
			
		}
		else {
			if (numberOfImagesInRow == 1) {
				width = screenSize.x;
			}
			else if (numberOfImagesInRow == 2) {
				width = screenSize.x/2;
			}
			else {
				switch (posInRow) {
				case 0: width = screenSize.x/2; break;
				case 1: width = screenSize.x/4; break;
				case 2: width = screenSize.x/4; break;
				}
			}
		}
		
		// RGB_565 uses two bytes per pixel instead of four, and skipMemoryCache keeps these
		// thumbnails out of Picasso's memory cache; the file is cropped to fill the computed slot
		// size.
		Picasso.with(getContext())
		.load(imgFile)
		.config(Bitmap.Config.RGB_565)
		.skipMemoryCache()
		.noFade()
		.resize(width, height)
		.centerCrop()
		.into(imageView);
		
		// Audio and video badges are centred and the gallery badge sits top left; other mime types
		// get no badge set here.
		if (mediaManager.isSupportedAudioMime(meta.mime)) {
			Drawable d = getContext().getResources().getDrawable(R.drawable.thumb_audio_default);
			typeView.setForeground(d);
			typeView.setForegroundGravity(Gravity.CENTER);
		}
		else if (mediaManager.isSupportedVideoMime(meta.mime)) {
			Drawable d = getContext().getResources().getDrawable(R.drawable.thumb_video_default);
			typeView.setForeground(d);
			typeView.setForegroundGravity(Gravity.CENTER);
		}
		else if (mediaManager.isSupportedImageMime(meta.mime)) {
			Drawable d = getContext().getResources().getDrawable(R.drawable.thumb_gallery_default);
			typeView.setForeground(d);
			typeView.setForegroundGravity(Gravity.TOP | Gravity.LEFT);
		}
		
		// The handler captures this slot's meta and key and is replaced on every bind; video and
		// other types do nothing on click.
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (listener != null) {
					if (mediaManager.isSupportedImageMime(meta.mime)) {
						listener.doShowImage(mediaKey);
					}
					else if (mediaManager.isSupportedAudioMime(meta.mime)) {
						listener.doPlayTrack(mediaKey);
					}
				}
				
			}
		});

	}

	/**
	 * Receives the media key of a clicked image or audio thumbnail.
	 */
	public interface Listener {
		void doPlayTrack(String mediaId);
		void doShowImage(String mediaId);
	}

}
