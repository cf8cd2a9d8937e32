/*
 * A swipe-enabled list with a footer row that shows a loading text, a loaded-item count or an
 * empty-state image with a message, and that asks its listener for more data when the last item is
 * reached. Callers call showLoadingView before fetching, which sets isLoading, and showLoadedItems
 * once the adapter is updated, which clears it. While isLoading is set, end-of-list events are
 * ignored. Swipe open and close events show or hide a delete button inside the row, and a click on
 * a row's back view is reported as a removal. The listener is called without a null check, so
 * setListener is expected before the user interacts.
 */
package me.guide4.app.ui.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import me.guide4.app.R;
import me.guide4.app.util.LanguageUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.util.ui.ViewUtils;

public class EndlessListView extends SwipeListView {

    /**
     * Filled by Injector.inject in each constructor, which must run before init because init
     * inflates the footer with it.
     */
    @InjectSystemService
    private LayoutInflater inflater;

    /**
     * Prevents duplicate loadData requests while a load is in progress. It is set in
     * showLoadingView and cleared in showLoadedItems.
     */
    private boolean isLoading;
    private EndlessListener listener;

    private TextView footerText;
    private ImageView footerImage;
    private TextView footerMessage;

    /**
     * The three empty-state values are set together by setEmptyView. A resource id of 0 means no
     * empty state is shown.
     */
    private int emptyTopOffset;
    private int emptyImageResourceId;
    private String emptyMessage;

    public EndlessListView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        Injector.inject(ctx, this);
        init();
    }

    public EndlessListView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        Injector.inject(ctx, this);
        init();
    }

    private void init() {
        // The footer is inflated without a parent and is then attached as a list footer.
        View footer = inflater.inflate(R.layout.view_swipe_list_footer, null,
                false);
        footerImage = (ImageView) footer.findViewById(R.id.footerImage);
        footerText = (TextView) footer.findViewById(R.id.footerText);
        footerMessage = (TextView) footer.findViewById(R.id.footerMessage);

        // Web addresses in the empty-state message become tappable links.
        footerMessage.setAutoLinkMask(Linkify.WEB_URLS);

        // The footer is added as not selectable, and it counts in getFooterViewsCount, which
        // showLoadedItems subtracts.
        addFooterView(footer, null, false);
        // The list registers its own swipe listener, which routes swipe callbacks to the row's
        // delete button and to the EndlessListener.
        setSwipeListViewListener(new EndlessSwipeListViewListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A release is passed to onTouchEvent before interception is decided, so the list's touch
        // handling also sees the end of a gesture that a child row would otherwise receive.
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP) {
            onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    /**
     * The offset is in pixels from the list top. The message is the footer text, and resourceId is
     * the image shown when there are no items.
     */
    public void setEmptyView(int topOffset, String message, int resourceId) {

        this.emptyTopOffset = topOffset;
        this.emptyImageResourceId = resourceId;
        this.emptyMessage = message;
    }

    public void showLoadingView() {
        footerText.setText(R.string.loading);
        ViewUtils.setGone(false, footerText);
        ViewUtils.setGone(true, footerImage, footerMessage);
        isLoading = true;
    }

    public void showLoadedItems() {
        // With footers attached, getAdapter returns the wrapping adapter, so header and footer
        // rows are removed from the count. For example, no data rows and the one footer give 1 - 0
        // - 1 = 0.
        int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (count == 0 &&  emptyImageResourceId != 0) {
            footerImage.setImageResource(emptyImageResourceId);
            // The image fills the list height below the offset. For example, a list 800 px tall
            // with a 200 px offset gets a 600 px image.
            footerImage.getLayoutParams().height = getHeight() - emptyTopOffset;
            footerMessage.setText(emptyMessage);

            ViewUtils.setGone(true, footerText);
            ViewUtils.setGone(false, footerImage, footerMessage);

        }

        // The count text is set even in the empty case, where it is hidden. Visibility is restored
        // only by showLoadingView, so callers are expected to show loading before each load.
        footerText.setText(LanguageUtils.getQuantityString(getContext(), R.plurals.loaded_items, count));
        isLoading = false;
    }

    private class EndlessSwipeListViewListener extends
            BaseSwipeListViewListener {

        /**
         * Returns the view representing the list item at index n.
         * 
         * @param position
         *            the position of the element in the list
         * @return the view, null if none
         */
        private View getViewAtPosition(int position) {
            // The visible positions run from firstListItemPosition through firstListItemPosition +
            // childCount - 1.
            int firstListItemPosition = getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition
                    + getChildCount()
                    - 1;

            View view;

            if (position < firstListItemPosition
                    || position > lastListItemPosition) {
                // A position outside the visible rows gets a fresh view from the adapter. That
                // view is not attached to the list, so changes to it do not appear on screen.
                view = getAdapter().getView(position, null,
                        EndlessListView.this);
            } else {
                // For example, position 12 with first visible position 10 maps to child index 2.
                final int childIndex = position - firstListItemPosition;
                view = getChildAt(childIndex);
            }

            return view;
        }


        @Override
        public void onOpened(int position, boolean towardsRight) {

            // Opening the row reveals its delete button if the row has one.
            View row = getViewAtPosition(position);

            if (row != null) {
                ImageView trashView = (ImageView) row
                        .findViewById(R.id.deleteButton);
                if (trashView != null) {
                    ViewUtils.setInvisible(false, trashView);
                }
            }
        }

        @Override
        public void onClosed(int position, boolean fromRight) {

            View row = getViewAtPosition(position);

            if (row != null) {
                ImageView trashView = (ImageView) row
                        .findViewById(R.id.deleteButton);
                if (trashView != null) {
                    ViewUtils.setInvisible(true, trashView);
                }
            }
        }

        @Override
        public void onClickBackView(int position) {
            // The back view is the panel revealed by a swipe, and clicking it reports the row
            // position as removed.
            listener.onItemRemove(position);
        }

        @Override
        public void onLastListItem() {

            // The end-of-list callback requests data only when the adapter has at least one row
            // and no load is running, so an empty list or an active load sends no request.
            if (getAdapter() != null && getAdapter().getCount() != 0
                    && !isLoading) {
                listener.loadData();

            }
        }

    }

    /**
     * The callbacks the host implements to supply pages of data and to handle swipe-to-delete.
     */
    public interface EndlessListener {
        void loadData();

        void onItemRemove(int position);

    }
}
