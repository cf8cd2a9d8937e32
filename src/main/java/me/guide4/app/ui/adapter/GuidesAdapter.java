/*
 * Binds guide rows from a cursor, holding either plain Guide or PurchasedGuide entities, to a list
 * that shows cover, rating, language, locations, comment count and a purchase or download status.
 * bindView resolves each row's Guide and its purchase record and picks a local or remote cover. It
 * then passes the live download task from GuideDownloaderService.tasks, together with the purchase
 * record, to setGuideStatus. getState reduces those two inputs to one State, and a running task
 * takes precedence over the stored purchase fields. setGuideStatus turns that State into frame,
 * badge, price and percent views.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;

import me.guide4.app.R;
import me.guide4.app.graphics.transform.MaskTransform;
import me.guide4.app.model.GuideDownloadTask;
import me.guide4.app.model.entity.AbstractGuide;
import me.guide4.app.model.entity.AbstractGuide.State;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.net.download.GuideDownloaderService;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.adapter.tag.GuideRowTag;
import me.guide4.app.util.StringUtils;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.ResourceUtils;
import org.droidparts.util.ui.ViewUtils;

/**
 * T fixes the entity read for each row and, through entityCls, whether getItemViewType inspects
 * rows at all.
 */
public class GuidesAdapter<T extends AbstractGuide> extends EntityCursorAdapter<T> {

    private Context ctx;

    private MaskTransform transform;

    /**
     * Only allows deletion. bindView also requires a purchase record that has download progress or
     * a sample.
     */
    private boolean isDeleteEnabled = false;
    private Class<T> entityCls;

    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private MediaManager mediaManager;

    public GuidesAdapter(Class<T> guideCls, Context ctx, boolean isDeleteEnabled) {
        // The base adapter gets the application context, while ctx is kept as passed for Picasso
        // loads and dp conversion.
        super(ctx.getApplicationContext(), guideCls);
        this.entityCls = guideCls;
        this.ctx = ctx;
        this.isDeleteEnabled = isDeleteEnabled;
        // One MaskTransform is shared by every cover load, and it shapes each bitmap with the
        // book_mask drawable.
        transform = new MaskTransform(ctx.getApplicationContext(), R.drawable.book_mask);
    }

    /**
     * Returns 3 for purchased guides that have download progress or a sample. Otherwise returns
     * IGNORE_ITEM_VIEW_TYPE. This check is the same one that makes a row deletable in bindView.
     */
    @Override
    public int getItemViewType(int position) {
        int pending = IGNORE_ITEM_VIEW_TYPE;
        // An adapter over plain Guide rows never reads the cursor here and returns the ignored
        // type for every position.
        if (entityCls == PurchasedGuide.class) {
            Cursor cur = getCursor();
            // A position the cursor cannot move to also yields the ignored type.
            if (cur.moveToPosition(position)) {
                PurchasedGuide guide = (PurchasedGuide) entityManager.readRow(cur);
                if (guide != null &&
                        (guide.downloadProgress != 0 || guide.isDownloadSample)) {
                    pending = 3;
                }
            }
        }
        return pending;
    }

