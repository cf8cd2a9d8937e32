/*
 * Pages through the media entries of one POI in a purchased guide, building one page for each
 * media key of that POI. The constructor injects the inflater and both managers, then loads the
 * guide once, and later calls read the POI's media list from it. Each page shows the media name
 * and a picture. Image media show their own file, while other media show the POI image under an
 * audio overlay. Taps go to an optional Listener, which either shows an image or plays a track
 * depending on the media type.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import me.guide4.app.R;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.widget.TypefaceTextView;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;

public class PoiMediaPagerAdapter extends PagerAdapter {

    @InjectSystemService
    private LayoutInflater layoutInflater;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private MediaManager mediaManager;

    private Context ctx;
    private Listener listener;
    private Guide guide;

    private int gid;
    private String poiId;

    public PoiMediaPagerAdapter(Context ctx, int gid, String poiId) {
        Injector.inject(ctx, this);

        this.ctx = ctx;

        this.gid = gid;
        this.poiId = poiId;
        // The guide is looked up once. getCount and instantiateItem read guide.pois without a null
        // check, so the gid must name a purchased guide that contains poiId.
        this.guide = guideDownloadManager.getPurchasedGuide(gid);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With a null parent, the inflater does not apply the layout root's layout params. The
        // pager's container sizes the page instead.
        View v = layoutInflater.inflate(R.layout.poi_detail_media_item, null);
        if (v != null) {
            // position runs from 0 to getCount()-1 and indexes the POI's media key list. That key
            // then finds the Meta in the guide-wide media map.
            final String mediaKey = guide.pois.get(poiId).media.get(position);
            final Meta meta = guide.media.get(mediaKey);

            TypefaceTextView descriptionView = (TypefaceTextView) v.findViewById(R.id.media_description);
            descriptionView.setText(meta.name);

            FrameLayout typeView = (FrameLayout) v.findViewById(R.id.poi_type);
            ImageView imageView = (ImageView) v.findViewById(R.id.poi_image);

            // Images show themselves; other media fall back to the POI image with a type overlay
            File imageFile;
            if (mediaManager.isSupportedImageMime(meta.mime)) {
                imageFile = mediaManager.getMediaForGuide(gid, mediaKey);
                // Image pages carry no overlay; the picture itself is the content.
                typeView.setForeground(null);
            } else {
                // Non-image media borrow the POI's own picture, and the audio drawable marks them.
                // This happens whatever the exact non-image mime is.
                imageFile = mediaManager.getImageForPoi(gid, poiId);
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.media_audio);
                typeView.setForeground(drawable);
            }

            // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. skipMemoryCache keeps these
            // decodes out of Picasso's memory cache. The image is resized to the dimen resources
            // and then centre-cropped to fill them.
            Picasso.with(ctx).load(imageFile)
                    .config(Bitmap.Config.RGB_565).skipMemoryCache()
                    .resizeDimen(R.dimen.poi_detail_media_item_width, R.dimen.poi_detail_media_item_height)
                    .centerCrop().noFade().into(imageView);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored. A mime that is neither a supported
                    // image nor a supported audio type also does nothing.
                    if (listener != null) {
                        if (mediaManager.isSupportedImageMime(meta.mime)) {
                            listener.doShowImage(mediaKey);
                        } else if (mediaManager.isSupportedAudioMime(meta.mime)) {
                            listener.doPlayTrack(mediaKey);
                        }
                    }
                }
            });

            // The inflated view is both the page and the key object returned to the pager;
            // isViewFromObject matches the two.
            container.addView(v, 0);
        }

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        View view = (View) o;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        // The page count follows the POI's media list, so it must agree with the indexing in
        // instantiateItem.
        return guide.pois.get(poiId).media.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // View does not override equals, so this is an identity check.
        return view.equals(object);
    }

    public interface Listener {
        void doShowImage(String mediaKey);
        void doPlayTrack(String mediaKey);
    }
}
