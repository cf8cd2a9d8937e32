/*
 * Drives a player pager with one page per POI of a purchased guide. Each page shows a masked POI
 * image, a category badge coloured by geofence state, and the distance from the user. The
 * constructor builds one Geofence per POI in the map's key order, and a page position is an index
 * into that list. The update, select and deselect methods map ids back through guide.getPosition,
 * so they assume it returns the same index. Live pages are tracked in a SparseArray, filled by
 * instantiateItem and emptied by destroyItem, so badge and distance updates reach only pages that
 * currently exist.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentatec.ngx.positioner.SKPosition;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.file.MediaManager.PoiColor;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.StringUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;

public class PoiPlayerPagerAdapter extends PagerAdapter {

    @InjectSystemService
    private LayoutInflater layoutInflater;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;

    @InjectDependency
    private MediaManager mediaManager;

    private Context ctx;
    private Listener listener;
    private Guide guide;

    /**
     * Last known user position. It stays null until updateCurrentPosition is called, and until
     * then every distance label is blank.
     */
    private SKPosition currentPosition;
    /**
     * Page currently shown by the pager. updateDistance leaves this page's label empty.
     */
    private int currentPagerPosition = 0;
    /**
     * Matched by id, not by reference, in getDrawableForGeofence; null means nothing is selected.
     */
    private Geofence selectedGeofence;

    private MaskTransform maskTransform;

    /**
     * Keyed by pager position and holding only pages that are instantiated and not yet destroyed.
     */
    private SparseArray<View> views = new SparseArray<View>();
    /**
     * One entry per POI. Index i is page i, and each entry holds the latest geofence state for
     * badge colouring.
     */
    private ArrayList<Geofence> geofences = new ArrayList<Geofence>();

    public PoiPlayerPagerAdapter(Context ctx, int gid) {
        Injector.inject(ctx, this);

        this.ctx = ctx;
        this.guide = guideDownloadManager.getPurchasedGuide(gid);

        // A missing guide or POI map leaves the list empty. getCount is then 0, and no page is
        // ever built.
        if (guide != null && guide.pois != null) {
            for (String poiKey : guide.pois.keySet()) {
                Poi poi = guide.pois.get(poiKey);
                geofences.add(new Geofence(gid, poiKey, poi.point.latitude, poi.point.longitude, 50));
            }
        }

        // A single mask transform is shared by every page image.
        maskTransform = new MaskTransform(ctx, R.drawable.mask_poi_player);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A new position refreshes the distance labels on all live pages.
     */
    public void updateCurrentPosition(SKPosition position) {
        currentPosition = position;
        updateDistance();
    }

    /**
     * Moving to another page shifts which label is blanked, so all live labels are recomputed.
     */
    public void updateCurrentPagerPosition(int position) {
        this.currentPagerPosition = position;
        updateDistance();
    }

    /**
     * Ids that guide.getPosition does not know (-1) are skipped. Known states are stored even when
     * their page is not live, so a later instantiateItem draws the new colour. Only live pages are
     * repainted immediately.
     */
    public void updateGeofences(ArrayList<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            int poiIndex = guide.getPosition(geofence.getGeofenceId());
            if (poiIndex != -1) {
                this.geofences.set(poiIndex, geofence);

                final View v = views.get(poiIndex);
                if (v != null) {
                    FrameLayout typeView = (FrameLayout) v.findViewById(R.id.poi_type);
                    if (typeView != null) {
                        Poi poi = guide.pois.get(geofence.getGeofenceId());
                        Drawable typeDrawable = getDrawableForGeofence(geofence, poi.category);
                        // FILL stretches the badge drawable over the whole frame.
                        typeView.setForegroundGravity(Gravity.FILL);
                        typeView.setForeground(typeDrawable);

                        this.geofences.set(poiIndex, geofence);
                    }
                }
            }
        }
    }

    /**
     * Linear search over the local list by id. TextUtils.equals treats two null ids as equal. It
     * returns the first match or -1, and, unlike the update methods, does not go through
     * guide.getPosition.
     */
    public int getGeofencePosition(Geofence geofence) {
        for (int i = 0; i < geofences.size(); i++) {
            if (TextUtils.equals(geofence.getGeofenceId(), geofences.get(i).getGeofenceId())) {
                return i;
            }
        }

        return -1;
    }

    public void selectGeofence(Geofence geofence) {
        // The selection is stored first, so any later getDrawableForGeofence call paints this id
        // yellow.
        this.selectedGeofence = geofence;

        // Only this geofence's page is repainted here, and it always gets yellow whatever its
        // entered or current state.
        int poiIndex = guide.getPosition(geofence.getGeofenceId());
        if (poiIndex != -1) {
            geofences.set(poiIndex, geofence);

            final View v = views.get(poiIndex);
            if (v != null) {
                FrameLayout typeView = (FrameLayout) v.findViewById(R.id.poi_type);
                if (typeView != null) {
                    Poi poi = guide.pois.get(geofence.getGeofenceId());
                    Drawable typeDrawable = mediaManager.getPlayerImageForCategory(poi.category, PoiColor.PoiColorYellow);
                    typeView.setForegroundGravity(Gravity.FILL);
                    typeView.setForeground(typeDrawable);

                    geofences.set(poiIndex, geofence);
                }
            }
        }
    }

    public void deselectGeofence(Geofence geofence) {
        // The selection is cleared whichever geofence is passed. The passed geofence's page is
        // then repainted from its own state, which is no longer treated as selected.
        this.selectedGeofence = null;

        int poiIndex = guide.getPosition(geofence.getGeofenceId());
        if (poiIndex != -1) {
            geofences.set(poiIndex, geofence);

            final View v = views.get(poiIndex);
            if (v != null) {
                FrameLayout typeView = (FrameLayout) v.findViewById(R.id.poi_type);
                if (typeView != null) {
                    Poi poi = guide.pois.get(geofence.getGeofenceId());
                    Drawable typeDrawable = getDrawableForGeofence(geofence, poi.category);
                    typeView.setForegroundGravity(Gravity.FILL);
                    typeView.setForeground(typeDrawable);

                    geofences.set(poiIndex, geofence);
                }
            }
        }
    }

    /**
     * Walks only live pages. Each key is a pager position, and guide.getPoiKey maps it back to a
     * POI id. Example: with a position known and page 2 showing, pages 1 and 3 get a formatted
     * distance and page 2 gets an empty label.
     */
    private void updateDistance() {
        for (int i = 0; i < views.size(); i++) {
            int key = views.keyAt(i);
            View v = views.get(key);
            String poiKey = guide.getPoiKey(key);

            Poi poi = guide.pois.get(poiKey);

            TypefaceTextView distanceView = (TypefaceTextView) v.findViewById(R.id.poi_distance);

            // The page currently shown in the pager gets no distance label
            if (currentPosition != null && currentPagerPosition != key) {
                // The provider strings are only labels. distanceTo uses the latitudes and
                // longitudes and returns metres, which StringUtils formats.
                Location currentLocation = new Location("current");
                currentLocation.setLatitude(currentPosition.getLatitude());
                currentLocation.setLongitude(currentPosition.getLongitude());
                Location poiLocation = new Location(poi.name);
                poiLocation.setLatitude(poi.point.latitude);
                poiLocation.setLongitude(poi.point.longitude);

                double distance = currentLocation.distanceTo(poiLocation);
                distanceView.setText(StringUtils.formatAsDistance(ctx, distance));
            } else {
                distanceView.setText("");
            }
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = layoutInflater.inflate(R.layout.guide_player_item, null);
        if (v != null) {
            // position indexes the geofence list, so the page reflects the latest state stored for
            // that POI.
            final Geofence geofence = geofences.get(position);

            Poi poi = guide.pois.get(geofence.getGeofenceId());
            // If the guide has no POI for this id, the badge and tap handler are skipped, but the
            // image below still loads.
            if (poi != null) {
                FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.poi_type);
                Drawable typeDrawable = getDrawableForGeofence(geofence, poi.category);
                frameLayout.setForeground(typeDrawable);

                frameLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Assumes setListener was called before any badge can be tapped.
                        listener.doSelectBottomPoi(geofence);
                    }
                });
            }

            // This overload takes the Guide object rather than its id.
            File imageFile = mediaManager.getImageForPoi(guide, geofence.getGeofenceId());

            ImageView imageView = (ImageView) v.findViewById(R.id.poi_image);
            // Decoded at 2 bytes per pixel outside the memory cache, then cropped and masked by
            // the shared transform.
            Picasso.with(ctx).load(imageFile)
                    .config(Bitmap.Config.RGB_565).skipMemoryCache()
                    .resizeDimen(R.dimen.guide_player_poi_mask_width, R.dimen.guide_player_poi_mask_height)
                    .transform(maskTransform)
                    .centerCrop().noFade().into(imageView);

            container.addView(v, 0);
            // Registering the page lets the later distance and badge updates find it.
            views.put(position, v);
        }

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        View view = (View) o;
        container.removeView(view);
        // Dropping the page here stops updates from touching a view the pager has discarded.
        views.remove(position);
    }

    @Override
    public int getCount() {
        return geofences.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem.
        return view == object;
    }

    // Selected beats current, current beats entered, anything else is grey
    private Drawable getDrawableForGeofence(Geofence geofence, String category) {
        PoiColor color;

        if (selectedGeofence != null
                && TextUtils.equals(selectedGeofence.getGeofenceId(), geofence.getGeofenceId())) {
            color = PoiColor.PoiColorYellow;
        } else if (geofence.isCurrent()) {
            color = PoiColor.PoiColorRed;
        } else if (geofence.isEntered()) {
            color = PoiColor.PoiColorGreen;
        } else {
            color = PoiColor.PoiColorGrey;
        }

        // Example: a geofence that is entered but neither current nor selected gets green. The
        // drawable comes from MediaManager for the POI category and the chosen colour.
        return mediaManager.getPlayerImageForCategory(category, color);
    }

    public static interface Listener {

        void doSelectBottomPoi(Geofence geofence);
    }
}