    @Override
    public void bindView(Context context, View view, T item) {
        // Fills the linked entities before getGuide() reads the row's guide.
        entityManager.fillForeignKeys(item);
        final Guide guide = item.getGuide();
        PurchasedGuide purchasedGuide;
        if (item instanceof PurchasedGuide) {
            purchasedGuide = (PurchasedGuide) item;
        } else {
            // For a plain Guide row, the purchase record is looked up by gid. A null result is
            // treated throughout as not purchased.
            purchasedGuide = purchasedGuideManager.selectPurchasedGuide(guide.gid);
        }
        // Null unless a download is running for this gid. A non-null task decides the state in
        // getState ahead of the stored purchase fields.
        GuideDownloadTask task = GuideDownloaderService.tasks.get(guide.gid);
        GuideRowTag tag = (GuideRowTag) view.getTag();
        tag.gid = guide.gid;
        // The local cover file is tried only for a purchase whose download is complete. If the
        // file is missing, the remote URL is used instead.
        if (purchasedGuide != null && guideDownloadManager.isPurchaseDownloaded(guide.gid)) {
            File file = mediaManager.getMediaForGuide(guide.gid, guide.thumbnailId);
            if (file.exists()){
                setLocalThumb(file, tag);
            } else {
                setRemoteThumb(guide.thumbnailUrl, tag);
            }
        } else {
            setRemoteThumb(guide.thumbnailUrl, tag);
        }
        // The star count is the rounded score. A score of 3.6 shows 4 stars with 3.6 filled, and
        // 3.4 shows 3 stars.
        tag.ratingView.setNumStars(Math.round(guide.ratingScore));
        tag.ratingView.setRating(guide.ratingScore);
        tag.titleView.setText("     " + guide.name);
        tag.languageView.setText(guide.language);
        tag.locationView.setText(guide.locationsStr);
        int commentsCount = guide.ratingComments;
        tag.commentsView.setText("" + commentsCount);
        // The count view is hidden when there are no comments, so "0" never appears.
        ViewUtils.setGone(commentsCount == 0, tag.commentsView);
        setGuideStatus(view, task, guide, purchasedGuide);
        // A recycled row may still show a trash icon or an animation from its previous guide, so
        // both are reset on every bind.
        tag.trashImageView.setVisibility(View.INVISIBLE);
        tag.frontClickableView.clearAnimation();
        // For example, with deletion enabled and downloadProgress 42 the row is deletable. With
        // progress 0 and no sample it is not, whatever the adapter setting.
        tag.isCanBeDeleted = isDeleteEnabled && purchasedGuide != null
                && (purchasedGuide.downloadProgress != 0 || purchasedGuide.isDownloadSample);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = getLayoutInflater().inflate(R.layout.guide_list_row, null);
        GuideRowTag tag = new GuideRowTag(view);
        view.setTag(tag);
        return view;
    }


    /**
     * Loads from disk without using Picasso's memory cache. The image is decoded as RGB_565, which
     * takes two bytes per pixel instead of four, then resized to the cover dimensions, masked and
     * center-cropped.
     */
    private void setLocalThumb(File file, GuideRowTag tag){
        Picasso.with(ctx)
                .load(file)
                .config(Bitmap.Config.RGB_565)
                .skipMemoryCache()
                .resizeDimen(R.dimen.guide_cover_width, R.dimen.guide_cover_height)
                .transform(transform)
                .centerCrop()
                .noFade()
                .into(tag.imageView);
    }

    /**
     * Uses the same pipeline as setLocalThumb, except the source is a URL and the memory cache is
     * used.
     */
    private void setRemoteThumb(String url, GuideRowTag tag) {
        Picasso.with(ctx)
                .load(url)
                .config(Bitmap.Config.RGB_565)
                .resizeDimen(R.dimen.guide_cover_width, R.dimen.guide_cover_height)
                .transform(transform)
                .centerCrop()
                .noFade()
                .into(tag.imageView);
    }

    /**
     * Reads the row's tag from the view, so the view must have been created by newView.
     */
    public void setGuideStatus(View view, GuideDownloadTask task, Guide guide, PurchasedGuide purchasedGuide) {
        // The 3 dp bottom padding applies only to the downloaded, sample and update badges. Other
        // states reset the padding to 0, because a recycled row may still carry it.
        int imageExtraPaddingBottom = ResourceUtils.dpToPx(ctx, 3);
        final GuideRowTag tag = (GuideRowTag) view.getTag();

        AbstractGuide.State state = getState(task, purchasedGuide);
        switch (state) {
            case PURCHASE_NOT_DOWNLOADED:
                tag.frameView.setImageResource(R.drawable.corner_frame_empty);
                tag.imageExtraView.setImageResource(R.drawable.download_small);
                tag.imageExtraView.setPadding(0, 0, 0, 0);
                ViewUtils.setGone(false, tag.imageExtraView);
                ViewUtils.setGone(true, tag.priceView, tag.percentView);
                break;
            case PURCHASE_PENDING:
                // Each bind fetches the animated pending bookmark, sets it on the badge and starts
                // it.
                AnimationDrawable drawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.bookmark_pending);
                tag.frameView.setImageResource(R.drawable.corner_frame_empty);
                tag.imageExtraView.setImageDrawable(drawable);
                tag.imageExtraView.setPadding(0, 0, 0, 0);
                drawable.start();
                ViewUtils.setGone(false, tag.imageExtraView);
                ViewUtils.setGone(true, tag.priceView, tag.percentView);
                break;
            case PURCHASE_IS_DOWNLOADING:
                tag.frameView.setImageResource(R.drawable.corner_frame_empty);
                // Shows a progress of 42 as "42%": the running task's, else the stored one.
                tag.percentView.setText(String.format("%d%%", task != null ? task.progress : purchasedGuide.downloadProgress));
                tag.imageExtraView.setPadding(0, 0, 0, 0);
                ViewUtils.setGone(true, tag.imageExtraView, tag.priceView);
                ViewUtils.setGone(false, tag.percentView);
                break;
            case PURCHASE_IS_DOWNLOADED:
                tag.frameView.setImageResource(R.drawable.corner_frame_color);
                tag.imageExtraView.setImageResource(R.drawable.bookmark_new);
                tag.imageExtraView.setPadding(0, 0, 0, imageExtraPaddingBottom);
                ViewUtils.setGone(false, tag.imageExtraView);
                ViewUtils.setGone(true, tag.priceView, tag.percentView);
                break;
            case SAMPLE_IS_DOWNLOADED:
                tag.frameView.setImageResource(R.drawable.corner_frame_color);
                tag.imageExtraView.setImageResource(R.drawable.sample_icon);
                tag.imageExtraView.setPadding(0, 0, 0, imageExtraPaddingBottom);
                ViewUtils.setGone(false, tag.imageExtraView);
                ViewUtils.setGone(true, tag.priceView, tag.percentView);
                break;
            case PURCHASE_IS_UPDATED_AVAILABLE:
                tag.frameView.setImageResource(R.drawable.corner_frame_color);
                tag.imageExtraView.setImageResource(R.drawable.download_arrow);
                tag.imageExtraView.setPadding(0, 0, 0, imageExtraPaddingBottom);
                ViewUtils.setGone(false, tag.imageExtraView);
                ViewUtils.setGone(true, tag.priceView, tag.percentView);
                break;
            // Reached for NOT_PURCHASED. A free guide (price 0) hides price and percent and shows
            // the browse icon. A paid one, such as 2.99, hides the badge and shows the amount from
            // StringUtils.formatAsAmount with an empty percent.
            default:
                float price = guide.price;
                ViewUtils.setGone(price == 0, tag.priceView, tag.percentView);
                ViewUtils.setGone(price != 0, tag.imageExtraView);
                tag.frameView.setImageResource(R.drawable.corner_frame_empty);
                if (price > 0) {
                    tag.priceView.setText(StringUtils.formatAsAmount(price));
                    tag.percentView.setText("");
                } else {
                    tag.imageExtraView.setImageResource(R.drawable.browse_icon);
                    tag.imageExtraView.setPadding(0, 0, 0, 0);
                }
                break;
        }
    }

    private State getState(GuideDownloadTask task, PurchasedGuide purchasedGuide) {
        // The result stays NOT_PURCHASED when there is neither a task nor a purchase record, and
        // also when a task's status is outside 0 to 4.
        State state = AbstractGuide.State.NOT_PURCHASED;
        if (task != null) {
            // Task status 0 means pending, statuses 1 to 3 are all shown as downloading, and 4
            // means finished, split by whether the task fetched a sample.
            if (task.status == 0) {
                state = State.PURCHASE_PENDING;
            } else if (task.status == 1) {
                state = State.PURCHASE_IS_DOWNLOADING;
            } else if (task.status == 2) {
                state = State.PURCHASE_IS_DOWNLOADING;
            } else if (task.status == 3) {
                state = State.PURCHASE_IS_DOWNLOADING;
            } else if (task.status == 4 && task.isSample) {
                state = State.SAMPLE_IS_DOWNLOADED;
            } else if (task.status == 4 && !task.isSample) {
                state = State.PURCHASE_IS_DOWNLOADED;
            }
        } else if (purchasedGuide != null) {
            // Without a task, a stored sample flag wins over progress. Progress 100 means
            // downloaded, or update available when flagged. Progress 0 means not downloaded, and a
            // value like 42 or any negative one means downloading. Progress above 100 matches no
            // case and leaves NOT_PURCHASED.
            if (purchasedGuide.isDownloadSample) {
                state = State.SAMPLE_IS_DOWNLOADED;
            } else if (purchasedGuide.downloadProgress == 100) {
                if (purchasedGuide.isUpdateAvailable) {
                    state = State.PURCHASE_IS_UPDATED_AVAILABLE;
                } else {
                    state = State.PURCHASE_IS_DOWNLOADED;
                }
            } else if (purchasedGuide.downloadProgress == 0) {
                state = State.PURCHASE_NOT_DOWNLOADED;
            } else if (purchasedGuide.downloadProgress < 100) {
                state = State.PURCHASE_IS_DOWNLOADING;
            }
        }
        return state;
    }

}
